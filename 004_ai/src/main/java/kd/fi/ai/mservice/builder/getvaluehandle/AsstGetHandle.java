/*
 * Builds, for one voucher source row, the full set of accounting-dimension values as a
 * FlexEntireData. The constructor compiles at once. For each item-class map in the template it
 * keeps the factor sources that a configured dimension mapping covers, then builds and compiles an
 * AcctItemCompiler keyed by item class and collects its variables. GetVchFldValue walks those
 * compilers and gets a raw value from each one's handle. Where the base entity has a masterid
 * property, it swaps that value for the masterid valid in the book's accounting org. Values that
 * end up null are left out. When aiAutoCheck is on, both phases write trace text into info.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * <p>
 * 核算取值
 * </p>
 */
public class AsstGetHandle extends AbstractGetValueHandle<FlexEntireData> {

    /**
     * Holds the selected-field variables of every compiler, in compile order. Entries are appended
     * on each Compile run and never removed.
     */
    private List<IVariableMode> vars = new ArrayList<>();
    /**
     * Key:核算维度Id，Value:核算维度获取器
     */
    private Map<String, AcctItemCompiler> acctItemCompilers = new HashMap<>();

    /**
     * 核算大类取值计算器
     *
     * @return 核算维度Id与核算维度获取器的映射
     */
    public Map<String, AcctItemCompiler> getAcctItemCompilers() {
        // Returns the live map, so any change a caller makes shows up in later GetVchFldValue
        // calls.
        return acctItemCompilers;
    }

    /**
     * 是否记录自动检查信息
     */
    private boolean aiAutoCheck = false;
    /**
     * Template dimension settings; Compile reads its item-class maps and factor sources.
     */
    private VchTplAsst vchTplAsst;
    /**
     * Trace text. Compile sets it only when aiAutoCheck is on. GetVchFldValue sets it to the
     * previous info plus this row's trace, so it keeps growing with every row fetched while
     * checking is on.
     */
    private String info;

    /**
     * 凭证模板核算维度工具
     *
     * @param taskContext 生成任务凭证上下文
     * @param vchTplAsst  模板核算维度数据
     */
    public AsstGetHandle(ISingleTaskContext taskContext, VchTplAsst vchTplAsst) {
        super(taskContext);
        this.vchTplAsst = vchTplAsst;
        this.preCompile();
    }

