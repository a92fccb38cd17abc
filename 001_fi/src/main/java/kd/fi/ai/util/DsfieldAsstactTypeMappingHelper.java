/*
 * Pairs records of a data-source field's entity with records of an accounting-dimension type's
 * value source that share the same code. Each side is queried as a DataSet of ids plus the
 * entity's number property, restricted by the caller's filters and the organization's base-data
 * filter. mappingFinish then inner-joins the two on fieldName to return (asstact, ds) id pairs.
 * Only fieldName "number" yields a mapping property; any other name ends in a KDBizException. The
 * filter lists are added to on each call, so they grow if mappingFinish runs again.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.formplugin.DSField;

/**
 * 支持根据编码自动映射数据源字段和核算维度
 */
public class DsfieldAsstactTypeMappingHelper {
    private String fieldName;
    private DSField ds;
    private List<QFilter> dsFilters;
    private DynamicObject asstactType;
    private List<QFilter> aTFilters;
    private Long orgId;

    public DsfieldAsstactTypeMappingHelper(String fieldName, DSField ds, List<QFilter> dsFilters, DynamicObject asstactType, List<QFilter> aTFilters, Long orgId) {
        this.fieldName = fieldName;
        this.ds = ds;
        // Null filter lists become empty lists because both query methods add to them; a non-null
        // list is kept by reference, so the caller's own list receives those additions.
        this.dsFilters = dsFilters == null ? new ArrayList<>() : dsFilters;
        this.asstactType = asstactType;
        this.aTFilters = aTFilters == null ? new ArrayList<>() : aTFilters;
        this.orgId = orgId;
    }

    public DataSet mappingFinish(){
        DataSet asstactTypeDs = getATDataSet();
        DataSet dsDs = getDsDataSet();
        // Codes present on only one side are dropped by the inner join, and a code matching
        // several rows on the other side yields one pair per match.
        return dsDs.join(asstactTypeDs, JoinType.INNER)
                        .on(fieldName, fieldName)
                        .select(new String[] {"asstact", "ds"})
                        .finish();
    }

    private DataSet getATDataSet(){
        DynamicObject valueSource = asstactType.getDynamicObject("valuesource");
        String formId = valueSource.getString("number");

        // Dimension types whose valuetype is "3" are refused before any query runs.
        if("3".equals(asstactType.getString("valuetype"))){
            throw new KDBizException(ResManager.loadKDString("此核算维度类型不支持自动映射。", "DsfieldAsstactTypeMappingHelper_0", "fi-ai-formplugin"));
        }

        // A bos_assistantdatagroup value source is queried through bos_assistantdata_detail
        // instead, limited to rows whose group is the type's assistanttype_id.
        if ("bos_assistantdatagroup".equals(formId)){
            formId = "bos_assistantdata_detail";
            Object typeId = asstactType.get("assistanttype_id");
            aTFilters.add(new QFilter("group", "=", typeId));
        }
        BasedataEntityType type = (BasedataEntityType)EntityMetadataCache.getDataEntityType(formId);
        String mappingProp = "";
        if("number".equals(fieldName)){
            mappingProp = type.getNumberProperty();
        }

        // mappingProp stays empty for any fieldName other than "number", and an empty or null
        // number property also reaches the exception below.
        if(mappingProp != null && !mappingProp.isEmpty()){
            aTFilters.add(BaseDataServiceHelper.getBaseDataFilter(formId, orgId));
            return QueryServiceHelper.queryDataSet(
                    "kd.fi.ai.util.DsfieldAsstactTypeMappingHelper.getATDataSet",
                    formId,
                    "id asstact,"+mappingProp,
                    aTFilters.toArray(new QFilter[0]),
                    null);
        }else {
            throw new KDBizException(String.format(ResManager.loadKDString("表单：%s不存在编码字段，不支持自动映射。", "DsfieldAsstactTypeMappingHelper_1", "fi-ai-formplugin"),formId));
        }

    }

    private DataSet getDsDataSet(){
        String formId =  ds.getEntityId();
        // The data-source side makes the same detail-entity substitution but adds no group filter,
        // so it covers all assistant data that passes the base-data filter.
        formId = "bos_assistantdatagroup".equals(formId) ? "bos_assistantdata_detail" : formId;
        BasedataEntityType type = (BasedataEntityType)EntityMetadataCache.getDataEntityType(formId);
        String mappingProp = "";
        if("number".equals(fieldName)){
            mappingProp = type.getNumberProperty();
        }

        if(mappingProp != null && !mappingProp.isEmpty()){
            // Unlike the dimension side, the data-source entity must also have a table alias, or
            // the mapping is refused.
            String tabName =  type.getAlias();
            if(StringUtils.isBlank(tabName)){
                throw new KDBizException(String.format(ResManager.loadKDString("表单：%s不存在数据库表，不支持自动映射。", "DsfieldAsstactTypeMappingHelper_1", "fi-ai-formplugin"),formId));
            }
            dsFilters.add(BaseDataServiceHelper.getBaseDataFilter(formId, orgId));
            return QueryServiceHelper.queryDataSet(
                    "kd.fi.ai.util.DsfieldAsstactTypeMappingHelper.getATDataSet",
                    formId,
                    "id ds,"+mappingProp,
                    dsFilters.toArray(new QFilter[0]),
                    null);
        }else {
            throw new KDBizException(String.format(ResManager.loadKDString("表单：%s不存在编码字段，不支持自动映射。", "DsfieldAsstactTypeMappingHelper_1", "fi-ai-formplugin"),formId));
        }
    }
}
