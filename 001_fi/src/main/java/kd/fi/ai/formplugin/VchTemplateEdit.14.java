package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * @desc 配置凭证模板
 */
public class VchTemplateEdit extends AbstractFormPlugin
    implements BeforeF7SelectListener, IConfirmCallBack {
    private Log logger = LogFactory.getLog(VchTemplateEdit.class);
    // 控制汇率类型下拉值改变事件
    private Boolean IsPropertyChanged = Boolean.TRUE;

    /**
     * 凭证模板预设项目的值
     */
    private void preSetVoucherInfo(ChangeData data) {
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        int row = data.getRowIndex();
        // Presets run only when the new value contains "-" and the old one did not; a null old
        // value counts as not containing it. Switching between two values that both contain "-"
        // leaves the user's row settings alone.
        if (newValue != null && newValue.toString().contains("-")) {
            try {
                if (oldValue == null || !oldValue.toString().contains("-")) {
                    // 预设科目
                    IDataModel model = this.getModel();
                    // Two-level JSON: the outer text becomes a VchReturnData, and its dataStr is
                    // itself JSON that is parsed again as the account setting.
                    String json_ac = "{\"status\":true,\"dataStr\":\"{\\\"handinput\\\":\\\"0\\\",\\\"sourcetype\\\":\\\"exp\\\",\\\"constid\\\":0,\\\"mappingid\\\":0,\\\"acctName\\\":\\\"id\\\",\\\"acctNumber\\\":\\\"\\\",\\\"exp\\\":\\\"account.id\\\",\\\"accts\\\":[],\\\"factorMaps\\\":[],\\\"vchTplAcccounts\\\":{\\\"items\\\":[]}}\",\"formId\":\"ai_vchacct-faccountdesc\"}";
                    VchReturnData retData =
                        (VchReturnData)SerializationUtils.fromJsonString(json_ac, VchReturnData.class);
                    VchTplAccts vchTempAccts =
                        (VchTplAccts)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAccts.class);
                    // One cache key per row. Every preset block below puts into or clears from
                    // this same key, each with its own retData.
                    String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                    // The map starts empty, so the size checks at 105 and 138 pass only after
                    // fillFieldAsst has returned entries.
                    HashMap<String, String> map = new HashMap<>(2);
                    Set<String> allAsstTypeID = new HashSet<String>();
                    String sourceType = vchTempAccts.getSourcetype();
                    if ("conditionexp".equalsIgnoreCase(sourceType)) {
                        allAsstTypeID = updateAsstTypeId(vchTempAccts, "0");
                        // Saves this row's assist type IDs under "vch" plus the row index, so rows
                        // added below can find them at 121 while walking upward.
                        getPageCache().put("vch" + row, SerializationUtils.toJsonString(allAsstTypeID));
                    }
                    // An empty account name clears both account fields and the cache entry.
                    // Otherwise the full setting and its name are stored.
                    if ("".equals(vchTempAccts.getAcctName())) {
                        model.setValue("faccounts", "", row);
                        model.setValue("faccountdesc", "", row);
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        model.setValue("faccounts", retData.getDataStr(), row);
                        String acctName = vchTempAccts.getAcctName();
                        model.setValue("faccountdesc", acctName, row);
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                        if (!StringUtils.isEmpty(acctName)) {
                            acctName = acctName.trim();
                            // indexOf equal to 0 means the trimmed name starts with one of these
                            // calls. In that case the assist fields are disabled and emptied;
                            // otherwise they are enabled.
                            boolean asstDescDisabled =
                                ((acctName.indexOf("GetSourceBillVCPropertyValue(") == 0)
                                    || (acctName.indexOf("GetSourceBillPropertyValue(") == 0));
                            getView().setEnable(!asstDescDisabled, row, "fasstdesc", "fassts");
                            if (asstDescDisabled) {
                                model.setValue("fasstdesc", "", row);
                                model.setValue("fassts", "", row);
                            }
                        }

                        // The flag is read once and removed at once, so it only affects this
                        // single change event.
                        String isAdd = getPageCache().get("isAdd"); // 判断行是新增还是复制
                        getPageCache().remove("isAdd");
                        // 预设核算维度
                        String newFasstdesc = "";// 新的关联核算维度，用在条件表达式中
                        String newFassts = "";
                        VchTplAsst newVchTplAsst = new VchTplAsst();
                        List<AbstractVchTplItemMap> newVchLists = new ArrayList<AbstractVchTplItemMap>(16);
                        List<VchTplAsstDimFactorSource> newVchSourceLists =
                            new ArrayList<VchTplAsstDimFactorSource>(16);
                        if ("conditionexp".equalsIgnoreCase(sourceType) && !"true".equals(isAdd)) {
                            // The cached "fassts" is likewise consumed once; a later change on any
                            // row will not see it.
                            String fassts = getPageCache().get("fassts"); // 条件表达式取自身的关联核算维度
                            getPageCache().remove("fassts");
                            // A null or empty ID set, or a blank cached value, skips filling. The
                            // row then keeps whatever assist values it already has.
                            if ((allAsstTypeID != null) && (allAsstTypeID.size() > 0)
                                && StringUtils.isNotBlank(fassts)) {
                                VchTplAsst vchTplAsst = (VchTplAsst)SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
                                map = fillFieldAsst(allAsstTypeID, vchTplAsst, newFasstdesc, newFassts, newVchLists,
                                    newVchSourceLists, newVchTplAsst);
                            }
                            if (map.size() > 0) {
                                newFasstdesc = map.get("fasstdesc");
                                newFassts = map.get("fassts");
                                this.getModel().setValue("fassts", newFassts, row);
                                if (StringUtils.isNotBlank(newFasstdesc)) {
                                    // The description is expected to end with a "/" separator,
                                    // which this cuts off, so "A/B/" becomes "A/B". Without any
                                    // "/", lastIndexOf gives -1, substring throws, and the catch
                                    // at 282 ends the whole preset.
                                    this.getModel().setValue("fasstdesc",
                                        newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
                                }
                            }
                        } else if (row > 0 && "conditionexp".equalsIgnoreCase(sourceType)
                            && "true".equals(isAdd)) { // 条件表达式取自上一行的关联核算维度
                            // 1、循环找到取值表达式行，将核算维度的汇总描述和关联核算维度对象拼接作为条件表达式行的核算维度描述和关联核算维度值
                            for (int i = row - 1; i >= 0 && allAsstTypeID.size() != 0; i--) { // 取到取值表达式行就可以结束循环
                                if (i == row) {
                                    this.getModel().setValue("fasstdesc", "", row);
                                }
                                String allAsstTypeIDCache = getPageCache().get("vch" + i);
                                if (StringUtils.isNotBlank(allAsstTypeIDCache)) {
                                    @SuppressWarnings("unchecked")
                                    Set<String> allAsstTypeIDSet =
                                        (Set<String>)SerializationUtils.fromJsonString(allAsstTypeIDCache, Set.class);
                                    // 赋值条件表达式的取值表达式的关联核算维度值
                                    if (allAsstTypeIDSet != null & allAsstTypeIDSet.size() > 0) {
                                        String fassts = (String)model.getValue("fassts", i);
                                        if (StringUtils.isNotBlank(fassts)) {
                                            VchTplAsst vchTplAsst = (VchTplAsst)SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
                                            Set<String> result = new HashSet<String>();
                                            result.addAll(allAsstTypeID);
                                            result.retainAll(allAsstTypeIDSet);
                                            // 取交集
                                            map = fillFieldAsst(result, vchTplAsst, newFasstdesc, newFassts, newVchLists,
                                                newVchSourceLists, newVchTplAsst);
                                            allAsstTypeID.removeAll(result); // 去掉已取到的核算维度
                                            if (map.size() > 0) {
                                                newFasstdesc = map.get("fasstdesc");
                                                newFassts = map.get("fassts");
                                                this.getModel().setValue("fassts", newFassts, row);
                                                if (StringUtils.isNotBlank(newFasstdesc)) {
                                                    this.getModel().setValue("fasstdesc",
                                                        newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Any other source type leaves the row with no assist dimension.
                            model.setValue("fassts", "", row);
                            model.setValue("fasstdesc", "", row);
                        }
                    }
                    // 预设摘要
                    String json_ex =
                        "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"{edescription}\\\",\\\"exprTran\\\":\\\"{摘要}\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"{摘要}\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":false,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"{摘要}\\\"},\\\"exprDesc\\\":\\\"{摘要}\\\"}\",\"formId\":\"ai_expression-fexplanationdesc\"}";

                    retData =
                        (VchReturnData)SerializationUtils.fromJsonString(json_ex, VchReturnData.class);
                    VchTplExpression filterObj =
                        (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("fexplanation", filterObj.getExpression(), row);
                    String desp = filterObj.getDescription().toString();
                    // A blank translated text gives an empty description and drops the cache
                    // entry. The toString value from 165 is replaced in both branches.
                    if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                        desp = filterObj.getExprTran();
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        desp = "";
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    }
                    this.getModel().setValue("fexplanationdesc", desp, row);

                    // 预设到期日
                    String json_ed =
                        "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"items\\\":[{\\\"pkValue\\\":0,\\\"fieldExp\\\":{\\\"expression\\\":\\\"expiredate\\\",\\\"exprTran\\\":\\\"到期日\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":false,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"到期日\\\"},\\\"exprDesc\\\":\\\"到期日\\\"},\\\"filterSet\\\":{\\\"exprTran\\\":\\\"\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":true,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"\\\"}}}],\\\"exp\\\":\\\"\\\",\\\"dateName\\\":\\\"\\\",\\\"singleField\\\":\\\"expiredate\\\",\\\"descriptionString\\\":\\\"到期日\\\"}\",\"formId\":\"ai_formulafilterset-expiredatedesc\"}";

                    retData = (VchReturnData)SerializationUtils.fromJsonString(json_ed, VchReturnData.class);
                    VchExpireDate expireDate =
                        (VchExpireDate)SerializationUtils.fromJsonString(retData.getDataStr(), VchExpireDate.class);
                    // An empty item list clears both due date fields. The preset JSON holds one
                    // item, so its description string is used.
                    if (expireDate.getItems().size() == 0) {
                        this.getModel().setValue("expiredate", "", row);
                        this.getModel().setValue("expiredatedesc", "", row);
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        String description = expireDate.getDescriptionString();
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                        this.getModel().setValue("expiredate", retData.getDataStr(), row);
                        this.getModel().setValue("expiredatedesc", description, row);
                    }

                    // 预设现金流量值
                    String json_ms =
                        "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"exp\\\",\\\"constid\\\":0,\\\"fieldmappingid\\\":0,\\\"description\\\":\\\"id\\\",\\\"exp\\\":\\\"maincfitem.id\\\",\\\"cashFName\\\":\\\"id\\\",\\\"suppcfitemid\\\":0,\\\"suppcfid\\\":0,\\\"supmappingid\\\":0,\\\"supexp\\\":\\\"suppcfitem.id\\\",\\\"supCashName\\\":\\\"id\\\",\\\"supdescription\\\":\\\"id\\\",\\\"vchMainDataMapping\\\":[],\\\"vchSupDataMapping\\\":[]}\",\"formId\":\"ai_cashflowitem-cashflowdesc\"}";

                    retData =
                        (VchReturnData)SerializationUtils.fromJsonString(json_ms, VchReturnData.class);
                    VchTplCashflow cashflow =
                        (VchTplCashflow)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplCashflow.class);
                    this.getModel().setValue("cashflowvalue", retData.getDataStr(), row);
                    // Uses the main description, the supplementary one, or both joined by a comma
                    // when both are present. With the preset values "id" and "id", this gives
                    // "id,id".
                    String str = StringUtils.isEmpty(cashflow.getDescription()) ? cashflow.getSupdescription()
                        : StringUtils.isEmpty(cashflow.getSupdescription()) ? cashflow.getDescription()
                            : cashflow.getDescription() + "," + cashflow.getSupdescription();
                    this.getModel().setValue("cashflowdesc", str, row);
                    // The cache entry is kept only when some description was produced.
                    if (StringUtils.isEmpty(str)) {
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    }

                    // 预设外币币别
                    this.getModel().setValue("foricurrency", "currency", row);

                    // 预设汇率类型
                    String json_hl =
                        "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"field\\\",\\\"fix\\\":\\\"\\\",\\\"exp\\\":\\\"localrate\\\",\\\"name\\\":\\\"汇率\\\"}\",\"formId\":\"ai_vchtemplate_rate-fratedesc\"}";

                    retData = (VchReturnData)SerializationUtils.fromJsonString(json_hl, VchReturnData.class);
                    VchTplRate vchTplRate =
                        (VchTplRate)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
                    this.getModel().setValue("fratedesc", vchTplRate.getName());
                    this.getModel().setValue("fratenew", retData.getDataStr());
                    if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
                        String currency = (String)this.getModel().getValue("foricurrency", row);
                        // The rate fields are cleared with a tip only when the fixed rate is "1"
                        // and the currency is not the book currency.
                        if (!"@bookCurrencyID".equals(currency) && "1".equals(vchTplRate.getFix())) {
                            // The flag is lowered only while frate, fratenew and fratedesc are
                            // reset, and raised again afterwards. Per the field's comment, this
                            // keeps the rate type change handling from reacting to this reset.
                            IsPropertyChanged = Boolean.FALSE;
                            this.getView()
                                .showTipNotification(
                                    ResManager.loadKDString(
                                        "凭证模板设置币种为单据币种时，汇率类型只能选择“单据汇率”或“账簿默认汇率。”",
                                        "VchTemplateEdit_5", "fi-ai-formplugin", new Object[] {}));
                            this.getModel().setValue("frate", null, row);
                            this.getModel().setValue("fratenew", null, row);
                            this.getModel().setValue("fratedesc", null, row);
                            IsPropertyChanged = Boolean.TRUE;
                        }
                    }
                    // The rate setting is cached only when it names an expression. A fixed rate
                    // with an empty exp clears the entry.
                    if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    }

                    // 预设原币借方
                    String json_or =
                        "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"debitori\\\",\\\"exprTran\\\":\\\"原币借方\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"原币借方\\\"},\\\"exprDesc\\\":\\\"原币借方\\\"}\",\"formId\":\"ai_expression-foriamountdesc\"}";

                    retData = (VchReturnData)SerializationUtils.fromJsonString(json_or, VchReturnData.class);
                    filterObj =
                        (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("foriamount", filterObj.getExpression(), row);
                    desp = filterObj.getDescription().toString();
                    if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                        desp = filterObj.getExprTran();
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        desp = "";
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    }
                    this.getModel().setValue("foriamountdesc", desp, row);

                    // 预设借方
                    String json_lo =
                        "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"debitlocal\\\",\\\"exprTran\\\":\\\"借方\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"借方\\\"},\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"借方\\\"},\\\"exprDesc\\\":\\\"借方\\\"}\",\"formId\":\"ai_expression-flocalamountdesc\"}";

                    retData = (VchReturnData)SerializationUtils.fromJsonString(json_lo, VchReturnData.class);
                    filterObj =
                        (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("flocalamount", filterObj.getExpression(), row);
                    desp = filterObj.getDescription().toString();
                    if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                        desp = filterObj.getExprTran();
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        desp = "";
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    }
                    this.getModel().setValue("flocalamountdesc", desp, row);
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed. Fields already set before the failure
                // keep their values, so a row can end up partly preset.
                logger.info("--DAP--VchtemplateEdit.PreSetVoucher:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    /**
     * 清除数据
     */
    private void clearData(int row) {
        // Resets every preset field of the row to empty, sets the currency back to the book
        // currency, and sets the rate to fixed "1".
        try {
            this.getModel().setValue("faccountdesc", "", row);
            this.getModel().setValue("faccounts", "", row);
            this.getModel().setValue("fexplanationdesc", "", row);
            this.getModel().setValue("fexplanation", "", row);
            this.getModel().setValue("fasstdesc", "", row);
            this.getModel().setValue("fassts", "", row);
            this.getModel().setValue("expiredatedesc", "", row);
            this.getModel().setValue("expiredate", "", row);
            this.getModel().setValue("cashflowdesc", "", row);
            this.getModel().setValue("cashflowvalue", "", row);
            this.getModel().setValue("mainfasstdesc", "", row);
            this.getModel().setValue("mainfassts", "", row);
            this.getModel().setValue("foriamountdesc", "", row);
            this.getModel().setValue("foriamount", "", row);
            this.getModel().setValue("flocalamountdesc", "", row);
            this.getModel().setValue("flocalamount", "", row);
            // Must come before the rate check at 319, which reads the currency back from the
            // model.
            this.getModel().setValue("foricurrency", "@bookCurrencyID", row);

            String json =
                "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"fix\\\",\\\"fix\\\":\\\"1\\\",\\\"exp\\\":\\\"\\\",\\\"name\\\":\\\"1\\\"}\",\"formId\":\"ai_vchtemplate_rate-fratedesc\"}";

            VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(json, VchReturnData.class);
            VchTplRate vchTplRate =
                (VchTplRate)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
            this.getModel().setValue("fratedesc", vchTplRate.getName());
            this.getModel().setValue("fratenew", retData.getDataStr());
            if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
                String currency = (String)this.getModel().getValue("foricurrency", row);
                if (!"@bookCurrencyID".equals(currency) && "1".equals(vchTplRate.getFix())) {
                    IsPropertyChanged = Boolean.FALSE;
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型只能选择“单据汇率”或“账簿默认汇率。”",
                                "VchTemplateEdit_5", "fi-ai-formplugin", new Object[] {}));
                    this.getModel().setValue("frate", null, row);
                    this.getModel().setValue("fratenew", null, row);
                    this.getModel().setValue("fratedesc", null, row);
                    IsPropertyChanged = Boolean.TRUE;
                }
            }
            // Same per-row key as used by the presets, so clearing here removes what they cached.
            String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
            if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
                EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
            } else {
                EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed here too, and fields cleared before the failure
            // stay cleared.
            logger.info("--DAP--VchtemplateEdit.PreSetVoucher:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
