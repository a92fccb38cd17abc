/*
 * Rewrites the book type id list inside each voucher template's stored definition from the
 * template's booktype multi-select field. All templates are loaded, and templates with blank fxml
 * are skipped. For the rest, the deserialized book type ids are logged, cleared and refilled with
 * each booktype row's fbasedataid_id. The template is then reserialized into fxml and fxmllang.
 * All changed rows are saved in one call, and exceptions are not caught here.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VCHTemplate;

public class VchTemplateXmlUpgradeService implements IUpgradeService {

  private static final Log log =
      LogFactory.getLog("kd.fi.ai.upgradeservice.VchTemplateXmlUpgradeService");

  @Override
  public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
      String sqlFileName) {
    UpgradeResult upgradeResult = new UpgradeResult();
    // 模板数据
    log.info("开始凭证模板账簿类型数据升级");
    // A null filter loads every template together with its booktype rows.
    DynamicObject[] vchTemplates =
        BusinessDataServiceHelper.load("ai_vchtemplate", "number,booktype,fxml,fxmllang", null);
    List<DynamicObject> result = new ArrayList<DynamicObject>(vchTemplates.length);
    for (DynamicObject vchTemplateinfo : vchTemplates) {
      log.info("凭证模板编码：" + vchTemplateinfo.getString("number"));
      String json = vchTemplateinfo.getString("fxml");
      ILocaleValue<String> langJsons = (ILocaleValue<String>) vchTemplateinfo.get("fxmllang");
      VCHTemplate vchTemplate = null;

      // Templates with an empty fxml have nothing to deserialize and are skipped.
      if (json == null || json.trim().isEmpty()) {
        continue;
      }
      vchTemplate = VCHTemplate.deserializeFromString(json, langJsons);// 解析模板

      // The previous ids are logged and then replaced by the ids from the booktype field.
      List<Long> bookTypeIds = vchTemplate.getBookTypeIds();
      log.info("凭证模板XML账簿ID： " + bookTypeIds.toString());
      bookTypeIds.clear();

      DynamicObjectCollection collection = vchTemplateinfo.getDynamicObjectCollection("booktype");
      // An empty booktype collection leaves the id list empty.
      if (!collection.isEmpty()) {
        for (DynamicObject booktype : collection) {
          bookTypeIds.add(booktype.getLong("fbasedataid_id"));
          log.info("凭证模板编码：" + vchTemplateinfo.getString("number") + ",账簿ID："
              + booktype.getLong("fbasedataid_id"));
        }
      }

      // The "json" entry becomes fxml; the remaining entries are localized parts gathered into a
      // LocaleString for fxmllang.
      Map<String, String> jsonDatas = vchTemplate.serializeToString();
      if (jsonDatas != null) {
        ILocaleValue<String> string = new LocaleString();
        for (Map.Entry<String, String> entry : jsonDatas.entrySet()) {
          if (!entry.getKey().equalsIgnoreCase("json")) {
            string.setItem(entry.getKey(), entry.getValue());
          }
        }
        vchTemplateinfo.set("fxml", jsonDatas.get("json"));
        vchTemplateinfo.set("fxmllang", (LocaleString) string);
        // Only templates whose serialization produced a map are saved.
        result.add(vchTemplateinfo);
      }
    }
    SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
    return upgradeResult;
  }
}