    /**
     * 编译核算维度
     */
    @Override
    public void Compile() {

        // Compile first runs from the constructor, while aiAutoCheck is still false. Compile-phase
        // trace therefore appears only if Compile is called again after setAiAutoCheck(true).
        StringBuilder infoJilu = new StringBuilder();
        List<AbstractVchTplItemMap> itemList = vchTplAsst.getItemClassMaps(); // 实际建账核
        // 算维度
        for (AbstractVchTplItemMap itemMap : itemList) {
            // An ID of 0 means no dimension mapping is set; the factor source list then stays
            // empty.
            long assDimMapID = itemMap.getAsstDimMapID();

            if (aiAutoCheck) {
                infoJilu.append("\t | \t\t");
                infoJilu.append("---------------------------------------------------------------------------------------------------------------\n");
                infoJilu.append("\t | \t\t");
                infoJilu.append(
                        ResManager.loadKDString("开始进行核算维度字段属性的编译，编译属性为：", "AsstGetHandle_3", "fi-ai-mservice"));
                infoJilu.append(itemMap.getItemName());
                infoJilu.append("-");
                infoJilu.append(itemMap.getItemNumber());
            }

            //判断是否适用于该核算项的因子的核算维度字段
            List<VchTplAsstDimFactorSource> assSourceList = new ArrayList<>();
            if (0 != assDimMapID) {
                // Resolves the mapping's master ID to the record the book's accounting org uses,
                // then loads that mapping type.
                Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_asstdimmaptype", assDimMapID,
                        taskContext.getBookInfo().getAcctOrgId());
                AsstDimMapType asstDimMap = BaseDataLoader.loadAsstdimmaptype(taskContext.getBuildVchContext(), qFilterId);
                List<AccountMapTypeFieldMapEntry> mapentry = asstDimMap.fieldMapEntrys;
                // Keeps only factors whose key matches an entity ID in the mapping entries. For
                // example, entries {A, B} and factors keyed A and C leave just A.
                Set<String> asstKeySet = new HashSet<>(mapentry.size());
                for (AccountMapTypeFieldMapEntry assMap : mapentry) {
                    asstKeySet.add(assMap.getEntityid());
                }
                for (VchTplAsstDimFactorSource source : vchTplAsst.getAsstFactors()) {
                    if (asstKeySet.contains(source.getFactorKey())) {
                        assSourceList.add(source);
                    }
                }
                if (aiAutoCheck) {
                    infoJilu.append("\n\t | \t\t");
                    infoJilu.append(ResManager.loadKDString("此核算维度配置了核算维度映射关系，需要根据映射关系重新获取数据，配置的映射关系ID为：",
                            "AsstGetHandle_4", "fi-ai-mservice"));
                    infoJilu.append(assDimMapID);
                    infoJilu.append(ResManager.loadKDString("; 对应的影响因素的属性为：", "AsstGetHandle_5", "fi-ai-mservice"));
                    infoJilu.append(asstKeySet);
                }
            }
            if (aiAutoCheck) {
                infoJilu.append("\n");
            }
            AcctItemCompiler itemComplier = new AcctItemCompiler(taskContext, itemMap, assSourceList);
            // Item maps with the same item class replace earlier compilers in this map. Their
            // variables, though, have all been added to vars.
            acctItemCompilers.put(itemMap.getItemClass(), itemComplier);
            itemComplier.Compolier();
            vars.addAll(itemComplier.getSelectedFields().values());
        }
        if (aiAutoCheck) {
            // info is written only when tracing, so it stays null otherwise.
            info = infoJilu.toString();
        }
    }

    /**
     * 获取表达式变量列表
     *
     * @return list 变量列表
     */
    @Override
    public List<IVariableMode> getVars() {
        return this.vars;
    }

    /**
     * 获取核算维度核算项取值
     *
     * @param userProps 用户属性集合
     * @param srcEntity 凭证源对象数据行
     * @param rowData   其它数据行对象，如分录条件使用分录行对象；默认为null
     * @return 计算结果
     */
    @Override
    public FlexEntireData GetVchFldValue(Map<String, DynamicProperty> userProps, DynamicObject srcEntity, DynamicObject rowData) {
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        FlexEntireData flexEntireData = new FlexEntireData();
        // The row ID is used only in warning reports.
        long billid = srcEntity.getLong("id");
        StringBuilder infoJilu = new StringBuilder();

        if (aiAutoCheck) {
            // Starts from the stored info, so earlier trace is carried forward into this row's
            // trace.
            infoJilu.append(info);
            infoJilu.append("\t | ");
            infoJilu.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
        }
        // HashMap order: FlexData entries do not follow the template's item order.
        for (Map.Entry<String, AcctItemCompiler> itemEntrySet : this.acctItemCompilers.entrySet()) {
            String itemKey = itemEntrySet.getKey();
            AcctItemCompiler itemComp = itemEntrySet.getValue();
            // The map key is the dimension type ID as text. Its value source ID names the
            // base-data entity behind the values.
            AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));
            String baseEntityKey = asstacttype.getValuesourceID();
            DynamicProperty masteridProp = null;
            // Without a value source there is no masterid conversion, and the raw value is used as
            // it is.
            if (baseEntityKey != null) {
                // Entity types are cached per base entity in the task context. The masterid
                // property is cached per thread under the entity key plus "masteridProperty".
                MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(
                        baseEntityKey, key -> EntityMetadataCache.getDataEntityType(key));
                masteridProp = (DynamicProperty) ThreadCache.get(baseEntityKey + "masteridProperty",
                        () -> entityType.getProperty("masterid"));
            }
            if (aiAutoCheck) {
                infoJilu.append("\t | \t\t\n");
                infoJilu.append("\t | \t\t");
                infoJilu.append("-------------begin to execution getData -- this Prop :");
                infoJilu.append(baseEntityKey);
                infoJilu.append("--------------------------------------------------------------------------\n");
            }
            // With tracing on and a mapping configured, the handle is told to record its own trace
            // before fetching, so its info can be appended below.
            if (aiAutoCheck && itemComp.getAcctItemMap().getAsstDimMapID() != 0) {

                AsstMapDataGetHandle<?> getItemHandle = (AsstMapDataGetHandle<?>) itemComp.getGetItemHandle();
                getItemHandle.setIsautocheck(true);
            }
            // Raw value from this dimension's value handle, before any masterid conversion.
            Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(userProps, srcEntity, rowData);

            if (aiAutoCheck) {

                if (itemComp.getAcctItemMap().getAsstDimMapID() != 0) {
                    AsstMapDataGetHandle<?> getItemHandle = (AsstMapDataGetHandle<?>) itemComp.getGetItemHandle();
                    if (getItemHandle.getInfo() != null) {
                        infoJilu.append(getItemHandle.getInfo());
                    }
                } else if (StringUtils.isNotEmpty(itemComp.getAcctItemMap().getVchTplAgrssName())) {
                    AsstLongDirectoryGetHandle getItemHandle = (AsstLongDirectoryGetHandle) itemComp.getGetItemHandle();
                    if (getItemHandle.getInfo() != null) {
                        infoJilu.append(getItemHandle.getInfo());
                    }
                }
                infoJilu.append("\t | \t\t");
                infoJilu.append(ResManager.loadKDString("根据核算维度取数器获取到的数据结果为：", "AsstGetHandle_6", "fi-ai-mservice"));
                infoJilu.append(baseEntityKey);
                infoJilu.append(":");
                infoJilu.append(acctItem);
                infoJilu.append("\n");
            }

            String valueType = itemComp.getValueType();
            if ("1".equals(valueType)) {
            }
            // Example: a raw value of 5001 whose lookup returns 123L is replaced by 123 and stored
            // with LONG type. If the lookup returns 0L, the value is reported and dropped.
            if (null != masteridProp) {
                try {
                    // 将取到的值转换为当前核算组织下有权限数据的masterid
                    Object masterid = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), acctItem,
                            baseEntityKey, taskContext.getBookInfo().getAcctOrgId(),
                            asstacttype.getAssistanttypeID());

                    if (aiAutoCheck) {
                        infoJilu.append("\t | \t\t");
                        infoJilu.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
                        infoJilu.append(baseEntityKey);
                        infoJilu.append(ResManager.loadKDString("进行二次取数，取出当前组织下有权限的数据的masterid，二次取数的结果为：",
                                "AsstGetHandle_7", "fi-ai-mservice"));
                        infoJilu.append(masterid);
                        infoJilu.append(" ;---orgId:");
                        infoJilu.append(taskContext.getBookInfo().getAcctOrgId());
                        infoJilu.append("\"\n");
                    }

                    // Only a non-zero Long or a non-empty String replaces the raw value.
                    if (masterid instanceof Long && (Long) masterid != 0L
                            || (masterid instanceof String && StringUtils.isNotEmpty((String) masterid))) {
                        acctItem = masterid;
                    }
                    // A null, zero or empty String masterid drops the value and writes a warning.
                    // Any other masterid that is not a Long fails on this cast and lands in the
                    // catch, which has the same effect.
                    if (null == masterid || (masterid instanceof String
                            ? StringUtils.isEmpty((String) masterid) : (Long) masterid == 0L)) {
                        // The report shows the value before conversion.
                        writeReport(billid, itemKey, acctItem);
                        acctItem = null;
                    }
                } catch (Exception e) {
                    // 不阻塞生成
                    writeReport(billid, itemKey, acctItem);
                    acctItem = null;
                }
            }

            String flexField = itemComp.getFlexName();
            FlexProperty fp;

            // FlexProperty lookups are cached by flex field name in the task context, shared
            // across rows.
            if (taskContext.getFlexProps().containsKey(flexField)) {
                fp = taskContext.getFlexProps().get(flexField);
            } else {
                fp = FlexEntityMetaUtils.getFlexProperty(flexField);
                taskContext.getFlexProps().put(flexField, fp);
            }

            // The entry is built even for null but is added to the list only when a value remains.
            FlexEntireData.FlexData flexData = flexEntireData.new FlexData(fp, acctItem);

            // Only Long and String values get a database type; other types keep FlexData's
            // default.
            if (acctItem instanceof Long) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            } else if (acctItem instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            }

            if (acctItem != null) {
                flexDatas.add(flexData);
            }
        }
        if (aiAutoCheck) {
            info = infoJilu.toString();
        }
        // With no compilers, or with every value dropped, the result carries an empty list.
        flexEntireData.setFlexDatas(flexDatas);

        return flexEntireData;
    }

    /**
     * Records a Warning-level AcctItem report without stopping generation. The template ID is null
     * when there is no template. The message is built lazily. It names the dimension type, whose
     * names are cached per thread under "asstacttype_name" and loaded from bd_asstacttype,
     * together with the value that failed.
     */
    private void writeReport(long billid, String itemKey, Object acctItem) {
        taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(),
                taskContext.getSourceBill(), billid, "",
                taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(),
                VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
                () -> {
                    Map<String, String> assTypeNames = (Map<String, String>) ThreadCache
                            .get("asstacttype_name", () -> new HashMap<>(4));
                    String value = assTypeNames.computeIfAbsent(itemKey, k -> {
                        DynamicObject bd_asstacttype = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(k),
                                "bd_asstacttype", "id,name");
                        return bd_asstacttype.getString("name");
                    });
                    return String.format(ResManager.loadKDString("获取核算维度[%1$s],ID:[%2$s] 出错，请检查凭证模板配置",
                            "AsstGetHandle_0", "fi-ai-mservice"), value, acctItem);
                }, taskContext.getBuildType(),
                taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
    }

    /**
     * 辅助函数，方便预编译使用
     */
    private void preCompile() {
        // Lets the constructor compile before any value is fetched.
        this.Compile();
    }

    /**
     * 获取Info
     *
     * @return String
     */
    public String getInfo() {
        // Null until trace has been recorded.
        return info;
    }

    public boolean isAiAutoCheck() {
        return aiAutoCheck;
    }

    /**
     * Affects the next GetVchFldValue call. Compile-phase trace needs Compile to run again.
     */
    public void setAiAutoCheck(boolean aiAutoCheck) {
        this.aiAutoCheck = aiAutoCheck;
    }


}
