/*
 * Rewrites the serialized content of every ai_vchtemplate so that each accounting-dimension
 * mapping records its type number and each chosen value records its own number. Each template's
 * fxml text and fxmllang locale value are deserialized into a VCHTemplate. The assistant and
 * main-assistant dimension sets of every entry go through handleAsstValue, and the template is
 * serialized back. The json key of that map goes to fxml, and the other keys become fxmllang
 * locale items. All templates rewritten without error are saved in one call at the end.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.AbstractVchTplAsst;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplMainAsst;

/**
 * @Description 凭证模板核算维度数据升级
 */
public class VchTempAsstnumUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog("kd.fi.ai.upgradeservice.VchTempAsstnumUpgradeService");
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();

        DynamicObject[] vchTemplates = BusinessDataServiceHelper.load("ai_vchtemplate",
                "fxml,fxmllang", null);
        // With no templates it returns before any save.
        if (vchTemplates.length == 0) {
            return upgradeResult;
        }

        List<DynamicObject> result = new ArrayList<>(vchTemplates.length);
        for (DynamicObject vchTemplateinfo : vchTemplates) {
            String json = vchTemplateinfo.getString("fxml");
            ILocaleValue<String> langJsons = (ILocaleValue<String>) vchTemplateinfo.get("fxmllang");
            VCHTemplate vchTemplate = null;
            // A template that fails partway is reset to null below, so its half-applied changes
            // are not saved.
            try {
                vchTemplate = VCHTemplate.deserializeFromString(json, langJsons);
                List<VchTplBizGroup> bizGroups = vchTemplate.getBizGroups();
                for (VchTplBizGroup bizGroup : bizGroups) {
                    List<VchTplEntry> vchEntrys = bizGroup.getVchEntrys();
                    for (VchTplEntry vchEntry : vchEntrys) {
                        VchTplAsst vchTplAsst = vchEntry.getAsst();
                        VchTplMainAsst vchTplMainAsst = vchEntry.getMainAsst();
                        handleAsstValue(vchTplAsst);
                        handleAsstValue(vchTplMainAsst);
                    }
                }
            }catch (Throwable error){
                // The exception is logged, not rethrown, so one bad template does not stop the
                // others.
                log.error("凭证模板核算维度数据升级失败", error);
                vchTemplate = null;
            }

            // Serialization also runs for templates where nothing changed, so every template that
            // deserializes without error is saved again.
            if (vchTemplate != null) {
                Map<String, String> jsonDatas = vchTemplate.serializeToString();
                if (jsonDatas != null) {
                    LocaleString localeString = new LocaleString();
                    for (Map.Entry<String, String> entry : jsonDatas.entrySet()) {
                        // Every key except json is treated as a locale and stored as an item of
                        // the fxmllang value.
                        if (!(entry.getKey().equalsIgnoreCase("json"))) {
                            localeString.setItem(entry.getKey(), entry.getValue());
                        }
                    }
                    vchTemplateinfo.set("fxml", jsonDatas.get("json"));
                    vchTemplateinfo.set("fxmllang", localeString);
                    result.add(vchTemplateinfo);
                }
            }

        }
        // One save covers all collected templates; if every template failed, an empty array is
        // passed.
        SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
        return upgradeResult;
    }

    /**
     * For each item-class mapping with at least one value, it loads the dimension type from
     * bd_asstacttype by the mapping's item class id. Mappings whose type has a valuetype other
     * than 1 or 2 are left as they are. Only empty item numbers and asst numbers are filled, so
     * values that are already set are kept.
     */
    private void handleAsstValue(AbstractVchTplAsst vchTplAsst){
        List<AbstractVchTplItemMap> itemClassMaps = vchTplAsst.getItemClassMaps();
        for(AbstractVchTplItemMap vchTplItemMap : itemClassMaps){
            VchTplAgrss vchTplAgrss = vchTplItemMap.getVchTplAgrss();
            if(vchTplAgrss != null && vchTplAgrss.getItems().size() > 0){
                // 1. 获取核算维度类型（基础资料 or 辅助资料）
               DynamicObject dyn =BusinessDataServiceHelper.loadSingle(Long.parseLong(vchTplItemMap.getItemClass()),
                       "bd_asstacttype");
               String valuetype = dyn.getString("valuetype");
               List<VchTplAgrs> items = vchTplAgrss.getItems();
               // For valuetype 1 the type number is the valuesource id, and that value is also
               // used as the entity name when each selected value is loaded.
               if("1".equals(valuetype)){
                   // 基础资料核算维度
                   String type = dyn.getString("valuesource.id");
                   if(StringUtils.isEmpty(vchTplItemMap.getItemNumber())){
                       // 升级维度类型
                       vchTplItemMap.setItemNumber(type);
                       vchTplItemMap.setItemType("1");
                   }
                   for(VchTplAgrs item : items){
                       // 升级核算维度
                       if(StringUtils.isEmpty(item.getAsstNumber())){
                          // If no record is found in the cache, the item keeps an empty asst
                          // number.
                          dyn = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(item.getAsstid()),type);
                          if(dyn != null){
                              item.setAsstNumber(dyn.getString("number"));
                          }
                       }
                   }
               }else if ("2".equals(valuetype)){
                   // 辅助资料核算维度
                   String type = dyn.getString("assistanttype.number");
                   if(StringUtils.isEmpty(vchTplItemMap.getItemNumber())){
                       // 升级维度类型
                       vchTplItemMap.setItemNumber(type);
                       vchTplItemMap.setItemType("2");
                   }
                   for(VchTplAgrs item : items){
                       // 升级核算维度
                       if(StringUtils.isEmpty(item.getAsstNumber())){
                           // For valuetype 2 a value is looked up by both its assistant group
                           // number and its id, so an id from another group finds nothing.
                           QFilter[] filters= new QFilter[]{new QFilter("group.number","=",type),
                           new QFilter("id","=",Long.parseLong(item.getAsstid()))};
                           dyn = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdata_detail",filters);
                           if(dyn != null){
                               item.setAsstNumber(dyn.getString("number"));
                           }
                       }
                   }
               }
            }
        }
    }
}
