/*
 * Rewrites the voucher-date and business-date settings kept in each voucher template's fxml JSON
 * into VchExpireDate definition maps. upgrade() loads every template with id not 0, lets
 * handleContent convert old "VchDateSet"/"BizDateSet" field names into new
 * "VchDateSet2"/"BizDateSet2" entries, and saves only the changed templates in one call. Source
 * bill metadata is looked up once per bill through a cache map shared across templates.
 */
package kd.fi.ai.upgradeservice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.VchExpireDate;

/**
 * 凭证模板日期字段升级成日期定义
 */
public class VchTemplateDateFieldUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.ai.upgradeservice.VchTemplateDateFieldUpgradeService");

    /**
     * Runs the full upgrade with empty arguments, which beforeExecuteSqlWithResult does not read.
     */
    public void test() {
        beforeExecuteSqlWithResult("", "", "", "");
    }

    /**
     * 升级前程序
     * {@link UpgradeResult#setSuccess} 为true则为执行成功，否则为执行失败
     *
     * @param ver 版本号
     * @param iteration 升级迭代名称
     * @param dbKey 数据库标识
     * @param sqlFileName 文件名
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Failures are not rethrown. They become success=false, with the exception stack trace
        // appended to the error text.
        UpgradeResult realt = new UpgradeResult();
        try {
            upgrade();
            realt.setSuccess(true);
            log.info("VchTemplateDateFieldUpgradeService_SUCCESS");
        } catch (Exception e) {
            realt.setSuccess(false);
            log.info("VchTemplateDateFieldUpgradeService_ERROR");
            realt.setErrorInfo("VchTemplateDateFieldUpgradeService_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return realt;
    }

    private void upgrade() {
        DynamicObject[] vchTemplates = BusinessDataServiceHelper.load("ai_vchtemplate", "fxml", new QFilter("id", "!=", 0L).toArray());
        if (vchTemplates.length == 0) {
            return;
        }
        Map<String, MainEntityType> typeCache = new HashMap<>();
        // Capacity is sized for a 0.75 load factor, e.g. 30 templates give an initial capacity of
        // 40.
        List<DynamicObject> result = new ArrayList<>((int) (vchTemplates.length / 0.75));
        for (DynamicObject vchTemplate : vchTemplates) {
            String json = vchTemplate.getString("fxml");
            // Templates whose fxml parses to null are left untouched and not saved.
            Map map = JSONObject.parseObject(json, Map.class);
            if (map != null) {
                boolean updated = handleContent(typeCache, map);
                if (updated) {
                    json = JSONObject.toJSONString(map);
                    vchTemplate.set("fxml", json);
                    result.add(vchTemplate);
                }
            }
        }
        SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
    }

    private boolean handleContent(Map<String, MainEntityType> typeCache, Map<String, Object> map) {
        boolean updated = false;
        // The old key is the new key without its last character, e.g. "VchDateSet2" gives
        // "VchDateSet". A key that already exists is skipped, so running the upgrade again changes
        // nothing more.
        String[] dateSets = {"VchDateSet2", "BizDateSet2"};
        for (String key : dateSets) {
            if (!map.containsKey(key)) {
                String oldKey = key.substring(0, key.length() - 1);
                if (map.containsKey(oldKey)) {
                    String oldFieldName = (String) map.get(oldKey);
                    String dateName;
                    String sourcetype;
                    // "newdate" and "lastdate", in any case, map to fixed aliases with sourcetype
                    // "fix". Any other name is resolved as a field of the SourceBill entity, using
                    // its localized display name and sourcetype "exp".
                    if (oldFieldName.equalsIgnoreCase("newdate")) {
                        dateName = VchExpireDate.newDateAlias();
                        sourcetype = "fix";
                    } else if (oldFieldName.equalsIgnoreCase("lastdate")) {
                        dateName = VchExpireDate.lastDateAlias();
                        sourcetype = "fix";
                    } else {
                        if (map.containsKey("SourceBill")) {
                            String sourceBill = (String) map.get("SourceBill");
                            MainEntityType type;
                            // A null entity type is cached too (containsKey is true for a null
                            // value), so a missing bill is not looked up again.
                            if (typeCache.containsKey(sourceBill)) {
                                type = typeCache.get(sourceBill);
                            } else {
                                type = EntityMetadataCache.getDataEntityType(sourceBill);
                                typeCache.put(sourceBill, type);
                            }
                            // When the bill type, field or display name is missing, or there is no
                            // SourceBill, this key is left unconverted. The other key is still
                            // tried.
                            if (type != null && type.getProperty(oldFieldName) != null && type.getProperty(oldFieldName).getDisplayName() != null) {
                                dateName = type.getProperty(oldFieldName).getDisplayName().getLocaleValue();
                                sourcetype = "exp";
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }
                    // The old field name is kept under Exp, and the old key stays in the map next
                    // to the new one.
                    Map newContent = new HashMap<>();
                    newContent.put("_Type_", "VchExpireDate");
                    newContent.put("Sourcetype", sourcetype);
                    newContent.put("DateName", dateName);
                    newContent.put("Exp", oldFieldName);
                    map.put(key, newContent);
                    updated = true;
                }
            }
        }
        return updated;
    }
}
