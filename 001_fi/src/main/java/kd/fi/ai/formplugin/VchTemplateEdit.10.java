package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * Edit form plugin for voucher templates.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    /**
     * Applies the account setting returned by the account dialog to the current voucher entry row.
     * The assist fields of that row are then cleared, rebuilt from cached or earlier-row assists,
     * or left alone, depending on the source type.
     */
    private void receiveAcctsSet(ClosedCallBackEvent closedCallBackEvent) {
        if (null != closedCallBackEvent.getReturnData()) {
            String str = (String) closedCallBackEvent.getReturnData();
            IDataModel model = this.getModel();
            int row = model.getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(str)) {
                model.setValue("faccounts", "", row);
                model.setValue("faccountdesc", "", row);
            } else {
                // The return data is JSON wrapped twice: a VchReturnData envelope whose dataStr
                // holds the VchTplAccts JSON.
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(str, VchReturnData.class);
                VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAccts.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                HashMap<String, String> map = new HashMap<>(2);
                Set<String> allAsstTypeID = new HashSet();
                String sourceType = vchTempAccts.getSourcetype();
                if ("conditionexp".equalsIgnoreCase(sourceType)) {
                    allAsstTypeID = this.updateAsstTypeId(vchTempAccts, "0");
                    // Stores this row's assist type IDs under "vch" + row so that rows added later
                    // can look them up by index in the loop below.
                    this.getPageCache().put("vch" + row, SerializationUtils.toJsonString(allAsstTypeID));
                }

                // Only an exact empty name lands here. A null name goes to the else branch, where
                // the isEmpty check guards the trim.
                if ("".equals(vchTempAccts.getAcctName())) {
                    model.setValue("faccounts", "", row);
                    model.setValue("faccountdesc", "", row);
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    model.setValue("faccounts", retData.getDataStr(), row);
                    String acctName = vchTempAccts.getAcctName();
                    model.setValue("faccountdesc", acctName, row);
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    if (!StringUtils.isEmpty(acctName)) {
                        acctName = acctName.trim();
                        // An account taken from a source-bill property function leaves no fixed
                        // assist dimensions, so the assist fields are disabled and emptied for
                        // this row.
                        boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(") == 0 || acctName.indexOf("GetSourceBillPropertyValue(") == 0;
                        this.getView().setEnable(!asstDescDisabled, row, new String[]{"fasstdesc", "fassts"});
                        if (asstDescDisabled) {
                            model.setValue("fasstdesc", "", row);
                            model.setValue("fassts", "", row);
                        }
                    }

                    // Read and removed at once, so the flag affects only this one callback.
                    String isAdd = this.getPageCache().get("isAdd");
                    this.getPageCache().remove("isAdd");
                    String newFasstdesc = "";
                    String newFassts = "";
                    VchTplAsst newVchTplAsst = new VchTplAsst();
                    List<AbstractVchTplItemMap> newVchLists = new ArrayList(16);
                    List<VchTplAsstDimFactorSource> newVchSourceLists = new ArrayList(16);
                    if ("conditionexp".equalsIgnoreCase(sourceType) && !"true".equals(isAdd)) {
                        // The previous assist value is consumed here, and a later callback does
                        // not reuse it.
                        String fassts = this.getPageCache().get("fassts");
                        this.getPageCache().remove("fassts");
                        // Rebuilds assists only when the condition yields assist types and a
                        // previous assist exists; otherwise map stays empty and nothing is
                        // written.
                        if (allAsstTypeID != null && allAsstTypeID.size() > 0 && StringUtils.isNotBlank(fassts)) {
                            VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
                            map = this.fillFieldAsst(allAsstTypeID, vchTplAsst, newFasstdesc, newFassts, newVchLists, newVchSourceLists, newVchTplAsst);
                        }

                        if (map.size() > 0) {
                            newFasstdesc = map.get("fasstdesc");
                            newFassts = map.get("fassts");
                            this.getModel().setValue("fassts", newFassts, row);
                            if (StringUtils.isNotBlank(newFasstdesc)) {
                                // Drops the trailing separator, for example "A/B/" becomes "A/B".
                                this.getModel().setValue("fasstdesc", newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
                            }
                        }
                    } else if (row > 0 && "conditionexp".equalsIgnoreCase(sourceType) && "true".equals(isAdd)) {
                        // Walks earlier rows from the nearest one upward and stops once every
                        // assist type of this row has been matched.
                        for(int i = row - 1; i >= 0 && allAsstTypeID.size() != 0; --i) {
                            if (i == row) {
                                this.getModel().setValue("fasstdesc", "", row);
                            }

                            String allAsstTypeIDCache = this.getPageCache().get("vch" + i);
                            if (StringUtils.isNotBlank(allAsstTypeIDCache)) {
                                Set<String> allAsstTypeIDSet = (Set) SerializationUtils.fromJsonString(allAsstTypeIDCache, Set.class);
                                if (allAsstTypeIDSet != null && allAsstTypeIDSet.size() > 0) {
                                    String fassts = (String) model.getValue("fassts", i);
                                    if (StringUtils.isNotBlank(fassts)) {
                                        VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
                                        Set<String> result = new HashSet();
                                        // Intersection is built on a copy so that allAsstTypeID
                                        // keeps only the types still unmatched.
                                        result.addAll(allAsstTypeID);
                                        result.retainAll(allAsstTypeIDSet);
                                        map = this.fillFieldAsst(result, vchTplAsst, newFasstdesc, newFassts, newVchLists, newVchSourceLists, newVchTplAsst);
                                        // Matched types are removed, so a row further up cannot
                                        // overwrite values taken from a nearer row. Example: this
                                        // row needs {A,B,C} and the row above has {A}; A is copied
                                        // and {B,C} remain for earlier rows.
                                        allAsstTypeID.removeAll(result);
                                        if (map.size() > 0) {
                                            newFasstdesc = map.get("fasstdesc");
                                            newFassts = map.get("fassts");
                                            this.getModel().setValue("fassts", newFassts, row);
                                            if (StringUtils.isNotBlank(newFasstdesc)) {
                                                this.getModel().setValue("fasstdesc", newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Mapping-sourced accounts keep whatever assists the row already has.
                        if ("mapping".equalsIgnoreCase(sourceType)) {
                            return;
                        }

                        this.getModel().setValue("fassts", "", row);
                        this.getModel().setValue("fasstdesc", "", row);
                    }

                }
            }
        }
    }

    /**
     * Applies the assist setting returned by the assist dialog to the current voucher entry row.
     * An empty item class map is treated like a blank return and clears both fields and the row's
     * cache entry.
     */
    private void receiveAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
        if (null != closedCallBackEvent.getReturnData()) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fassts", "", row);
                this.getModel().setValue("fasstdesc", "", row);
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplAsst vchTempAsst = (VchTplAsst) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAsst.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                if (vchTempAsst.getItemClassMaps().isEmpty()) {
                    this.getModel().setValue("fassts", "", row);
                    this.getModel().setValue("fasstdesc", "", row);
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    this.getModel().setValue("fassts", retData.getDataStr(), row);
                    this.getModel().setValue("fasstdesc", vchTempAsst.getDesc(), row);
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                }

            }
        }
    }

    /**
     * Opens the expression dialog for a field of the current row of entry entityKey. The row's
     * cached data and its source entity are passed to the dialog.
     */
    private void showExpressionSetForm(String entityKey, String expressionFldKey, String descFldKey, String fieldNodes) {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
        String expression = (String)this.getModel().getValue(expressionFldKey, rowIndex);
        String descFldValue = (String)this.getModel().getValue(descFldKey, rowIndex);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        // The default-language entry is then replaced by the field's description.
        LocaleString description = new LocaleString(" ");
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String filterJson = SerializationUtils.toJsonString(exprObj);
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
        showParameter.setCustomParam("expression", filterJson);
        String stringId = this.getCurrentryRowEntityName(rowIndex);
        // Must run before the "event" cache read: readSourceBill sets that flag when the source is
        // an event.
        String id = this.readSourceBill();
        String isEvent = this.getPageCache().get("event");
        // A row-level source entity, when set and different, takes precedence over the header
        // source bill.
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            this.setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            this.setShowParameter(showParameter, isEvent, id, null);
        }

        customiseXML(this.getPageCache(), showParameter);
        // descFldKey doubles as the callback action ID, so the closed handler can tell which field
        // the dialog was opened for.
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Header-level variant that reads and writes non-entry fields. It uses cache key -1 and also
     * passes the source bill number as "entitynumber".
     */
    private void showExpressionSetForm(String expressionFldKey, String descFldKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String expression = (String)this.getModel().getValue(expressionFldKey);
        String descFldValue = (String)this.getModel().getValue(descFldKey);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString(" ");
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String filterJson = SerializationUtils.toJsonString(exprObj);
        showParameter.setCustomParam("expression", filterJson);
        String id = this.readSourceBill();
        String isEvent = this.getPageCache().get("event");
        this.setShowParameter(showParameter, isEvent, id, null);
        DynamicObject bill = (DynamicObject) this.getModel().getValue("fsourcebill");
        if (bill != null) {
            showParameter.getCustomParams().put("entitynumber", bill.getString("number"));
        }
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -1);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
        customiseXML(this.getPageCache(), showParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the formula dialog. A null entityKey means header fields; rowIndex then stays -3,
     * which selects a distinct cache key and skips the row entity lookup.
     */
    private void showFormulaForm(String entityKey, String expressionFldKey, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_formula");
        String expression = null;
        String descFldValue = null;
        String flag = null;
        int rowIndex = -3;
        if (entityKey != null) {
            rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
            expression = (String)this.getModel().getValue(expressionFldKey, rowIndex);
            descFldValue = (String)this.getModel().getValue(sourceCtrlKey, rowIndex);
        } else {
            expression = (String)this.getModel().getValue(expressionFldKey);
            descFldValue = (String)this.getModel().getValue(sourceCtrlKey);
        }

        // "isAmount" switches the dialog into its amount-formula mode through the flag passed to
        // setShowParameter.
        if ("isAmount".equals(fieldNodes)) {
            flag = "formulaForm";
        }

        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String formulaJson = SerializationUtils.toJsonString(exprObj);
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + sourceCtrlKey);
        showParameter.getCustomParams().put("formula", formulaJson);
        String stringId = "";
        if (rowIndex >= 0) {
            stringId = this.getCurrentryRowEntityName(rowIndex);
        }

        String id = this.readSourceBill();
        String isEvent = this.getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            this.setShowParameter(showParameter, isEvent, stringId, flag);
        } else {
            this.setShowParameter(showParameter, isEvent, id, flag);
        }

        customiseXML(this.getPageCache(), showParameter);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Stores an expression returned for the current entry row. The shown description is the
     * translated expression text when non-blank; otherwise it is cleared along with the row's
     * cache entry.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String)closedCallBackEvent.getReturnData();
            VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            if (StringUtils.isBlank(retData.getDataStr())) {
                this.getModel().setValue(expressionFldKey, "", row);
                this.getModel().setValue(descFldKey, "", row);
            } else {
                VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(expressionFldKey, filterObj.getExpression(), row);
                // Overwritten in both branches below, so the plain description is never shown.
                String desp = filterObj.getDescription().toString();
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    desp = "";
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                }

                this.getModel().setValue(descFldKey, desp, row);
            }
        }
    }

    /**
     * Header-level counterpart of the entry-row handler; a blank return clears both fields.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String)closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue(expressionFldKey, "");
                this.getModel().setValue(descFldKey, "");
            } else {
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(expressionFldKey, filterObj.getExpression());
                String desp = filterObj.getDescription().toString();
                // Header fields use negative pseudo-row cache keys: -1 for freferencedesc and -4
                // for any other header field.
                int row = "freferencedesc".equals(descFldKey) ? -1 : -4;
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    desp = "";
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                }

                this.getModel().setValue(descFldKey, desp);
            }
        }
    }

    /**
     * Resolves the source entity type. An event source (item1 true) is looked up by its long id; a
     * bill source uses its primary key as the form number. Returns null when no source is
     * selected.
     */
    private MainEntityType readSrcMainET() {
        MainEntityType mainEntityType = null;
        Tuple<Boolean, DynamicObject> srcBillTuple = this.getSourceTuple();
        DynamicObject sourceBill = (DynamicObject)srcBillTuple.item2;
        if ((Boolean)srcBillTuple.item1) {
            if (sourceBill != null) {
                mainEntityType = AiEventMetaUtil.getEntityType(sourceBill.getLong("id"));
            }
        } else if (sourceBill != null) {
            String srcFormNumber = (String)sourceBill.getPkValue();
            mainEntityType = EntityMetadataCache.getDataEntityType(srcFormNumber);
        }

        return mainEntityType;
    }

    /**
     * Returns the source identifier as a string, or null when none is selected. As a side effect
     * it sets the "event" page-cache flag for event sources; the shown code never resets that
     * flag.
     */
    private String readSourceBill() {
        Tuple<Boolean, DynamicObject> srcBillTuple = this.getSourceTuple();
        DynamicObject sourceBill = (DynamicObject)srcBillTuple.item2;
        if ((Boolean)srcBillTuple.item1) {
            if (sourceBill != null) {
                this.getPageCache().put("event", "true");
                return sourceBill.getLong("id") + "";
            }
        } else if (sourceBill != null) {
            String srcFormNumber = (String)sourceBill.getPkValue();
            return srcFormNumber;
        }

        return null;
    }

    /**
     * Restricts F7 lists: entry types to the accounting organisation and its parents, and related
     * bills to numbers outside the excluded set.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Object source = beforeF7SelectEvent.getSource();
        Control sourceCtl = (Control)source;
        String key = sourceCtl.getKey();
        List qFilters;
        Long orgId;
        Set orgIds;
        if ("fvchentrytypeid".equals(key)) {
            DynamicObject acctTable = (DynamicObject)this.getModel().getValue("faccttableid");
            if (acctTable == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择科目表。", "VchTemplateEdit_27", "fi-ai-formplugin", new Object[0]));
            }

            // Without an accounting organisation no org filter can be built, so the lookup is
            // cancelled before filtering.
            DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
            if (null == createorg) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择核算组织。", "VchTemplateEdit_28", "fi-ai-formplugin", new Object[0]));
                return;
            }

            qFilters = new ArrayList();
            // A missing primary key falls back to org id 0 for the base data filter.
            if (createorg.getPkValue() == null) {
                orgId = 0L;
            } else {
                orgId = (Long)createorg.getPkValue();
            }

            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("ai_vchentrytype", orgId);
            if (null != baseDataFilter) {
                qFilters.add(baseDataFilter);
            }

            // The selected org itself is always included, so types of that org remain selectable
            // alongside those found by getParentData.
            orgIds = new HashSet();
            orgIds.add(orgId);
            this.getParentData(orgId, orgIds);
            if (orgIds.size() > 0) {
                qFilters.add(new QFilter("acctorg", "in", orgIds));
            }

            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        } else if ("createorg".equals(key)) {
        }

        if ("relationbills".equals(key)) {
            // Bill numbers returned here are excluded from the related bills list.
            List<String> notEntityBillId = AiCommonFieldUtils.getNotEntityBillId(true);
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            qFilters = new ArrayList();
            qFilters.add(new QFilter("number", "not in", notEntityBillId));
            filterParam.getQFilters().addAll(qFilters);
        }

    }
}
