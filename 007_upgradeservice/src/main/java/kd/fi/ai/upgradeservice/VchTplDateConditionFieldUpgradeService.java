/*
 * Converts the old date settings stored in voucher templates into formula filter rows and saves
 * the rewritten templates. Template records are loaded with no filter, reading only the main
 * serialized text (fxml) and its per-language variants (fxmllang). Each record is deserialized,
 * and its voucher date setting, business date setting and every entry's expire date in every
 * business group are converted, then re-serialized into the same two fields. A template that
 * throws during deserialization or conversion is logged and skipped, so one bad template does not
 * stop the others. All converted records are then saved in a single call.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExpression;

/**
 *
 * @Description 凭证模板升级服务，目的是对原来三个时间条目进行合并处理
 *
 */
public class VchTplDateConditionFieldUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(VchTplDateConditionFieldUpgradeService.class);

    /**
     * The success flag is set only after upgrade returns, so an exception from loading, converting
     * or saving reports failure with the stack trace appended to the error text.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            DynamicObject[] vchTemplates = BusinessDataServiceHelper.load("ai_vchtemplate",
                    "fxml,fxmllang",
                    null);
            // With no templates, the result is returned as created, without setting the success
            // flag.
            if (vchTemplates.length == 0) {
                return upgradeResult;
            }
            //执行升级操作--将凭证模板中旧的三个时间字段对象升级到新版本的统一expression对象上！
            upgrade(vchTemplates);
            upgradeResult.setSuccess(true);
            log.info("VchTplDateConditionFieldUpgradeService_SUCCESS");
        } catch (Exception e) {
            upgradeResult.setSuccess(false);
            log.info("VchTplDateConditionFieldUpgradeService_ERROR");
            upgradeResult.setErrorInfo("VchTemplateDateFieldUpgradeService_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return upgradeResult;
    }

    /**
     * Converted records are collected and saved together at the end; a failure inside the save
     * call propagates to the caller's catch.
     */
    private void upgrade(DynamicObject[] vchTemplates) {
        List<DynamicObject> result = new ArrayList<>(vchTemplates.length);

        for (DynamicObject vchTemplateinfo : vchTemplates) {

            String json = vchTemplateinfo.getString("fxml");
            // The per-language text is passed to deserialization together with the main text.
            ILocaleValue<String> langJsons = (ILocaleValue<String>) vchTemplateinfo.get("fxmllang");
            VCHTemplate vchTemplate = null;

            // A template that fails partway is reset to null below, so its half-applied changes
            // are not saved.
            try {
                vchTemplate = VCHTemplate.deserializeFromString(json, langJsons);
                upgradeDateConditionField(vchTemplate.getVchDateSet2());
                upgradeDateConditionField(vchTemplate.getBizDateSet2());

                List<VchTplBizGroup> bizGroups = vchTemplate.getBizGroups();
                // Business groups and their entries are walked without null checks on the lists; a
                // null list throws and that template is skipped by the catch below.
                for (VchTplBizGroup bizGroup : bizGroups) {
                    List<VchTplEntry> vchEntrys = bizGroup.getVchEntrys();
                    for (VchTplEntry vchEntry : vchEntrys) {
                        VchExpireDate date = vchEntry.getExpireDate();
                        upgradeDateConditionField(date);
                    }
                }
            } catch (Throwable e) {
                log.error("\u51ed\u8bc1\u6a21\u677f\u6838\u7b97\u7ef4\u5ea6\u6570\u636e\u5347\u7ea7\u5931\u8d25", e);
                vchTemplate = null;
            }
            // Null when deserialization or conversion threw; such templates are left out of the
            // save.
            if (vchTemplate != null) {
                // In the returned map, the key "json" holds the main text and every other key
                // becomes an item of the locale string written to fxmllang.
                Map<String, String> jsonDatas = vchTemplate.serializeToString();
                // A null map leaves the record unchanged and out of the save.
                if (jsonDatas != null) {
                    LocaleString string = new LocaleString();
                    for (Map.Entry<String, String> entry : jsonDatas.entrySet()) {
                        if (!entry.getKey().equalsIgnoreCase("json")) {
                            string.setItem(entry.getKey(), entry.getValue());
                        }
                    }
                    vchTemplateinfo.set("fxml", jsonDatas.get("json"));
                    vchTemplateinfo.set("fxmllang", string);
                    result.add(vchTemplateinfo);
                }
            }
        }

        SaveServiceHelper.save(result.toArray((new DynamicObject[0])));
    }

    /**
     * Appends one formula row per date setting and clears the source type; a missing setting, or
     * a fixed constant date with no expression, is left untouched.
     */
    private void upgradeDateConditionField(VchExpireDate expireDate) {
        if (expireDate == null || "fix".equalsIgnoreCase(expireDate.getSourcetype())
                && expireDate.getConstDate() != null && StringUtils.isEmpty(expireDate.getExp())) {
            return;
        }
        // The branches are checked in order (new date, last date, then an "exp" source), and only
        // the first match converts. Each match appends a row to the existing items rather than
        // replacing them, then clears the source type.
        if (expireDate.ifNewDate()) {
            List<VchFormulaFilterSetRow> items = expireDate.getItems();
            //创建一个数据规则对象
            VchFormulaFilterSetRow row = new VchFormulaFilterSetRow();
            //创建一个表达式对象
            VchTplExpression exprObj = new VchTplExpression();
            exprObj.setExprType(ExpressionType.Formula);
            exprObj.setExpression("Dapfield_newdate");
            LocaleString description = new LocaleString();
            // The description is filled only under the zh_CN key.
            description.put(Lang.zh_CN.toString(), VchExpireDate.newDateAlias());
            exprObj.setDescription(description);
            row.setFieldExp(exprObj);
            items.add(row);
            expireDate.setSourcetype(null);
        } else if (expireDate.ifLastDate()) {
            List<VchFormulaFilterSetRow> items = expireDate.getItems();
            //创建一个数据规则对象
            VchFormulaFilterSetRow row = new VchFormulaFilterSetRow();
            //创建一个表达式对象
            VchTplExpression exprObj = new VchTplExpression();
            exprObj.setExprType(ExpressionType.Formula);
            exprObj.setExpression("Dapfield_lastdate");
            LocaleString description = new LocaleString();
            description.put(Lang.zh_CN.toString(), VchExpireDate.lastDateAlias());
            exprObj.setDescription(description);
            row.setFieldExp(exprObj);
            items.add(row);
            expireDate.setSourcetype(null);
        } else if ("exp".equalsIgnoreCase(expireDate.getSourcetype())) {
            // An "exp" source with a blank expression adds no row and keeps its source type.
            if (StringUtils.isNotBlank(expireDate.getExp())) {
                List<VchFormulaFilterSetRow> items = expireDate.getItems();
                //创建一个数据规则对象
                VchFormulaFilterSetRow row = new VchFormulaFilterSetRow();
                //创建一个表达式对象
                VchTplExpression exprObj = new VchTplExpression();
                exprObj.setExprType(ExpressionType.Formula);
                // The expression is trimmed, and only the bare words are mapped. For example, "
                // lastdate " becomes "Dapfield_lastdate", while any other expression is kept as
                // trimmed text.
                String exp = expireDate.getExp().trim();
                if ("newdate".equals(exp)) {
                    exp = "Dapfield_newdate";
                } else if ("lastdate".equals(exp)) {
                    exp = "Dapfield_lastdate";
                }

                exprObj.setExpression(exp);
                LocaleString description = new LocaleString();
                // Unlike the two branches above, the description here comes from the setting's own
                // date name.
                description.put(Lang.zh_CN.toString(), expireDate.getDateName());
                exprObj.setDescription(description);
                row.setFieldExp(exprObj);
                items.add(row);
                expireDate.setSourcetype(null);
            }
        }
    }

}
