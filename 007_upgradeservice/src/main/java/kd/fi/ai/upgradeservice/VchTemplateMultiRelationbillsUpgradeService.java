/*
 * Converts each voucher template's single related-bill setting to the multi-select form. All
 * ai_vchtemplate rows are loaded. Every template whose deserialized definition has a non-blank
 * relationship source bill is changed as follows: that bill is moved into a one-element list, an
 * optional source-to-target field mapping is built, the old single fields are blanked, and each
 * entry's belongSource is moved to belongSources. Changed templates are reserialized into fxml and
 * fxmllang and saved in one call. Exceptions reach beforeExecuteSqlWithResult, which reports
 * failure with the stack trace.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;

public class VchTemplateMultiRelationbillsUpgradeService implements IUpgradeService {
  private static final Log log =
      LogFactory.getLog("kd.fi.ai.upgradeservice.VchTemplateMultiRelationbillsUpgradeService");
  private static final String algoKey =
      "kd.fi.ai.upgradeservice.VchTemplateMultiRelationbillsUpgradeService";

  public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
      String sqlFileName) {
    UpgradeResult result = new UpgradeResult();
    try {
      updateData();
      result.setSuccess(true);
      log.info("UPGRADE_VCHTEMPLATE_SUCCESS");
    } catch (Exception e) {
      result.setSuccess(false);
      log.info("UPGRADE_VCHTEMPLATE_ERROR");
      result.setErrorInfo(
          "UPGRADE_VCHTEMPLATE_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
    }
    return result;
  }

  private void updateData() {
    log.info("**开始进行关联单据升级为多选关联单据**");
    // A null filter loads every template.
    DynamicObject[] vchTemplateCol = BusinessDataServiceHelper.load("ai_vchtemplate",
        "number,fxml,fxmllang", null);
    log.info("**开始升级，参与升级模板数量为**" + vchTemplateCol.length);
    List<DynamicObject> result = new ArrayList<DynamicObject>(vchTemplateCol.length);
    // Reused for every template and cleared before use; its content is serialized to JSON
    // immediately, so no entries carry over to the next template.
    Map<String, String> newrs = new HashMap<String, String>();
    // Counts templates that have a related bill, including any later dropped because serialization
    // returned null.
    int index = 0;
    for (DynamicObject tem : vchTemplateCol) {
      String json = tem.getString("fxml");
      ILocaleValue<String> langJsons = (ILocaleValue<String>) tem.get("fxmllang");
      VCHTemplate vchTemplate = null;
      if (!StringUtils.isBlank(json)) {
        vchTemplate = VCHTemplate.deserializeFromString(json, langJsons);
        String relationshipSourcebill = vchTemplate.getRelationshipSourcebill();
        if (StringUtils.isNotBlank(relationshipSourcebill)) {
          // 还有关联单据的，进入升级逻辑
          index++;
          String sourceBill = vchTemplate.getSourceBill();
          List<String> rs = new ArrayList<String>();
          rs.add(relationshipSourcebill);
          vchTemplate.setRelationshipSourcebillcol(rs);
          String sourceField = vchTemplate.getSourceField();
          String targetField = vchTemplate.getTargetField();
          newrs.clear();
          // Example: source bill A, related bill B, fields f1 and f2 give the key "A-B" mapped to
          // the JSON {"A":"upgrade-f1","B":"upgrade-f2"}, plus "str" mapped to the two field
          // captions joined by ':'. If A equals B, the second put overwrites the first.
          if (StringUtils.isNotBlank(sourceField)) {
            String key = sourceBill + "-" + relationshipSourcebill;
            newrs.put(sourceBill, "upgrade-" + sourceField);
            newrs.put(relationshipSourcebill, "upgrade-" + targetField);
            MainEntityType sourceType = MetadataServiceHelper.getDataEntityType(sourceBill);
            MainEntityType targetType = MetadataServiceHelper.getDataEntityType(relationshipSourcebill);
            String src = sourceType.getProperty(sourceField).getDisplayName().getLocaleValue();
            String tar = targetType.getProperty(targetField).getDisplayName().getLocaleValue();
            Map<String, String> resultaa = new HashMap<String, String>();
            resultaa.put(key, SerializationUtils.toJsonString(newrs));
            resultaa.put("str", src + ":" + tar);
            vchTemplate.setSourceAndTargetFieldcol(resultaa);// 把转换好的json写回去。
          }
          // 清数据
          vchTemplate.setRelationshipSourcebill("");
          vchTemplate.setSourceField("");
          vchTemplate.setTargetField("");

          // 修改分录属于字段,把belongsource放到belongsources中
          List<VchTplBizGroup> bizGroups = vchTemplate.getBizGroups();
          // Each entry's single belongs-to value becomes the multi-select value, and the old one
          // is cleared.
          for (VchTplBizGroup bg : bizGroups) {
            List<VchTplEntry> vchEntrys = bg.getVchEntrys();
            vchEntrys.forEach(v -> {
              v.setBelongSources(v.getBelongSource());// 原属于字段的值移到多选属于字段
              v.setBelongSource("");// 清空原属于字段
            });
          }
          // The "json" key holds the main definition for fxml; every other key is a localized part
          // that goes into fxmllang.
          Map<String, String> jsonDatas = vchTemplate.serializeToString();
          if (jsonDatas != null) {
            // This LocaleString is filled with the rebuilt localized parts and stored as fxmllang.
            ILocaleValue<String> string = new LocaleString();
            for (Map.Entry<String, String> entry : jsonDatas.entrySet()) {
              if (!entry.getKey().equalsIgnoreCase("json")) {
                string.setItem(entry.getKey(), entry.getValue());
              }
            }
            tem.set("fxml", jsonDatas.get("json"));
            tem.set("fxmllang", string);
            result.add(tem);
          }
        }
      }
    }
    log.info("**升级有关关联单据的模板数据量为**" + index);
    log.info("**入库**");
    // A single save covers all changed templates; templates without a related bill are not
    // included.
    SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
    log.info("**done!!!**");
  }
}
