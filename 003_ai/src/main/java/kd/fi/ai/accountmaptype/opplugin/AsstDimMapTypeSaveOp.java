/*
 * Save-operation validator for core dimension mapping types. For each bill it joins the
 * basefactorN and asstfactorN id values of each entryentity row into one key, with N running over
 * as many columns as the bill has fieldmapentry rows. It reports any row whose key was already
 * seen and any row whose key is empty. It only adds messages and sets no field values.
 */
package kd.fi.ai.accountmaptype.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;

/**
 * 核算维度映射类型表校验
 * 校验分录影响因素组合是否存在、分录影响因素是否有空数据
 *
 */
public class AsstDimMapTypeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * The three constants build property paths such as "basefactor0.id" and "asstfactor3.id",
     * which read the id of the referenced object.
     */
    public static final String prefix = "basefactor";
    public static final String prefix2 = "asstfactor";
    public static final String endfix = ".id";


    /**
     * Both entries are needed: the validator uses the size of fieldmapentry and the rows of
     * entryentity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 添加需要预加载的字段
        List<String> keys = e.getFieldKeys();

        // 字段映射分录
        keys.add("fieldmapentry");
        // 核算维度映射维度分录table
        keys.add("entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        super.onAddValidators(addValidatorsEventArgs);
        addValidatorsEventArgs.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject        dyo  = entity.getDataEntity();
                    DynamicObjectCollection entry = dyo.getDynamicObjectCollection("entryentity");
                    // The number of field mapping rows decides how many factor columns are read
                    // for each row.
                    int fieldmapentry = dyo.getDynamicObjectCollection("fieldmapentry").size();
                    // Bills with no data rows or no field mappings are not checked at all.
                    if (CollectionUtils.isEmpty(entry) || fieldmapentry <= 0) {
                        // 关联的分录为空，不需要考虑分录重复行
                        continue;
                    }
                    // 存放一行影响因素的id串用来校验是否重复
                    Set<String> rowInfoSet = new HashSet<>(entry.size());
                    for (int i = 0; i < entry.size(); i++) {
                        StringBuilder sbLineFactorPk = new StringBuilder();
                        // 拼接该行基础资料和核算维度影响因素的id
                        for (int j = 0; j < fieldmapentry; j++) {
                            if (entry.get(i).get(prefix + j + endfix) != null) {
                                sbLineFactorPk.append(entry.get(i).get(prefix + j + endfix));
                            }
                        }
                        for (int j = 0; j < fieldmapentry; j++) {
                            if (entry.get(i).get(prefix2 + j + endfix) != null) {
                                sbLineFactorPk.append(entry.get(i).get(prefix2 + j + endfix));
                            }
                        }
                        String toString = sbLineFactorPk.toString();
                        // Line numbers in messages are 1-based positions in the entry. An empty
                        // key is never added to the set, so two empty rows each get the
                        // invalid-data message rather than a duplicate message.
                        if (rowInfoSet.contains(toString)) {

                            addMessage(entity, ResManager.loadKDString(String.format("第%s行影响因素组合已存在", (i + 1)), "AsstDimMapTypeSaveOp_0", "fi-ai-opplugin", new Object[0]), ErrorLevel.Error);
                            // continue moves on to the next row, so the remaining rows and bills in
                            // the batch are still checked after an error.
                            continue;
                        } else {
                            // 没有存在重复数据 且都为空,认为无效数据
                            if (StringUtils.isEmpty(toString)) {
                                addMessage(entity, String.format(ResManager.loadKDString("第%s行存在无影响因素的无效数据",
                                        "AsstDimMapTypeSaveOp_1",
                                        "fi-ai-opplugin",
                                        new Object[0]),
                                        (i + 1)), ErrorLevel.Error);
                                continue;
                            }
                        }
                        // Only non-empty keys that have not been seen before are recorded, so each
                        // key is reported once for every later row that repeats it.
                        rowInfoSet.add(toString);
                    }
                }
            }
        });
    }
}
