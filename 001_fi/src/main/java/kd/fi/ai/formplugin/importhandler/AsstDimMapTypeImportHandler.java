/*
 * Checks one imported row for an assistant-dimension mapping type before it is saved. The
 * organisation must be given and must match a bos_org record by number, or the row is cancelled
 * with a message. Each dimension number in entryentity must exist and be enabled in the entity
 * that the chosen bd_asstacttype names in valuesource. No two fieldmapentry rows may share an
 * entityid; these last two checks throw KDBizException rather than cancelling.
 */
package kd.fi.ai.formplugin.importhandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AsstDimMapTypeImportHandler {
    public static final String ENTITY_BOSORG = "bos_org";

    /**
     * 导入前校验：组织必须存在，核算维度编码必须存在且已启用，字段映射的实体类型不能重复
     */
    public void beforeImporChecktData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        Object inputOrg = sourceData.get("createorg");
        // A missing organisation stops the row through setCancel and an early return, so none of
        // the later checks run.
        if (null == inputOrg) {
            e.setCancelMessage(ResManager.loadKDString("组织不能为空，请检查",
                    "AsstDimMapTypeImportHandler_0", "fi-ai-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // createorg is read as a map, and only its number entry is used for the lookup.
        Map<String, String> orgMap = (Map) inputOrg;
        String orgNumber = orgMap.get("number");
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BOSORG, "id", new QFilter("number", "=", orgNumber).toArray());
        if (org == null) {
            e.setCancelMessage(String.format(ResManager.loadKDString("编码%s的核算组织目标科目不能为空，请检查",
                    "AsstDimMapTypeImportHandler_1", "fi-ai-formplugin", new Object[0]), orgNumber));
            e.setCancel(true);
            return;
        }

        JSONObject asstacttype = (JSONObject) sourceData.get("asstacttype");
        JSONArray entryentity = (JSONArray) sourceData.get("entryentity");
        if (null != asstacttype && null != entryentity && !entryentity.isEmpty()) {
            QFilter filterNumber = new QFilter("number", "=", asstacttype.getString("number"));
            // valuesource holds the entity key whose records are the dimension's values; when no
            // type matches the number, no entry is checked.
            DynamicObject bdAsstacttype = QueryServiceHelper.queryOne("bd_asstacttype", "valuesource", new QFilter[]{filterNumber});
            if (bdAsstacttype != null) {
                String basedata = bdAsstacttype.getString("valuesource");
                QFilter filterEnable = new QFilter("enable", "=", "1");

                for (Object o : entryentity) {
                    JSONObject jsonObject = (JSONObject) o;
                    if (jsonObject != null && jsonObject.getJSONObject("asstfield") != null) {
                        String string = jsonObject.getJSONObject("asstfield").getString("number");
                        //判断核算维度是否不存在或被禁用
                        QFilter dimnumberFilter = new QFilter("number", "=", string);
                        // Both filters apply together, so a number whose enable is not "1" fails
                        // like an unknown one, and the first failing entry ends the check.
                        if (!QueryServiceHelper.exists(basedata, new QFilter[]{dimnumberFilter, filterEnable})) {
                            throw new KDBizException(String.format(ResManager.loadKDString("核算维度编码%s不存在或被禁用，请检查",
                                    "AsstDimMapTypeImportHandler_2", "fi-ai-formplugin", new Object[0]), string));
                        }
                    }
                }
            }
        }
        // 不同字段映射一定不能是相同的实体类型字段
        JSONArray allparamapping =  (JSONArray)sourceData.get("fieldmapentry");
        if (allparamapping != null && !allparamapping.isEmpty()) {
            // Example: entityids [A, B, A] give 2 distinct against size 3, so the import fails;
            // rows without entityid yield null, which distinct() counts once, so two such rows
            // also fail.
            long distinctEntityid = allparamapping.stream().map(a -> ((JSONObject)a).getString("entityid")).distinct().count();
            if(distinctEntityid != allparamapping.size()){
                throw new KDBizException(String.format(ResManager.loadKDString("字段映射的实体类型entityid存在重复，请检查",
                        "AsstDimMapTypeImportHandler_3", "fi-ai-formplugin", new Object[0])));
            }
        }
    }



}
