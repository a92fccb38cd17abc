/*
 * Save-operation plugin for accounting dimension mapping types, with two steps. A validator checks
 * each row of the mapping data entry: it needs a target account, at least one influencing factor,
 * and a factor combination that is not repeated unless several controlled account tables are set.
 * While it checks, it fills each row's rowindex. Later, inside the save transaction, each row gets
 * a bdinfoimport text listing the entity key and the value number for every configured field
 * mapping. That text is built from the field mapping entry.
 */
package kd.fi.ai.accountmaptype.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 会计维度映射类型保存校验
 * 校验分录影响因素组合是否存在、分录影响因素是否有空数据
 *
 */
public class AccountMapTypeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Both entries must be loaded: the validator reads entryentity, and beginOperationTransaction
     * reads fieldmapentry and entryentity. A key left out here would not be on the data entities
     * the operation passes in.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 添加需要预加载的字段
        List<String> keys = e.getFieldKeys();
        // 字段映射分录
        keys.add("fieldmapentry");
        // 映射数据分录
        keys.add("entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        super.onAddValidators(addValidatorsEventArgs);
        // Runs once per bill in the batch. The factor sets and counters are created fresh for each
        // bill, so duplicate checks never cross bills.
        addValidatorsEventArgs.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject dyo = entity.getDataEntity();
                    DynamicObjectCollection entry = dyo.getDynamicObjectCollection("entryentity");
                    // 存放影响因素组合及其编号
                    Map<String, Integer> factors = new HashMap(entry.size());
                    // 存放一行影响因素的id串用来校验是否重复
                    Set<String> factorSet = new HashSet<>();

                    // 是否存在多个受控会计科目表
                    boolean isMulTable = false;
                    // With more than one controlled account table, the same factor combination may
                    // appear on several rows. Such rows then share a group number instead of being
                    // rejected.
                    DynamicObjectCollection mulaccttable = (DynamicObjectCollection) entity.getValue("mulaccttable");
                    if (null != mulaccttable && mulaccttable.size() > 1) {
                        isMulTable = true;
                    }

                    // 是否Excel导入
                    boolean isExcelImport = Objects.nonNull(getOption().getVariables().get("importtype"));
                    // 若是为Excel导入文字提示行号从5开始不是从1开始
                    int rowIndexTip = isExcelImport ? 5 : 1;
                    // 影响因素组合编号从1开始
                    int index = 1;

                    StringBuilder sbLineFactorPk = null;
                    for (DynamicObject row : entry) {
                        // A new builder is made for each row, so one row's factor keys never leak
                        // into the next row's key.
                        sbLineFactorPk = new StringBuilder();
                        // 目标会计科目为空时提示错误并停止校验
                        DynamicObject dyDestAccount = row.getDynamicObject("accfield");

                        if (null == dyDestAccount) {
                            addMessage(entity, ResManager.loadKDString(String.format("第%s行目标会计科目不允许为空，请检查。", rowIndexTip), "AccountMapTypeSaveOp_0", "fi-ai-opplugin", new Object[0]), ErrorLevel.Error);
                            // break ends the checks for the rest of this bill's rows, but the
                            // outer loop still goes on to the next bill. Rows after the bad one
                            // keep whatever rowindex they had before.
                            break;
                        }

                        // 拼接该行基础资料和核算维度影响因素的主键
                        for (int i = 0; i < 10; i++) {
                            DynamicObject factorDyo = row.getDynamicObject("basefactor" + i);
                            // A missing object, a null pk, or a pk whose text is "0" counts as an
                            // empty factor and adds nothing to the key.
                            if (factorDyo != null && null != factorDyo.getPkValue()
                                    && !"0".equals(String.valueOf(factorDyo.getPkValue()))) {

                                sbLineFactorPk.append(factorDyo.getPkValue());
                                sbLineFactorPk.append('+');
                            }

                            DynamicObject asstfactorDyo = row.getDynamicObject("asstfactor" + i);
                            if (asstfactorDyo != null && null != asstfactorDyo.getPkValue()
                                    && !"0".equals(String.valueOf(asstfactorDyo.getPkValue()))) {
                                sbLineFactorPk.append(asstfactorDyo.getPkValue());
                                sbLineFactorPk.append('+');
                            }
                        }

                        // 没有任何影响因素的行为无效数据
                        if (sbLineFactorPk.length() <= 0) {
                            addMessage(entity, String.format(ResManager.loadKDString("第%s行存在没有影响因素的无效数据。",
                                    "AccountMapTypeSaveOp_3",
                                    "fi-ai-opplugin",
                                            new Object[0]),
                                    rowIndexTip), ErrorLevel.Error);
                            break;
                        }

                        // 校验每行影响因素拼串是否已存在
                        String lineFactorPk = sbLineFactorPk.toString();
                        // 多个受控会计科目表时允许相同的影响因素组合
                        if (!isMulTable && factorSet.contains(lineFactorPk)) {
                            addMessage(entity, ResManager.loadKDString(String.format("第%s行已存在相同的一组影响因素，请删除重复的数据。", rowIndexTip), "AccountMapTypeSaveOp_2", "fi-ai-opplugin", new Object[0]), ErrorLevel.Error);
                            break;
                        }

                        // In multi-table mode, rowindex becomes a group number in order of first
                        // appearance. For example, rows with keys A, B, A get 1, 2, 1.
                        if (isMulTable) {
                            // 相同影响因素组合使用同一编号
                            if (factors.containsKey(lineFactorPk)) {
                                row.set("rowindex", factors.get(lineFactorPk));
                            } else {
                                row.set("rowindex", index);
                                factors.put(lineFactorPk, index);
                                index++;
                            }
                            // rowIndexTip moves forward in both branches, so later error messages
                            // name the right line.
                            rowIndexTip++;
                        } else {
                            factorSet.add(lineFactorPk);
                            // 将行号记录到rowindex字段
                            int seq = rowIndexTip;
                            // Excel line numbers start at 5, so 4 is taken off to get a 1-based
                            // position. For example, the third data row has rowIndexTip 7 and gets
                            // rowindex 3.
                            if (isExcelImport) {
                                seq = seq - 4;
                            }
                            row.set("rowindex", seq);
                            rowIndexTip++;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Runs inside the save transaction after validation. For each bill it collects fieldkey to
        // entityid pairs from fieldmapentry. For core dimension keys, it swaps the stored group id
        // for "[2]" plus the group number. Then it writes one bdinfoimport text per data row.
        super.beginOperationTransaction(args);
        // 存储fieldmapentry分录里的字段标识与对应的实体标识
        Map<String, String> fieldEntryNameMap = new HashMap<>();
        // 存储fieldmapentry分录里的核算维度字段标识和对应的辅助资料分组id
        Map<String, Long> fieldAssisIDNumberMap = new HashMap<>();
        // bos_assistantdatagroup所需字段
        String selectFields = "id,number,name";
        for (DynamicObject dyDataEntity : args.getDataEntities()) {
            // The two maps are reused from bill to bill, so they are cleared first to keep one
            // bill's mappings out of another's.
            fieldEntryNameMap.clear();
            fieldAssisIDNumberMap.clear();
            // 字段映射
            DynamicObjectCollection dyFieldMapEntries = dyDataEntity.getDynamicObjectCollection("fieldmapentry");
            if (null == dyFieldMapEntries || dyFieldMapEntries.isEmpty()) {
                // 无需构建bdinfoimport字段
                continue;
            }
            DynamicObjectCollection dyDataMapEntries = dyDataEntity.getDynamicObjectCollection("entryentity");
            if (null == dyDataMapEntries || dyDataMapEntries.isEmpty()) {
                // 无需构建bdinfoimport字段
                continue;
            }

            // 字段映射配置的entityid和fieldkey
            String entityId = "";
            String fieldTypeKey = "";
            for (DynamicObject dyFieldEntry : dyFieldMapEntries) {
                entityId = dyFieldEntry.getString("entityid");
                fieldTypeKey = dyFieldEntry.getString("fieldkey");
                // Mapping rows with an empty fieldkey are skipped, so they never produce a segment
                // in bdinfoimport.
                if (StringUtils.isEmpty(fieldTypeKey)) {
                    continue;
                }
                fieldEntryNameMap.put(fieldTypeKey, entityId);
                // For asstfactor keys, entityid must be numeric text. Long.valueOf throws on
                // anything else, which stops the transaction.
                if (fieldTypeKey.startsWith("asstfactor")) {
                    // 核算维度字段配置的是辅助资料分组id
                    fieldAssisIDNumberMap.put(fieldTypeKey, Long.valueOf(entityId));
                }

            }
            // 将核算维度字段配置的id转成编号
            if (fieldAssisIDNumberMap.isEmpty() == false) {
                // Loads only the groups named by the asstfactor mappings. A mapping whose id
                // matches no loaded group keeps the raw id as its entity part.
                Map<Object, DynamicObject> dyAssisGroupMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdatagroup", selectFields, new QFilter[]{new QFilter("id", "in", fieldAssisIDNumberMap.values())});
                for (Map.Entry<String, String> ety : fieldEntryNameMap.entrySet()) {
                    if (ety.getKey().startsWith("asstfactor")) {
                        dyAssisGroupMap.values().forEach(assistGroup -> {
                            if (assistGroup.getString("id").equals(ety.getValue())) {
                                ety.setValue("[2]" + assistGroup.getString("number"));// 核算维度编号
                            }
                        });
                    }
                }
            }
            StringBuilder sbBdInfoImport = null;
            DynamicObject dybdData = null;

            // 逐行构建映射数据分录的bdinfoimport
            for (DynamicObject dyDataEntry : dyDataMapEntries) {
                sbBdInfoImport = new StringBuilder();
                // Segments come out in HashMap iteration order over fieldkeys, not in the order of
                // the fieldmapentry rows.
                for (Map.Entry<String, String> ety : fieldEntryNameMap.entrySet()) {
                    // 基础资料取其属性配置，核算维度直接使用配置的标识
                    Map<String, String> dataProp = new HashMap<>();
                    // Base data keys look up property settings from their entity. Core dimension
                    // keys keep an empty map, so they always read the default "number" property.
                    if (!ety.getKey().startsWith("asstfactor")) {
                        dataProp = DapBuildVoucherCommonUtil.getBaseDataProp(ety.getValue());// 基础资料
                    }
                    String assNumber = "";
                    // 字段标识去掉show即为分录字段
                    dybdData = dyDataEntry.getDynamicObject(ety.getKey().replace("show", ""));

                    if (null != dybdData) {
                        // If the settings give no number property, "number" is used; a blank value
                        // read from it becomes an empty text.
                        String number = StringUtils.isBlank(dataProp.get("number")) ? "number" : dataProp.get("number");// 辅助资料属性中没有number时使用默认的number
                        assNumber = StringUtils.isBlank(dybdData.getString(number)) ? "" : dybdData.getString(number);
                    }
                    // Each mapping adds "entity:number,". A row with no value in that field still
                    // adds "entity:," so every row lists every mapping.
                    sbBdInfoImport.append(ety.getValue()).append(':').append(assNumber).append(',');
                    // entityid:number
                }

                // 删除最后一个','
                if (sbBdInfoImport.length() > 0) {
                    // Removes the trailing comma. With no mappings the builder stays empty and
                    // bdinfoimport is set to an empty text.
                    sbBdInfoImport.deleteCharAt(sbBdInfoImport.length() - 1);
                }
                dyDataEntry.set("bdinfoimport", sbBdInfoImport.toString());
            }

        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Only hands off to the base class; nothing extra happens after the transaction.
        super.endOperationTransaction(args);
    }

}
