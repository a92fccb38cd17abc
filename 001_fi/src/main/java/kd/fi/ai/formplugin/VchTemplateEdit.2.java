package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.enums.BuildVchGenType;
import kd.fi.ai.enums.PermissonType;

/**
 * Form plugin for editing voucher templates: default values, combo boxes, org filters and the
 * click dispatch that opens the various setting forms.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    /**
     * Filled by loadExtFieldInfo; click looks up the key with "desc" removed in these sets to
     * route extension fields to the formula form.
     */
    private Set<String> extTplHeadFieldKey;
    private Set<String> extTplEntryFieldKey;

    private void setReOperCombo() {
        // 再操作
        DynamicObject sourcebill = (DynamicObject)getModel().getValue("fsourcebill");
        // Without a source bill nothing is changed.
        if (sourcebill == null) {
            return;
        }
        String billtype = (String)sourcebill.getPkValue();
        Map<String, String> buildVoucherOptFromBill =
            DapWriteAndBlackOpSetUtil.getBuildVoucherOptFromBill(billtype);
        // With no build-voucher operations configured for the bill, the reoper field is hidden.
        if (buildVoucherOptFromBill.isEmpty()) {
            getView().setVisible(false, new String[] {"reoper"});
            return;
        }
        List<ComboItem> allOperationFromBill =
            DapBuildVoucherCommonUtil.getAllOperationFromBill(billtype, true);
        // 取交集数据
        Set<String> keySet = buildVoucherOptFromBill.keySet();
        // The intersection keeps the order of the bill's operation list, so its first matching
        // operation becomes the default.
        List<ComboItem> newOperationFromBill = allOperationFromBill.stream()
            .filter(v -> keySet.contains(v.getValue())).collect(Collectors.toList());
        // If nothing intersects, the combo keeps its previous items and stays visible.
        if (!newOperationFromBill.isEmpty()) {
            ComboEdit combo = (ComboEdit)getControl("reoper");
            combo.setComboItems(newOperationFromBill);
            combo.selectedStore(newOperationFromBill.get(0));
            // A saved reoper value is kept; the first item is written only when the value is null
            // or empty.
            Object value = getModel().getValue("reoper");
            if (value == null || value.equals("")) {
                getModel().setValue("reoper",
                    newOperationFromBill.get(0).getValue());
            }
        }
    }

    public void defaultValueSetting(IDataModel model) {
        // 分录1默认值设置
        int defIndex = 0;
        Tuple<Boolean, DynamicObject> sourceTuple = this.getSourceTuple();
        DynamicObject sourceBill = (DynamicObject)sourceTuple.item2;
        if (sourceBill != null) {
            this.getModel().setValue("fdescription", sourceBill.get("name"));
        }
        defaultRowValueSetting(defIndex, this.readSrcMainET());
    }

    public void defaultRowValueSetting(int defIndex, MainEntityType vchTemplateType) {
        DynamicProperty descProp = vchTemplateType.getProperty("description");
        DynamicProperty remarkProp = vchTemplateType.getProperty("remark");
        if (descProp != null) {
            getModel().setValue("fexplanationdesc", descProp.getDisplayName(),
                defIndex);
            getModel().setValue("fexplanation", "{description}",
                defIndex);
        }
        // Written after the description default, so when both properties exist the remark wins.
        if (remarkProp != null) {
            getModel().setValue("fexplanationdesc", remarkProp.getDisplayName(),
                defIndex);
            getModel().setValue("fexplanation", "{remark}",
                defIndex);
        }
        // Rows after the first copy the previous row's explanation when both of its values are
        // set, overriding the description/remark defaults above; row 0 has no previous row and
        // keeps them.
        Object explanationDesc = defIndex > 0
            ? getModel().getValue("fexplanationdesc", defIndex - 1) : null;
        Object explanation = defIndex > 0
            ? getModel().getValue("fexplanation", defIndex - 1) : null;
        if (explanationDesc != null && explanation != null) {
            getModel().setValue("fexplanationdesc", explanationDesc, defIndex);
            getModel().setValue("fexplanation", explanation, defIndex);
        }

        // 借贷方向
        String defDcValue = String.format(ResManager.loadKDString(
            "{\"items\":" + "[{\"filterSet\":{" + "\"exprTran\":\"\",\"description\":{\"zh_CN\":\"\"},"
                + "\"exprType\":\"Formula\",\"blank\":true,\"localeExprTran\":" + "{\"zh_CN\":\"\"}},"
                + "\"dc\":\"1\",\"dcName\":\"借\"}]" + "}",
            "VchTemplateEdit_36", "fi-ai-formplugin", new Object[0]));
        // The default direction is a single debit item (dc "1") whose formula filter is blank;
        // fdcdesc carries the matching caption.
        getModel().setValue("fdcvalue", defDcValue, defIndex);
        getModel().setValue("fdcdesc",
            ResManager.loadKDString("借", "VchTemplateEdit_1", "fi-ai-formplugin", new Object[0]),
            defIndex);

        // 原币
        getModel().setValue("foricurrency", "@bookCurrencyID", defIndex);
        // 汇率
        getModel().setValue("frate", 1, defIndex);// 源数据
        getModel().setValue("fratedesc", 1, defIndex);// 显示
        VchTplRate rate = new VchTplRate();
        rate.setSourcetype("fix");
        rate.setFix("1");
        rate.setName("1");
        getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), defIndex);
    }

    private void initAutoBalControl() {
        IDataModel model = getModel();
        int count = model.getEntryRowCount("vchentry");
        // Rows marked auto-balance have their amount description fields disabled, and the rest are
        // enabled.
        for (int rowindex = 0; rowindex < count; ++rowindex) {
            boolean isAutoBal = (Boolean)model.getValue("fautobal", rowindex);
            getView().setEnable(!isAutoBal, rowindex,
                new String[] {"foriamountdesc", "flocalamountdesc"});
        }
    }

    private void loadBookType() {
        Long orgId = (Long)this.getModel().getValue("createorg_id");
        List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(Collections.singletonList(orgId));
        // A null permission result queries book types with accounttype "1" and selects the first;
        // an empty list leaves booktype unset.
        if (bookTypeIds == null) {
            DynamicObjectCollection booktypes = QueryServiceHelper.query("bd_accountbookstype", "id",
                new QFilter[] {new QFilter("accounttype", "=", "1")});
            Long bookTypeID = booktypes.get(0).getLong("id");
            this.getModel().setValue("booktype", new Long[] {bookTypeID});
            List<Long> bookTypes = new ArrayList<>(1);
            bookTypes.add(bookTypeID);
            this.bookTypeChange(bookTypes);
        } else if (bookTypeIds.size() > 0) {
            Long bookTypeID = bookTypeIds.get(0);
            this.getModel().setValue("booktype", new Long[] {bookTypeID});
            List<Long> bookTypes = new ArrayList<>(1);
            bookTypes.add(bookTypeID);
            this.bookTypeChange(bookTypes);
        }
    }

    private void setBuildVchGenCombo() {
        List<ComboItem> list = this.buildVchGenComboData();
        ComboEdit combo = (ComboEdit)this.getControl("buildvchgen");
        combo.setComboItems(list);
        // 默认下拉框第一个值
        combo.selectedStore(list.get(0));
        this.getView().getModel().setValue("buildvchgen", list.get(0).getValue());
    }

    private List<ComboItem> buildVchGenComboData() {
        List<ComboItem> list = new ArrayList<>();
        // 事后作为唯一默认值
        ComboItem citem2 = new ComboItem();
        citem2.setCaption(new LocaleString(
            ResManager.loadKDString("事后", "VchTemplateEdit_3", "fi-ai-formplugin", new Object[0])));
        citem2.setValue(BuildVchGenType.AFTER.getValue());
        list.add(citem2);
        return list;
    }

    private List<String> getAccountingPerminssionOrg() {
        String permOrgs = (String)this.getView().getFormShowParameter().getCustomParam("permOrgs");
        // An empty string or a serialized empty list "[]" counts as no parameter, and the orgs
        // then come from the NEW-permission accounting org combo.
        if (StringUtils.isNotEmpty(permOrgs) && !permOrgs.equals("[]")) {
            return (List)SerializationUtils.fromJsonString(permOrgs, List.class);
        }
        List<ComboItem> comboItems =
            AccSysUtil.getAcctOrgComboItem("ai_vchtemplate", false, PermissonType.NEW);
        List<String> accOrgIdList = new ArrayList<>(comboItems.size());
        for (ComboItem cb : comboItems) {
            accOrgIdList.add(cb.getValue());
        }
        return accOrgIdList;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<String> accountingPerminssionOrg = this.getAccountingPerminssionOrg();
        this.changeOrgFilterTypeFiler(accountingPerminssionOrg);
        IDataModel model = getModel();
        int entryRowCount = model.getEntryRowCount("vchentry");
        for (int row = 0; row < entryRowCount; row++) {

            // 辅助项描述设置禁用
            String acctName = (String)model.getValue("faccountdesc", row);
            if (!StringUtils.isEmpty(acctName)) {
                acctName = acctName.trim();
                // After trimming, indexOf(...) == 0 is a prefix test; a row whose account is taken
                // from a source-bill property expression gets its assistant fields disabled. Rows
                // with an empty account description are left as they are.
                boolean asstDescDisabled =
                    acctName.indexOf("GetSourceBillVCPropertyValue(") == 0
                        || acctName.indexOf("GetSourceBillPropertyValue(") == 0;
                this.getView().setEnable(!asstDescDisabled, row,
                    new String[] {"fasstdesc", "fassts"});
            }
        }

        // 事件凭证：隐藏来源单据，事件凭证类只读
        boolean isEvent = (boolean)model.getValue("isevent");
        // Event vouchers hide the source bill and lock the event class; other vouchers only hide
        // the event class.
        if (isEvent) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"fsourcebill"});
            this.getView().setEnable(false, new String[] {"eventclass"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"eventclass"});
        }

        // The generation type always has a single option, so the field is never editable here.
        this.getView().setEnable(Boolean.FALSE, new String[] {"buildvchgen"});
    }

    private void changeOrgFilterTypeFiler(List<String> ids) {
        // 创建组织只能选择有权限的组织
        Set<Long> longIds = ids.stream()
            .map(id -> Long.valueOf((id == null ? "0" : id)))
            .collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", longIds);
        BasedataEdit acctorg = (BasedataEdit)this.getControl("createorg");
        List<QFilter> oldFilters = acctorg.getQFilters();
        // The existing filter list is cleared and reused, so repeated binds replace the org filter
        // instead of stacking filters.
        if (oldFilters != null) {
            oldFilters.clear();
            oldFilters.add(qFilter);
            acctorg.setQFilters(oldFilters);
        } else {
            acctorg.setQFilter(qFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control)evt.getSource();
        // loadExtFieldInfo must run before the branches below, because the ext head and entry key
        // sets are read there and are null until it has been called.
        this.loadExtFieldInfo();
        String key = ctlSource.getKey();
        DynamicProperty property = getModel().getDataEntityType().getProperty(key);
        // Empty string when the clicked key resolves to a property of the main entity type, "true"
        // otherwise; the setting forms opened below read this page-cache entry.
        getPageCache().put("isvoucherentry", property != null ? "" : "true");
        // Strips every "desc" from the clicked key to get the target field, e.g.
        // "fexplanationdesc" becomes "fexplanation" and "fbizDatedesc" becomes "fbizDate".
        String nodescKey = key.replace("desc", "");
        // The first matching branch wins, so the four amount keys are handled before the ext field
        // checks that follow.
        if (ctlSource.getKey().equalsIgnoreCase("foriamountdesc")) {
            this.showFormulaForm("vchentry", "foriamount",
                "foriamountdesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("flocalamountdesc")) {
            this.showFormulaForm("vchentry", "flocalamount",
                "flocalamountdesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("quantitydesc")) { // 数量
            this.showFormulaForm("vchentry", "quantity",
                "quantitydesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("pricedesc")) { // 单价
            this.showFormulaForm("vchentry", "price",
                "pricedesc", "isAmount");
        } else if (extTplHeadFieldKey.contains(nodescKey)) {
            this.showFormulaForm("vchentry", nodescKey, key,
                getPageCache().get("fdcvalue"));
        } else if (extTplEntryFieldKey.contains(nodescKey)) {
            this.showFormulaForm("vchentry", nodescKey, key,
                this.getFieldBySrcType("fdcvalue"));
        } else if (ctlSource.getKey().equalsIgnoreCase("fbillfilterdesc")) { // 单据面板级筛选条件
            this.showConditionForm("bizgroupentry",
                "fbillfiltercontext", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fdatascopedesc")) { // 属性过滤条件
            this.showConditionForm("vchentry", "fdatascope", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("conditiondesc")) { // 生效条件
            this.showConditionForm(null, "condition", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fexplanationdesc")) { // 摘要
            this.showExpressionSetForm("vchentry", "fexplanation",
                "fexplanationdesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fbusinessnumdesc")) { // 业务编号
            this.showExpressionSetForm("vchentry", "fbusinessnum",
                "fbusinessnumdesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("freferencedesc")) { // 参考信息
            this.showExpressionSetForm("freference", "freferencedesc",
                null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fmatchfieldname")) { // 匹配对象
            showExpressionForMatch("fmatchfieldkey",
                (String)getPageCache().get("flocalamount"),
                "fmatchfieldname");
        } else if (ctlSource.getKey().equalsIgnoreCase("expiredatedesc")) { // 失效日期
            this.showExpireDateSet("expiredate", "expiredatedesc",
                true);
        } else if (ctlSource.getKey().equalsIgnoreCase("fvoucherdatedesc")) { // 凭证日期
            this.showExpireDateSet("fvoucherdate2",
                "fvoucherdatedesc", false);
        } else if (ctlSource.getKey().equalsIgnoreCase("fbizDatedesc")) { // 业务日期
            this.showExpireDateSet("fbizDate2", "fbizDatedesc", false);
        } else if (ctlSource.getKey().equalsIgnoreCase("fratedesc")) { // 汇率
            this.showForm("ai_vchtemplate_rate", "fratenew",
                "fratedesc");
        } else if (ctlSource.getKey().equalsIgnoreCase("fdcdesc")) { // 借贷方向
            this.showVchDc();
        } else if (ctlSource.getKey().equalsIgnoreCase("faccountdesc")) { // 科目
            this.showAcctsSetForm();
        } else if ("recommonfield".contains(nodescKey)) {
            this.showReCommonField();
        } else if (key.equalsIgnoreCase("fvchtypedesc")) { // 凭证字
            this.showVchGroupSet();
        } else if (ctlSource.getKey().equalsIgnoreCase("cashflowdesc")) { // 现金流量
            this.showCashflowForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fasstdesc")) { // 辅助项
            this.showAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fcreatordesc")) { // 制单人
            this.showCreatorForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("mainfasstdesc")) { // 主档辅助项
            this.showMainAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("measureunitdesc")) { // 计量单位
            this.showMeasureUnitForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("entrymergeoptiondesc")) {
            this.showEnryMergeOption();
        } else if ("commonfield".contains(nodescKey)) {
            this.showCommonField();
        } else if (ctlSource.getKey().equalsIgnoreCase("newsortorderdesc")) {
            this.showNewSortOption();
        }
    }

    private void showForm(String formId, String field, String callbackKey) {
        DynamicObject sourcebill =
            (DynamicObject)this.getModel().getValue("fsourcebill");
        // The rate form needs a source bill, so the click stops with a message when none is
        // selected.
        if (sourcebill == null) {
            this.getView().showMessage(ResManager.loadKDString("请先选择来源单据。",
                "VchTemplateEdit_4", "fi-ai-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("data", this.getModel().getValue(field));
        int rowIndex =
            this.getModel().getEntryCurrentRowIndex("vchentry");
        String currency = (String)this.getModel().getValue("foricurrency", rowIndex);
        boolean isBookCurrency = ("@bookCurrencyID").equalsIgnoreCase(currency);
        showParameter.setCustomParam("isBookCurrency", isBookCurrency);
        // The cache key is built per row, so each voucher entry row passes its own cached value.
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey",
            getPageCache().get(cacheKey));
        // The button key is the form id and callback key joined by "-", e.g.
        // "ai_vchtemplate_rate-fratedesc".
        showParameter.setCustomParam("ai_button_key", formId + "-" + callbackKey);
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = (String)getPageCache().get("event");
        // A non-blank entity name on the current row that differs from the source bill takes
        // precedence over the source bill id.
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, callbackKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showEnryMergeOption() {
        // Built fresh rather than from getFormShowParameter, so only the merge option JSON is
        // passed; the value is head-level and does not depend on the current row.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_entrymergeoption");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchDcJson = (String)this.getModel().getValue("entrymergeoption");
        showParameter.setCustomParam("entrymergeoption", vchDcJson);
        CloseCallBack closeCallBack =
            new CloseCallBack(this, "entrymergeoptiondesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    // 新增排序逻辑
    private void showNewSortOption() {
        // Same pattern as the merge option form; the head value newsortorder is passed under the
        // key "entrynewsortorderoption".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_newsortorder");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchDcJson = (String)this.getModel().getValue("newsortorder");
        showParameter.setCustomParam("entrynewsortorderoption", vchDcJson);
        CloseCallBack closeCallBack =
            new CloseCallBack(this, "newsortorderdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    // 现金流量
    private void showCashflowForm() {
        // Reads the cash flow setting of the current voucher entry row and passes the creating org
        // so the form can filter by it.
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_cashflowitem");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchCashflowJson =
            (String)this.getModel().getValue("cashflowvalue", rowIndex);
        showParameter.setCustomParam("vchcashflowset", vchCashflowJson);
        showParameter.setCustomParam("orgid",
            this.getModel().getValue("createorg_id"));
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey",
            getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key",
            "ai_cashflowitem-cashflowdesc");
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = (String)getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "cashflowdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    // 制单人
    private void showCreatorForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchcreatorset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The creator is a head field, so no row index or row cache key is used, and the source
        // bill id is always passed.
        String vchMeasureUnitJson = (String)this.getModel().getValue("fcreator");
        showParameter.setCustomParam("vchcreatorset", vchMeasureUnitJson);
        showParameter.setCustomParam("orgid",
            this.getModel().getValue("createorg_id"));
        showParameter.setCustomParam("isHead", true);
        String id = readSourceBill();
        String isEvent = (String)getPageCache().get("event");
        setShowParameter(showParameter, isEvent, id, null);
        CloseCallBack closeCallBack = new CloseCallBack(this, "fcreatordesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Mirrors the cash flow form, using the row's measure unit value and its own button and
     * callback keys.
     */
    private void showMeasureUnitForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchmeasureunit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchMeasureUnitJson =
            (String)this.getModel().getValue("measureunitvalue", rowIndex);
        showParameter.setCustomParam("vchmeasureunitset", vchMeasureUnitJson);
        showParameter.setCustomParam("orgid",
            this.getModel().getValue("createorg_id"));
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey",
            getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key",
            "ai_vchmeasureunit-measureunitdesc");
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = (String)getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "measureunitdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
}
