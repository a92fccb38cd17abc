package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMeasureUnit;

/**
 * Form plugin for voucher templates. It turns rows of the "vchentry" grid into VchTplEntry objects
 * and reports invalid rows by setting the page-cache key "saveCheck" to "false".
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
    /**
     * Keys of extension entry fields whose values go into the entry's extension JSON. It must be
     * filled before getVchTempEntry runs, because that method reads it without a null check.
     */
    private Set<String> extTplEntryFieldKey;

    /**
     * Builds and validates the template entry for one grid row. A failed check shows a message and
     * sets "saveCheck" to "false", but building still goes on. Nothing here sets "saveCheck" back
     * to "true". Returns null when the result is blank, so callers must handle null.
     */
    private VchTplEntry getVchTempEntry(int rowIndex) {
        VchTplEntry vchTempEntry = new VchTplEntry();
        // Every description built below is stored only under this default-language key.
        String localeId = Lang.defaultLang().toString();

        getModel().setEntryCurrentRowIndex("vchentry", rowIndex);
        DynamicObject vchEntryRow = getModel().getEntryRowEntity("vchentry", rowIndex);

        String id = vchEntryRow.getString("fentryid");
        // An unsaved row gets a new random id on every call, because the generated id is not
        // written back to the row.
        if (StringUtils.isBlank(id)) {
            id = UUID.randomUUID().toString();
        }
        vchTempEntry.setId(id);

        DynamicObject vchEntryTypeObj = (DynamicObject) vchEntryRow.getDynamicObject("fvchentrytypeid");
        if (vchEntryTypeObj != null) {
            long vchEntryTypeId = (long) vchEntryTypeObj.getPkValue();

            vchTempEntry.setVchEntryTypeId(vchEntryTypeId);
            ILocaleString entryTypeName = (ILocaleString) vchEntryTypeObj.getLocaleString("name");
            vchTempEntry.setVchEntryTypeName(new LocaleString());
            // The name goes into a fresh LocaleString, so the entry does not share the entry
            // type's locale object.
            copyLocaleValue((ILocaleValue) entryTypeName, vchTempEntry.getVchEntryTypeName());
        }

        boolean autoBal = vchEntryRow.getBoolean("fautobal");
        vchTempEntry.setAutoBal(autoBal);

        String strAccts = vchEntryRow.getString("faccounts");
        if (StringUtils.isNotBlank(strAccts)) {
            VchTplAccts acctSet = (VchTplAccts) SerializationUtils.fromJsonString(strAccts, VchTplAccts.class);

            // An auto-balancing row may only take accounts whose source type is "conditionexp" or
            // "fix".
            if (autoBal) {
                String sourceType = acctSet.getSourcetype();
                if (!"conditionexp".equals(sourceType) && !"fix".equals(sourceType)) {
                    getView().showMessage(
                            ResManager.loadKDString("自动平衡行只能设置固定值类型科目。", "VchTemplateEdit_10", "fi-ai-formplugin", new Object[0]));
                    getPageCache().put("saveCheck", "false");

                }
            }

            List<VchTplAcctFactorMap> factorMaps = acctSet.getFactorMaps();
            // Each factor map needs a source field or an expdescentity. Both values are trimmed,
            // so both must be non-null. The loop stops at the first bad map, so at most one
            // message is shown for this check.
            for (VchTplAcctFactorMap map : factorMaps) {
                if (StringUtils.isEmpty(map.getSourceFieldKey().trim())
                        && StringUtils.isEmpty(map.getExpdescentity().trim())) {
                    getView().showMessage(
                            ResManager.loadKDString("科目影响因素来源字段未设置。", "VchTemplateEdit_11", "fi-ai-formplugin", new Object[0]));
                    getPageCache().put("saveCheck", "false");
                    break;
                }
            }

            vchTempEntry.setAcctsSet(acctSet);
        }

        String strAssts = vchEntryRow.getString("fassts");
        if (StringUtils.isNotBlank(strAssts)) {
            VchTplAsst asst = (VchTplAsst) SerializationUtils.fromJsonString(strAssts, VchTplAsst.class);
            List<VchTplAsstDimFactorSource> factorMaps = asst.getAsstFactors();
            // Each dimension factor must set exactly one of source field and entity expression.
            // For example, both set gives i = 2 and neither set gives i = 0, and both fail.
            for (VchTplAsstDimFactorSource map : factorMaps) {
                int i=0;
                if(!StringUtils.isEmpty(map.getSourceFieldKey().trim())) {
                    i++;
                }
                if (!StringUtils.isEmpty(map.getEntityExp().trim())){
                    i++;
                }
                if(i != 1){
                    getView().showMessage(
                            ResManager.loadKDString("核算维度映射来源字段或表达式应选且只选择一项。", "VchTemplateEdit_12", "fi-ai-formplugin", new Object[0]));
                    getPageCache().put("saveCheck", "false");
                    break;
                }
            }
            vchTempEntry.setAsst(asst);
        }

        String strMainAssts = vchEntryRow.getString("mainfassts");
        if (StringUtils.isNotBlank(strMainAssts)) {
            VchTplMainAsst mainasst = (VchTplMainAsst) SerializationUtils.fromJsonString(strMainAssts, VchTplMainAsst.class);
            List<VchTplAsstDimFactorSource> factorMaps = mainasst.getAsstFactors();
            // Same exactly-one rule as for the ordinary dimension factors.
            for (VchTplAsstDimFactorSource map : factorMaps) {
                int i=0;
                if(!StringUtils.isEmpty(map.getSourceFieldKey().trim())) {
                    i++;
                }
                if (!StringUtils.isEmpty(map.getEntityExp().trim())){
                    i++;
                }
                if(i != 1){
                    getView().showMessage(
                            ResManager.loadKDString("核算维度映射来源字段或表达式应选且只选择一项。", "VchTemplateEdit_12", "fi-ai-formplugin", new Object[0]));
                    getPageCache().put("saveCheck", "false");
                    break;
                }
            }
            vchTempEntry.setMainAsst(mainasst);
        }

        String dcValue = vchEntryRow.getString("fdcvalue");
        if (StringUtils.isNotBlank(dcValue)) {
            VchTplDcs dcs = (VchTplDcs) SerializationUtils.fromJsonString(dcValue, VchTplDcs.class);
            vchTempEntry.setDcs(dcs);
        }

        String cashflowValue = vchEntryRow.getString("cashflowvalue");
        if (StringUtils.isNotBlank(cashflowValue)) {
            VchTplCashflow cf = (VchTplCashflow) SerializationUtils.fromJsonString(cashflowValue, VchTplCashflow.class);
            vchTempEntry.setCashflow(cf);
            if (StringUtils.isNotBlank(strAccts)
                    && cf.getSourcetype() != null
                    && ((cf.getSourcetype().equalsIgnoreCase("mapping") && cf.getFieldmappingid() != 0L)
                    || (cf.getSourcetype().equalsIgnoreCase("fix") && cf.getConstid() != 0L))) {
                VchTplAccts acctSet = (VchTplAccts) SerializationUtils.fromJsonString(strAccts, VchTplAccts.class);
                List<Long> accids = new ArrayList<>();
                String type = acctSet.getSourcetype();
                if ("fix".equals(type)) {
                    accids.add(acctSet.getConstid());
                } else if ("mapping".equals(type)) {
                    DynamicObject accMap = BusinessDataServiceHelper
                            .loadSingle(acctSet.getMappingid(), "ai_accountmaptype", "id,entryentity,entryentity.accfield,entryentity.accfield.id");
                    DynamicObjectCollection entrys = accMap.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        accids.add(entry.getLong("accfield.id"));
                    }
                }

            }
        }

        String measureUnitValue = vchEntryRow.getString("measureunitvalue");
        if (StringUtils.isNotBlank(measureUnitValue)) {
            VchTplMeasureUnit cf = (VchTplMeasureUnit) SerializationUtils.fromJsonString(measureUnitValue, VchTplMeasureUnit.class);
            vchTempEntry.setMeasureunit(cf);
        }

        String currency = vchEntryRow.getString("foricurrency");
        // A blank currency falls back to the "@bookCurrencyID" marker instead of being left empty.
        if (StringUtils.isBlank(currency)) {
            vchTempEntry.setOriCurrencySet("@bookCurrencyID");
        } else {
            vchTempEntry.setOriCurrencySet(currency);
        }
        vchTempEntry.setRateDesc(vchEntryRow.getString("fratedesc"));
        vchTempEntry.setRateNew(vchEntryRow.getString("fratenew"));
        String oriAmount = vchEntryRow.getString("foriamount");
        String oriAmountDesc = vchEntryRow.getString("foriamountdesc");
        // A blank original amount becomes "@autoCal", and its description is replaced by the
        // localized "calculated automatically" text.
        if (StringUtils.isBlank(oriAmount)) {
            vchTempEntry.setOriAmountSet("@autoCal");
            vchTempEntry.getOriAmountDesc().setItem(localeId,
                    ResManager.loadKDString("系统自动计算", "VchTemplateEdit_13", "fi-ai-formplugin", new Object[0]));
        } else {
            vchTempEntry.setOriAmountSet(oriAmount);
            vchTempEntry.getOriAmountDesc().setItem(localeId, oriAmountDesc);
        }

        String localAmount = vchEntryRow.getString("flocalamount");
        String localAmountDesc = vchEntryRow.getString("flocalamountdesc");
        if (StringUtils.isBlank(localAmount)) {
            vchTempEntry.setLocalAmountSet("@autoCal");
            vchTempEntry.getLocalAmountDesc().setItem(localeId,
                    ResManager.loadKDString("系统自动计算", "VchTemplateEdit_13", "fi-ai-formplugin", new Object[0]));
        } else {
            vchTempEntry.setLocalAmountSet(localAmount);
            vchTempEntry.getLocalAmountDesc().setItem(localeId, localAmountDesc);
        }

        // Outside auto-balancing rows, at least one amount must be given explicitly. Both original
        // and local amounts set to "@autoCal" is rejected, while only one of them set to
        // "@autoCal" passes.
        if (!autoBal) {
            if ("@autoCal".equals(vchTempEntry.getOriAmountSet()) && "@autoCal".equals(vchTempEntry.getLocalAmountSet())) {
                getView().showMessage(ResManager.loadKDString("一行分录不允许原币金额和本位币金额均为自动计算。", "VchTemplateEdit_38", "fi-ai-formplugin", new Object[0]));
                getPageCache().put("saveCheck", "false");
            }
        }

        vchTempEntry.setQuantitySet(vchEntryRow.getString("quantity"));
        vchTempEntry.getQuantityDesc().setItem(localeId, vchEntryRow.getString("quantitydesc"));

        vchTempEntry.setPriceSet(vchEntryRow.getString("price"));
        vchTempEntry.getPriceDesc().setItem(localeId, vchEntryRow.getString("pricedesc"));

        String explanation = vchEntryRow.getString("fexplanation");
        if (!StringUtils.isBlank(explanation)) {
            vchTempEntry.setExplanationSet(explanation);
        }

        String explanationDesc = vchEntryRow.getString("fexplanationdesc");

        vchTempEntry.getExplanationDesc().setItem(localeId, explanationDesc);

        String businessNum = vchEntryRow.getString("fbusinessnum");
        if (!StringUtils.isBlank(businessNum)) {
            vchTempEntry.setBusinessNumSet(businessNum);
        }

        String businessNumDesc = vchEntryRow.getString("fbusinessnumdesc");
        vchTempEntry.getBusinessNumDesc().setItem(localeId, businessNumDesc);

        String dataScope = vchEntryRow.getString("fdatascope");
        if (!StringUtils.isBlank(dataScope)) {
            VchTplExpression filter = (VchTplExpression) SerializationUtils.fromJsonString(dataScope, VchTplExpression.class);
            vchTempEntry.setDataScope(filter);
        }
        String expireDate = vchEntryRow.getString("expiredate");
        if (StringUtils.isNotBlank(expireDate)) {
            VchExpireDate ed = (VchExpireDate) SerializationUtils.fromJsonString(expireDate, VchExpireDate.class);
            vchTempEntry.setExpireDate(ed);
        }
        boolean needMerge = vchEntryRow.getBoolean("fneedmerge");
        vchTempEntry.setNeedMerge(needMerge);
        boolean canChargeAgainst = vchEntryRow.getBoolean("fcanchargeagainst");
        vchTempEntry.setCanChargeAgainst(canChargeAgainst);
        boolean isuse = vchEntryRow.getBoolean("isuse");
        vchTempEntry.setIsuse(isuse);

        Set<String> fieldSet = this.extTplEntryFieldKey;

        // collect extension fields of the row, including their "desc" counterparts
        IDataEntityType entityType = getModel().getEntryEntity("vchentry").getDynamicObjectType();
        JSONObject extObj = new JSONObject();
        DataEntityPropertyCollection propColl = entityType.getProperties();
        for (IDataEntityProperty prop : propColl) {
            String propName = prop.getName();
            // replace removes every "desc" in the name, so "pricedesc" matches the key "price". A
            // name with "desc" in the middle is also matched with that part removed.
            String nodescPropName = propName.replace("desc", "");
            if (fieldSet.contains(propName) || fieldSet.contains(nodescPropName)) {
                // The value is read through the model by row index, not from vchEntryRow.
                extObj.put(propName, getModel().getValue(propName, rowIndex));
            }
        }

        vchTempEntry.setExtVchTplEntryFieldJson(extObj.toJSONString());

        // If "fdcvalue" was blank, no Dcs was set above, so this check relies on the entry's own
        // Dcs object.
        if (vchTempEntry.getDcs().getItems().isEmpty()) {
            getView().showMessage(ResManager.loadKDString("请设置借贷方向。", "VchTemplateEdit_14", "fi-ai-formplugin", new Object[0]));
            getPageCache().put("saveCheck", "false");
        }

        if (StringUtils.isBlank(vchTempEntry.getOriCurrencySet())) {
            getView().showMessage(ResManager.loadKDString("请设置原币。", "VchTemplateEdit_15", "fi-ai-formplugin", new Object[0]));
            getPageCache().put("saveCheck", "false");
        }
        if (StringUtils.isBlank(vchTempEntry.getOriAmountSet())) {
            getView().showMessage(ResManager.loadKDString("请设置原币金额。", "VchTemplateEdit_16", "fi-ai-formplugin", new Object[0]));
            getPageCache().put("saveCheck", "false");
        }
        if (StringUtils.isBlank(vchTempEntry.getLocalAmountSet())) {
            getView().showMessage(ResManager.loadKDString("请设置本位币金额。", "VchTemplateEdit_17", "fi-ai-formplugin", new Object[0]));
            getPageCache().put("saveCheck", "false");
        }

        // String concatenation turns a null value into the text "null".
        vchTempEntry.setBelongSource(getModel().getValue("belongsource", rowIndex) + "");
        vchTempEntry.setBelongSources(getModel().getValue("belongsources", rowIndex) + "");
        if (vchTempEntry.isBlank()) {
            return null;
        } else {
            return vchTempEntry;
        }

    }

    /**
     * Returns 0 when no creating organization is set.
     */
    private long getCreateOrgId() {
        DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
        long orgId = 0;
        if (createOrg != null) {
            // The cast assumes the primary key is a Long.
            orgId = (long) createOrg.getPkValue();
        }
        return orgId;
    }

    /**
     * Returns 0 when no account table is set.
     */
    private long getAcctTableId() {
        DynamicObject acctTabObj = (DynamicObject) getModel().getValue("faccttableid");
        long acctTabId = 0;
        if (acctTabObj != null) {
            acctTabId = (long) acctTabObj.getPkValue();
        }
        return acctTabId;
    }

    /**
     * Copies every language item into the target. Items already in the target under the same
     * language key are overwritten.
     */
    private void copyLocaleValue(ILocaleValue<String> srcValue, LocaleString tgtValue) {
        for (Map.Entry<String, String> entry : srcValue.entrySet()) {
            tgtValue.setItem(entry.getKey(), entry.getValue());
        }
    }

}
