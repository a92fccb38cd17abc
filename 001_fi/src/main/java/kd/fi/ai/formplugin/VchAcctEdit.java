/*
 * Edits how a voucher template line chooses its account: a fixed account picked or typed by
 * number, an account map type whose factor rows each take a source field or formula, a formula, or
 * a condition account set edited in a child form. On new data it reads the parent's parameters,
 * caches base-data mapping lookups, restricts the pickers and restores any saved VchTplAccts.
 * After binding it builds the formula field tree and the factor source list. Clicks open modal
 * formula or account-set forms, and their close callbacks write values back into the model. OK
 * turns the model into a VchTplAccts, checks it against the cached voucher template through
 * EntityFieldUtil and returns the result as JSON. State shared between handlers lives in the page
 * cache under the key constants below, plus the source-type map field.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAcccounts;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;

public class VchAcctEdit extends AbstractFormPlugin {
    /**
     * Keys of the factor entry and its columns. The factor key and name come from the selected
     * account map, and the source column is a combo filled by fillSourceFields. Key_Accountset is
     * the child form opened to edit a condition account set.
     */
    private static final String Key_FFactorName = "ffactorname";
    private static final String Key_FFactorSource = "ffactorsource";
    private static final String Key_FFactorKey = "ffactorkey";
    private static final String Key_FactorEntity = "factorentity";
    private static final String Key_Accountset = "ai_accountset";

    /**
     * The account picker (ACCOUNT) is shown when an account table is given, and the typed number
     * field (ACCOUNTNUMBER) when it is not; afterCreateNewData and acctTypeChange switch between
     * them.
     */
    private static final String ACCOUNT = "account";
    private static final String ACCOUNTNUMBER = "accountnumber";

    public static final String HANDINPUT = "handinput";
    /**
     * Parameter and page-cache keys. vchaccounts carries the saved setting in from the parent and
     * is cached as received. vchaccount caches the account-set JSON last returned by or passed to
     * the account-set form. orgid names the accounting organization parameter.
     */
    public static final String CacheKey_acctsJson = "vchaccounts";
    public static final String CacheKey_acctJson = "vchaccount";
    public static final String CacheKey_OrgID = "orgid";

    /**
     * Page-cache keys filled by loadMappingData. DEST_SET holds target base-data numbers,
     * MAPPING_MAP maps each target to its source factor values, and FieldMapData maps each target
     * to a mapping row id. All are stored as JSON and read back as HashSet or HashMap.
     */
    private static final String MAPPING_MAP = "MappingMap";
    private static final String FieldMapData_MAP = "FieldMapData";
    private static final String DEST_SET = "DestSet";
    private static final String Key_FieldMapping = "fieldmapping";

    private static final String Key_btnOK = "btnok";
    private static final String Key_btnCancel = "btncancel";

    /**
     * EXP and EXP_DESC are the header formula value and its description, and EXPCON_DESC shows the
     * condition account set. ENTITY_EXP receives a factor row's formula expression and
     * ENTITY_EXP_DESC its description, as receiveEntryExpressionSet writes them. NON_FIELDS is the
     * page-cache key for the non-field list of the source entity tree.
     */
    private static final String EXP = "expval";
    private static final String EXP_DESC = "expdesc";
    private static final String EXPCON_DESC = "expcondesc";
    private static final String ENTITY_EXP = "expdescentity";
    private static final String ENTITY_EXP_DESC = "expvalentity";
    private static final String NON_FIELDS = "nonFields";

    /**
     * Source bill number from the sourcebill parameter; several methods reassign it from the
     * parameter before use rather than relying on an earlier value.
     */
    private String sourceBill;
    /**
     * Maps each factor entity id of a selected account map to its datatype. It is filled as a side
     * effect of getAcctFactorFromAcctMapping and read by fillSourceFields to pick out
     * assistant-data factors. Entries are only added or overwritten, never removed.
     */
    private Map<String, String> sourceTypeMap = new HashMap<>();

    private Log logger = LogFactory.getLog(VchAcctEdit.class);

    // 缓存互斥使用key
    static final String MUTEX_DATAOBJID = "dataObjId";
    static final String MUTEX_GROUPID = "groupId";
    static final String MUTEX_ENTITYKEY = "entityKey";
    static final String MUTEX_OPERATIONKEY = "operationKey";
    static final String MUTEX_ISSTRICT = "isStrict";

    /**
     * Registers clicks on the three description fields, so that clicking one opens the formula or
     * account-set form through click.
     */
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{EXP_DESC, ENTITY_EXP, EXPCON_DESC});
    }

    /**
     * OK and Cancel are wired here, while the description fields are wired in initialize; click
     * routes both kinds by control key.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{Key_btnOK, Key_btnCancel});
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Must run first, because setVchTempAccts below reads DEST_SET and FieldMapData from the
        // page cache that this fills.
        this.loadMappingData();

        // booktypeid is kept in the page cache as text when passed; a missing value leaves the
        // cache untouched.
        Object booktypeObj = getView().getFormShowParameter().getCustomParam("booktypeid");
        if (booktypeObj != null) {
            getPageCache().put("booktypeid", String.valueOf(booktypeObj));
        }
        Object orgIdObj = getView().getFormShowParameter().getCustomParam(CacheKey_OrgID);
        if (orgIdObj != null) {
            // 将核算组织设置为模板(规则)中组织
            Long orgid = Long.parseLong(orgIdObj.toString());
            this.getModel().setValue("org", orgid);
        }
        // Both pickers are restricted only when an account table is passed, even if its id is
        // zero. The account map filter also uses booktypeid from the same parameters.
        Object accttableidObj = getView().getFormShowParameter().getCustomParam("accttableid");
        if (null != accttableidObj) {
            Long accttableid = Long.parseLong(accttableidObj.toString());
            Long orgid = null;
            if (orgIdObj != null) {
                orgid = Long.parseLong(orgIdObj.toString());
            }
            this.changeAccountFiler(accttableid, orgid);
            String booktypeidstr = getView().getFormShowParameter().getCustomParam("booktypeid").toString();
            this.sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
            changeAccountMapFiler(accttableid, orgid, Long.parseLong(booktypeidstr));
        }
        // Hand input is on when no account table is given or its id is zero. A missing parameter
        // becomes "0", so handinput is true, the typed number field shows and the account picker
        // hides; an id such as 42 gives the reverse.
        String accttableidtr = accttableidObj == null ? "0" : accttableidObj.toString();
        boolean isHandInput = Long.parseLong(accttableidtr) == 0;
        getPageCache().put("handinput", String.valueOf(isHandInput));
        getView().setVisible(isHandInput, new String[]{ACCOUNTNUMBER});
        getView().setVisible(!isHandInput, new String[]{ACCOUNT});
        // A saved setting arrives as VchTplAccts JSON and is cached raw. A fixed account is first
        // rewritten as a one-item condition set, so fixed accounts reopen under conditionexp.
        // Without a saved setting the form starts with the conditionexp field layout.
        String str = (String) this.getView().getFormShowParameter().getCustomParam(CacheKey_acctsJson);
        if (StringUtils.isNotBlank(str)) {
            VchTplAccts vchTempAccts = SerializationUtils.fromJsonString(str, VchTplAccts.class);
            getPageCache().put(CacheKey_acctsJson, str);
            if ("fix".equals(vchTempAccts.getSourcetype())) {
                vchTempAccts = transObj(vchTempAccts);
            }
            this.setVchTempAccts(vchTempAccts);
        } else {
            // 设置控件可见性
            this.acctTypeChange("conditionexp", isHandInput);
        }
        // 将当前界面缓存设置到列表页面缓存中
        CacheBuildTree.setPageCache(getView().getFormShowParameter(), getPageCache());
    }

    /**
     * 固定科目转换为按条件定义
     *
     * @param vchTempAccts
     * @return VchTplAccts
     */
    private VchTplAccts transObj(VchTplAccts vchTempAccts) {
        // The result keeps only the name and the constant account id. handinput is forced to "0",
        // and the single item's accountid is the old constid, so a fixed account becomes a
        // condition set whose only item carries that account's id and name.
        VchTplAccts vchTplAccts = new VchTplAccts();
        vchTplAccts.setAcctName(vchTempAccts.getAcctName());
        vchTplAccts.setHandinput("0");
        vchTplAccts.setSourcetype("conditionexp");

        VchTplAcccounts vchTplAcccounts = new VchTplAcccounts();
        VchTplAccount vchTplAccount = new VchTplAccount();
        vchTplAccount.setAccountid(vchTempAccts.getConstid());
        vchTplAccount.setAcctName(vchTempAccts.getAcctName());

        List<VchTplAccount> items = new ArrayList<>();
        items.add(vchTplAccount);
        vchTplAcccounts.setItems(items);
        vchTplAccts.setVchTplAcccounts(vchTplAcccounts);
        return vchTplAccts;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When a source bill is known, its entity type is resolved and turned into the formula
        // field tree. An event source passes a numeric id, and a bill passes its entity number. An
        // absent isevent becomes the string "null", which parses to false. fillSourceFields runs
        // in either case and returns at once when there is no source bill.
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
        if (StringUtils.isNotBlank(sourceBill)) {
            boolean isevent = Boolean.parseBoolean(getView().getFormShowParameter().getCustomParam("isevent") + "");
            MainEntityType srcMainEntityType = null;
            if (isevent) {
                srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
            } else {
                srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            }
            this.fillAcctItemExprFields(srcMainEntityType);
        }
        this.fillSourceFields();
    }

    /**
     * Builds the field tree offered in the formula editor, including entry entities and id fields,
     * and caches it as JSON under the expdesc key; the non-field list goes under NON_FIELDS. A
     * null entity type caches an empty string instead and leaves NON_FIELDS as it was.
     */
    private void fillAcctItemExprFields(MainEntityType srcMainET) {
        if (srcMainET == null) {
            getPageCache().put(EXP_DESC, "");
            return;
        }
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(srcMainET);
        option.setReadEntryEntity(true);
        option.setExprType(ExpressionType.Formula);
        option.setIncludeID(true);

        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        String toJson = SerializationUtils.toJsonString(tree);
        getPageCache().put(EXP_DESC, toJson);
    }

    /**
     * Limits the account map picker to map types visible to the organization and, when the table
     * id is non-zero, bound to that account table. A map type with no bill types is kept. One with
     * bill types is kept only when one of them equals the source bill, ignoring case. With no
     * match, the id set passed to the filter is empty.
     */
    private void changeAccountMapFiler(Long accttableid, Long orgid, long booktypeid) {
        List<QFilter> qFilters = new ArrayList<>();
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("ai_accountmaptype", orgid);
        qFilters.add(orgFilter);
        if (accttableid != 0L) {
            QFilter tableFilter = new QFilter("mulaccttable.fbasedataid", "=", accttableid);
            qFilters.add(tableFilter);
        }

        Set<Long> pks = new HashSet<>();
        DynamicObject[] maps =
                BusinessDataServiceHelper.load("ai_accountmaptype", "id,billtypes", qFilters.toArray(new QFilter[0]));
        for (DynamicObject map : maps) {
            DynamicObjectCollection billtypes = map.getDynamicObjectCollection("billtypes");
            if (billtypes.size() != 0) {
                for (DynamicObject billtype : billtypes) {
                    String billtypeid = billtype.getString("fbasedataid_id");
                    sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
                    // The break stops at the first matching bill type, so each map id is added
                    // once.
                    if (sourceBill.equalsIgnoreCase(billtypeid)) {
                        pks.add(map.getLong("id"));
                        break;
                    }
                }
            } else {
                pks.add(map.getLong("id"));
            }
        }
        BasedataEdit acct = (BasedataEdit) this.getControl("accountmap");
        acct.setQFilter(new QFilter("id", "in", pks));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        // OK first checks the factor rows and then builds the setting. A null from getVchTempAccts
        // means it already showed a tip, so the form stays open.
        if (ctlSource.getKey().equalsIgnoreCase(Key_btnOK)) {
            String message = validateVchTempAccts();
            if (null != message && message.trim().length() > 0) {
                this.getView().showErrorNotification(message);
                return;
            }
            VchTplAccts vchTempAccts = this.getVchTempAccts();

            if (vchTempAccts == null) {
                return;
            }

            // 获取前端参数
            String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
            String entitynumber = (String) getView().getFormShowParameter().getCustomParam("sourcebill");
            // 获取缓存凭证模板
            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());
            // 校验分录覆盖情况
            VchReturnData returnData =
                    EntityFieldUtil.validateDiffEntry(vchTempAccts, currentFormId, entitynumber, cacheValue);
            // The built setting is checked against the cached voucher template for this button key
            // and source bill. On success the whole VchReturnData is sent back as JSON and the
            // form closes. Otherwise its message, if any, is shown and the form stays open.
            if (returnData.isStatus()) {
                getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                getView().close();
            } else if (!returnData.isStatus()) {
                if (!StringUtils.isNotEmpty(returnData.getMessage())) {
                    return;
                }
                getView().showTipNotification(returnData.getMessage());
            }
        } else if (ctlSource.getKey().equalsIgnoreCase(Key_btnCancel)) {
            this.getView().close();
        } else if (ctlSource.getKey().equalsIgnoreCase(EXP_DESC)) {
            this.showFormulaForm(EXP, EXP_DESC);
        } else if (ctlSource.getKey().equalsIgnoreCase(ENTITY_EXP)) {
            this.showFormulaForm(ENTITY_EXP, ENTITY_EXP_DESC);
        } else if (ctlSource.getKey().equalsIgnoreCase(EXPCON_DESC)) {
            this.showVchAccout(EXPCON_DESC);
        }
    }

    /**
     * Opens the account-set form modally and passes it the last cached account-set JSON, the
     * account table, the organization, the hand-input flag and the parent's tree and template
     * parameters. Its result comes back under the EXPCON_DESC action id. getFormShowParameter
     * throws when no source bill is set.
     */
    private void showVchAccout(String expconDesc) {

        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId(Key_Accountset);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchAcctJson = getPageCache().get(CacheKey_acctJson);
        // The cached account-set JSON, when non-empty, is passed unchanged; otherwise the form
        // gets an empty string.
        String acctExp = "";
        if (!StringUtils.isEmpty(vchAcctJson)) {
            acctExp = vchAcctJson;
        } else if (!StringUtils.isBlank(vchAcctJson)) {
            VchTplAccts vchTempAccts = SerializationUtils.fromJsonString(vchAcctJson, VchTplAccts.class);
            if (vchTempAccts != null) {
                VchTplAcccounts vchTplAcccounts = vchTempAccts.getVchTplAcccounts();
                acctExp = SerializationUtils.toJsonString(vchTplAcccounts);
            }
        }
        showParameter.setCustomParam("accttableid", getView().getFormShowParameter().getCustomParam("accttableid"));
        showParameter.setCustomParam("orgid", getView().getFormShowParameter().getCustomParam("orgid"));
        showParameter.setCustomParam("vchacctset", acctExp);
        // 设置当前页面缓存到弹框中
        CacheBuildTree.setBuild(showParameter, getPageCache());
        showParameter.setCustomParam("handinput", getPageCache().get("handinput"));
        showParameter.setCustomParam("ai_button_key", getView().getFormShowParameter().getCustomParam("ai_button_key"));
        showParameter.setCustomParam("ai_vchtemplatecachekey",
                getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
        showParameter.getCustomParams().put("treenodes", getView().getFormShowParameter().getCustomParam("treenodes"));
        showParameter.getCustomParams().put("accttablelist",
                getView().getFormShowParameter().getCustomParam("accttablelist"));
        showParameter.getCustomParams().put("handinput", getPageCache().get("handinput"));
        showParameter.getCustomParams().put("isevent", getView().getFormShowParameter().getCustomParam("isevent"));
        CloseCallBack closeCallBack = new CloseCallBack(this, expconDesc);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取表单弹窗参数
     *
     * @return
     */
    private FormShowParameter getFormShowParameter() {
        // A blank source bill stops every child form with a business exception. The new parameter
        // carries the bill under billEntityNumber, entitynumber and sourcebill.
        String sourceBill = (String) getView().getFormShowParameter().getCustomParam("sourcebill");
        if (StringUtils.isBlank(sourceBill)) {
            throw new KDBizException(ResManager.loadKDString("请先选择来源单据！", "VchAcctEdit_0", "fi-ai-formplugin"));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("billEntityNumber", sourceBill);
        showParameter.setCustomParam("entitynumber", sourceBill);
        showParameter.setCustomParam("sourcebill", sourceBill);
        return showParameter;
    }

    /**
     * Wraps the current value of exp and the description in expdesc as a formula VchTplExpression
     * in the default language, then opens ai_formula modally. The close callback uses expdesc as
     * its action id, so closedCallBack knows which pair to update.
     */
    private void showFormulaForm(String exp, String expdesc) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_formula");

        String expression = (String) this.getModel().getValue(exp);
        String descFldValue = (String) this.getModel().getValue(expdesc);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String formulaJson = SerializationUtils.toJsonString(exprObj);
        showParameter.setCustomParam("ai_vchtemplatecachekey",
                EntityFieldUtil.getCacheValueFromFormParameter(getView()));
        showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
        showParameter.getCustomParams().put("formula", formulaJson);
        // 设置当前缓存到弹窗参数中页面树
        CacheBuildTree.setBuild(showParameter, getPageCache());
        this.sourceBill = (String) getView().getFormShowParameter().getCustomParam("sourcebill");

        showParameter.getCustomParams().put("entitynumber", this.sourceBill);
        // The function list is serialized to XML once and kept in the page cache, so later
        // openings on the same page reuse it.
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, expdesc));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Routes by action id, which showFormulaForm and showVchAccout set to the description key they
     * were opened for.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (EXP_DESC.equalsIgnoreCase(actionId)) {
            this.receiveExpressionSet(closedCallBackEvent);
        } else if (ENTITY_EXP_DESC.equalsIgnoreCase(actionId)) {
            this.receiveEntryExpressionSet(closedCallBackEvent);
        } else if (EXPCON_DESC.equalsIgnoreCase(actionId)) {
            this.receiveAcctExpressionSet(closedCallBackEvent);
        }
    }

    /**
     * A null return changes nothing, and a blank one clears only the description. Otherwise the
     * whole returned JSON goes into expval, where getVchTempAccts later reads its dataStr, and the
     * inner account set is cached for the next opening. An empty account set clears the
     * description but still stores the JSON.
     */
    private void receiveAcctExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(str)) {
                getModel().setValue("expcondesc", "");
            } else {
                VchReturnData retData = SerializationUtils.fromJsonString(str, VchReturnData.class);
                VchTplAcccounts vchTplAcccounts = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAcccounts.class);
                this.getPageCache().put(CacheKey_acctJson, retData.getDataStr());
                if (vchTplAcccounts.getItems().size() == 0) {
                    getModel().setValue("expcondesc", "");
                    getModel().setValue("expval", str);
                } else {
                    // Joins the number and name of each item that has a non-empty name, separated
                    // by '/'. Items (1001, Cash) and (1002, Bank) give "1001Cash/1002Bank", and an
                    // item with an empty name adds nothing.
                    StringBuilder sBuilder = new StringBuilder();
                    int i = 0;
                    for (VchTplAccount vchTplAccount : vchTplAcccounts.getItems()) {
                        if (StringUtils.isEmpty(vchTplAccount.getAcctName())) {
                            continue;
                        }
                        if (i > 0) {
                            sBuilder.append('/');
                        }
                        sBuilder.append(vchTplAccount.getAccountNumber()).append(vchTplAccount.getAcctName());
                        i++;
                    }
                    getModel().setValue("expcondesc", sBuilder.toString());
                    getModel().setValue("expval", str);
                }
            }
        }
    }

    /**
     * Stores the returned formula text in expval. A blank return clears both fields, and a null
     * return leaves them as they are.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(str)) {
                getModel().setValue("expval", "");
                getModel().setValue(EXP_DESC, "");
            } else {
                VchReturnData retData = SerializationUtils.fromJsonString(str, VchReturnData.class);
                VchTplExpression filterObj =
                        SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                getModel().setValue("expval", filterObj.getExpression());
                // The shown text comes only from the translated expression; when that is blank
                // after trimming, the description field is cleared.
                String desp = filterObj.getDescription().toString();
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                } else {
                    desp = "";
                }
                getModel().setValue(EXP_DESC, desp);
            }
        }
    }

    /**
     * Works like receiveExpressionSet but on the factor row that is current when the callback
     * arrives. The expression goes to ENTITY_EXP and the translated text to ENTITY_EXP_DESC.
     */
    private void receiveEntryExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            IDataModel model = getModel();
            int index = model.getEntryCurrentRowIndex(Key_FactorEntity);

            String returnStr = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnStr)) {
                model.setValue(ENTITY_EXP, "", index);
                model.setValue(ENTITY_EXP_DESC, "", index);
            } else {
                VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplExpression filterObj =
                        SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                model.setValue(ENTITY_EXP, filterObj.getExpression(), index);
                String desp = filterObj.getDescription().toString();
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                } else {
                    desp = "";
                }
                getModel().setValue(ENTITY_EXP_DESC, desp, index);
            }
        }
    }

    /**
     * Returns the first error text, or null when every row with a factor key has a source field or
     * an expvalentity value. Rows with a blank key, and an empty entry, pass. For example, a row
     * with its key set and both source and expvalentity blank returns the message.
     */
    private String validateVchTempAccts() {
        int rowCount = this.getModel().getEntryRowCount(Key_FactorEntity);
        for (int row = 0; row < rowCount; row++) {
            String factorKey = (String) this.getModel().getValue(Key_FFactorKey, row);
            String factorSource = (String) this.getModel().getValue(Key_FFactorSource, row);
            String entityexpdesc = (String) this.getModel().getValue(ENTITY_EXP_DESC, row);
            if (StringUtils.isNotBlank(factorKey)
                    && (StringUtils.isBlank(factorSource) && StringUtils.isBlank(entityexpdesc))) {
                return ResManager.loadKDString("请检查科目影响因素来源，科目影响因素不为空，而来源字段为空。",
                        "VchAcctEdit_1", "fi-ai-formplugin");
            }
        }
        return null;
    }

    /**
     * Writes a saved setting back into the form. acctTypeChange runs before any value is set
     * because it hides fields and clears their values; if it ran afterwards, it would wipe what is
     * loaded here.
     */
    private void setVchTempAccts(VchTplAccts vchTempAccts) {
        IDataModel model = this.getModel();
        String sourceType = vchTempAccts.getSourcetype();
        // A setting without a source type is treated as conditionexp.
        if (sourceType == null) {
            sourceType = "conditionexp";
        }
        model.setValue("sourcetype", sourceType);
        // Only the string "1" means hand input; "0", null or anything else selects the account
        // picker.
        boolean isHandInput = "1".equals(vchTempAccts.getHandinput());
        this.acctTypeChange(sourceType, isHandInput);
        if ("fix".equalsIgnoreCase(sourceType)) {
            if (isHandInput) {
                model.setValue(ACCOUNTNUMBER, vchTempAccts.getAcctNumber());
            } else {
                model.setValue(ACCOUNT, vchTempAccts.getConstid());
            }
        } else if ("exp".equalsIgnoreCase(sourceType)) {
            model.setValue("expdesc", vchTempAccts.getAcctName());
            model.setValue("expval", vchTempAccts.getExp());

        } else if ("mapping".equalsIgnoreCase(sourceType)
                && vchTempAccts.getMappingid() != 0L) {
            model.setValue("accountmap", vchTempAccts.getMappingid());

            // Collects one FactorInfo per distinct entity id in the map's field entry, keeping the
            // first field name seen for each id. The field mapping column becomes visible when any
            // factor is a mapping target.
            Map<String, FactorInfo> factorList = new HashMap<>();
            String destSetStr = this.getPageCache().get(DEST_SET);
            Set<String> destSet = (Set<String>) SerializationUtils.fromJsonString(destSetStr, HashSet.class);

            DynamicObject acctMapping =
                    BusinessDataServiceHelper.loadSingle(vchTempAccts.getMappingid(), "ai_accountmaptype");
            int row = 0;
            for (DynamicObject mapEntry : acctMapping.getDynamicObjectCollection("fieldmapentry")) {
                String entityID = mapEntry.getString("entityid");
                if (!factorList.containsKey(entityID)) {
                    FactorInfo factorInfo = new FactorInfo();
                    factorInfo.setSrcEntityNumber(entityID);
                    factorInfo.setSrcEntityName(mapEntry.getString("fieldname"));
                    if (destSet.contains(entityID)) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{Key_FieldMapping});
                    }
                    factorList.put(entityID, factorInfo);
                }
            }

            // 如果当前行小于科目影响因素行数，则添加行。
            int rowCount = model.getEntryRowCount(Key_FactorEntity);
            // Rows are only added here, never removed. With 3 factors and 1 existing row, 2 rows
            // are created; rows beyond the factor count keep their old content.
            if (rowCount < factorList.size()) {
                model.batchCreateNewEntryRow(Key_FactorEntity, factorList.size() - rowCount);
            }
            // Saved factor maps are indexed by factor key so that each row can look up its own; a
            // later duplicate key replaces an earlier one.
            Map<String, VchTplAcctFactorMap> factorMap = new HashMap<>(vchTempAccts.getFactorMaps().size());
            for (VchTplAcctFactorMap item : vchTempAccts.getFactorMaps()) {
                factorMap.put(item.getFactor(), item);
            }
            // 设置行中字段实体
            row = 0;
            // Rows are filled in the HashMap's iteration order, not in the order of the map's
            // field entry.
            for (Map.Entry<String, FactorInfo> entry : factorList.entrySet()) {
                String factorKey = entry.getValue().getSrcEntityNumber();
                model.setValue(Key_FFactorKey, entry.getValue().getSrcEntityNumber(), row);
                model.setValue(Key_FFactorName, entry.getValue().getSrcEntityName(), row);
                // 如果缓存中有值，则直接赋值
                if (factorMap.containsKey(factorKey)) {
                    VchTplAcctFactorMap vchmapping = factorMap.get(factorKey);
                    // A saved factor that was a field, or that has a source key, also restores the
                    // source column. Otherwise only the mapping and expression columns are
                    // restored.
                    if (vchmapping.isField() || StringUtils.isNotBlank(vchmapping.getSourceFieldKey())) {
                        model.setValue("ffactorsource", vchmapping.getSourceFieldKey(), row);
                        model.setValue(Key_FieldMapping, vchmapping.getMapping(), row);
                        model.setValue(ENTITY_EXP, vchmapping.getExpvalentity(), row);
                        model.setValue(ENTITY_EXP_DESC, vchmapping.getExpdescentity(), row);
                    } else {
                        model.setValue("fieldmapping", vchmapping.getMapping(), row);
                        model.setValue(ENTITY_EXP, vchmapping.getExpvalentity(), row);
                        model.setValue(ENTITY_EXP_DESC, vchmapping.getExpdescentity(), row);
                    }
                } else if (destSet.contains(entry.getValue().getSrcEntityNumber())) {
                    String fieldMapDataStr = this.getPageCache().get(FieldMapData_MAP);
                    Map<String, Long> fieldMapData =
                            (Map<String, Long>) SerializationUtils.fromJsonString(fieldMapDataStr, HashMap.class);
                    model.setValue(Key_FieldMapping, fieldMapData.get(entry.getValue().getSrcEntityNumber()), row);
                }
                row++;
            }
        } else if ("conditionexp".equalsIgnoreCase(sourceType)) {
            VchTplAcccounts vchTplAcccounts = vchTempAccts.getVchTplAcccounts();
            if (vchTplAcccounts != null) {
                // A condition set is restored by showing its saved name and caching its
                // account-set JSON under vchaccount, so the next click on the description passes
                // it to the account-set form. getFormShowParameter throws here when the source
                // bill is blank.
                this.getModel().setValue(EXPCON_DESC, vchTempAccts.getAcctName());

                FormShowParameter showParameter = getFormShowParameter();
                showParameter.setFormId(Key_Accountset);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                String vchTplAcccountsStr = SerializationUtils.toJsonString(vchTplAcccounts);
                showParameter.setCustomParam("vchacctset", vchTplAcccountsStr);

                this.getPageCache().put(CacheKey_acctJson, vchTplAcccountsStr);
                showParameter.setCustomParam(NON_FIELDS, getPageCache().get(NON_FIELDS));
                showParameter.getCustomParams().put("treenodes",
                        this.getView().getFormShowParameter().getCustomParam("treenodes"));
                showParameter.setCustomParam("accttableid",
                        getView().getFormShowParameter().getCustomParam("accttableid"));
                showParameter.setCustomParam("orgid", getView().getFormShowParameter().getCustomParam("orgid"));
                showParameter.getCustomParams().put("handinput", getPageCache().get("handinput"));
                showParameter.getCustomParams().put("accttablelist",
                        getView().getFormShowParameter().getCustomParam("accttablelist"));
                CloseCallBack closeCallBack = new CloseCallBack(this, EXPCON_DESC);
                showParameter.setCloseCallBack(closeCallBack);
            }
        }
    }

    /**
     * Builds the setting to return from the current form values, branching on sourcetype the same
     * way setVchTempAccts restores it. It returns null after showing a tip when a typed number,
     * its account or the map is missing or invalid; other gaps leave fields unset.
     */
    private VchTplAccts getVchTempAccts() {
        VchTplAccts vchTempAccts = new VchTplAccts();
        String sourcetype = (String) this.getModel().getValue("sourcetype");

        vchTempAccts.setSourcetype(sourcetype);
        boolean isHandInput = Boolean.parseBoolean(getPageCache().get("handinput"));

        if ("fix".equalsIgnoreCase(sourcetype)) {
            if (isHandInput) {
                String accoutNumber = this.getModel().getValue(ACCOUNTNUMBER) + "";
                if (StringUtils.isEmpty(accoutNumber)) {
                    getView().showTipNotification(ResManager.loadKDString("请输入科目编码", "VchAcctEdit_2", "fi-ai-formplugin"));
                    return null;
                }
                // The typed number must match an account visible to the form's organization and be
                // a leaf. The name is stored as the number, a space and the name, for example
                // "1001 Cash".
                QFilter filter = new QFilter("number", "=", accoutNumber);
                Long orgId = (Long) this.getModel().getValue("org_id");
                filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
                DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview", "id,name,number,isleaf", filter.toArray());
                if (dyn == null) {
                    getView().showTipNotification(ResManager.loadKDString("该组织下不存在该科目编码", "VchAcctEdit_3", "fi-ai-formplugin"));
                    return null;
                }
                if (!"true".equals(dyn.getString("isleaf"))) {
                    getView().showTipNotification(ResManager.loadKDString("该科目编码不是叶子科目", "VchAcctEdit_4", "fi-ai-formplugin"));
                    return null;
                }
                vchTempAccts.setHandinput("1");
                vchTempAccts.setAcctName(dyn.getString("number") + " " + dyn.getString("name"));
                vchTempAccts.setSourcetype(sourcetype);
                vchTempAccts.setAcctNumber(dyn.getString("number"));
            } else {
                // Without a picked account, the constant id and name stay unset, but the setting
                // is still returned.
                DynamicObject account = (DynamicObject) this.getModel().getValue(ACCOUNT);
                if (account != null) {
                    vchTempAccts.setConstid(account.getLong("id"));
                    vchTempAccts.setAcctName(account.getString("number") + " " + account.getString("name"));
                }
            }
        } else if ("mapping".equalsIgnoreCase(sourcetype)) {
            DynamicObject accountmap = (DynamicObject) this.getModel().getValue("accountmap");
            if (accountmap == null) {
                getView().showTipNotification(ResManager.loadKDString("该科目影响因素编码不存在", "VchAcctEdit_5", "fi-ai-formplugin"));
                return null;
            }
            vchTempAccts.setMappingid(accountmap.getLong("id"));
            vchTempAccts.setAcctName(accountmap.getString("name"));
            // Each row with a factor key becomes one factor map. A chosen source field wins and
            // marks the map as a field; only without one are the row's expression and description
            // stored. A picked field mapping adds its id either way.
            int rowCount = this.getModel().getEntryRowCount(Key_FactorEntity);
            for (int row = 0; row < rowCount; row++) {
                String factorKey = (String) this.getModel().getValue(Key_FFactorKey, row);
                String factorSource = (String) this.getModel().getValue(Key_FFactorSource, row);
                DynamicObject fieldMapping = (DynamicObject) this.getModel().getValue(Key_FieldMapping, row);
                if (StringUtils.isNotBlank(factorKey)) {
                    VchTplAcctFactorMap factorMap = new VchTplAcctFactorMap();
                    factorMap.setFactor(factorKey);
                    if (StringUtils.isNotBlank(factorSource)) {
                        factorMap.setSourceFieldKey(factorSource);
                        factorMap.setField(true);
                    } else {
                        String entityexpval = (String) this.getModel().getValue(ENTITY_EXP, row);
                        String entityexpdecs = (String) this.getModel().getValue(ENTITY_EXP_DESC, row);
                        factorMap.setExpvalentity(entityexpval);
                        factorMap.setExpdescentity(entityexpdecs);
                    }
                    if (fieldMapping != null) {
                        factorMap.setMapping(fieldMapping.getLong("id"));
                    }
                    vchTempAccts.getFactorMaps().add(factorMap);
                }
            }
        } else if ("exp".equalsIgnoreCase(sourcetype)) {
            vchTempAccts.setExp((String) this.getModel().getValue("expval"));
            vchTempAccts.setAcctName((String) this.getModel().getValue(EXP_DESC));
        } else if ("conditionexp".equalsIgnoreCase(sourcetype)) {
            // The account set comes from expval, which holds the VchReturnData JSON the
            // account-set form returned. If expval is empty, the set from the vchaccounts
            // parameter is reused; with neither, it stays unset.
            vchTempAccts.setAcctName((String) this.getModel().getValue(EXPCON_DESC));
            String name =
                    (String) this.getView().getFormShowParameter().getCustomParam(CacheKey_acctsJson);
            VchTplAccts vchTempAcctsOld = new VchTplAccts();
            if (StringUtils.isNotBlank(name)) {
                vchTempAcctsOld = SerializationUtils.fromJsonString(name, VchTplAccts.class);
            }
            String expval = (String) this.getModel().getValue("expval");
            if (!StringUtils.isEmpty(expval)) {
                VchReturnData returnData = SerializationUtils.fromJsonString(expval, VchReturnData.class);
                if (returnData != null) {
                    vchTempAccts.setVchTplAcccounts(
                            SerializationUtils.fromJsonString(returnData.getDataStr(), VchTplAcccounts.class));
                }
            } else if (StringUtils.isNotBlank(name)) {
                vchTempAccts.setVchTplAcccounts(vchTempAcctsOld.getVchTplAcccounts());
            }
            // Hand input is marked "1" only when it is on; otherwise the value is left as
            // constructed.
            if (isHandInput) {
                vchTempAccts.setHandinput("1");
            }
        }
        return vchTempAccts;
    }

    /**
     * Reads every base-data mapping row with no filter and derives the three lookups that
     * setVchTempAccts, refreshAcctFactorEntry and fillSourceFields use. The mapping column stays
     * hidden until a factor turns out to be a mapping target.
     */
    private void loadMappingData() {

        DynamicObject[] mappings =
                BusinessDataServiceHelper.load("ai_basedatamapping", "mappingplugin,factorvalue,destbasedata.number",
                        null);
        Set<String> destSet = new HashSet<>(mappings.length);
        Map<String, Set<String>> mappingMap = new HashMap<>(mappings.length);
        Map<String, Long> fileMapData = new HashMap<>(mappings.length);
        Set<String> srcSet;
        for (DynamicObject d : mappings) {
            String destBaseData = d.getString("destbasedata.number");
            // The target number goes into destSet before the null check, so a row without a target
            // adds null to the set.
            destSet.add(destBaseData);
            if (destBaseData != null) {
                if (mappingMap.get(destBaseData) != null) {
                    srcSet = mappingMap.get(destBaseData);
                } else {
                    srcSet = new HashSet<>(mappings.length);
                    mappingMap.put(destBaseData, srcSet);
                }
                srcSet.add(d.getString("factorvalue"));
                // When several rows share a target, the id of the last one loaded wins. Rows 5
                // then 9 for target X leave X mapped to 9, while X's source set keeps both factor
                // values.
                fileMapData.put(destBaseData, d.getLong("id"));
            }
        }

        this.getPageCache().put(DEST_SET, SerializationUtils.toJsonString(destSet));
        this.getPageCache().put(MAPPING_MAP, SerializationUtils.toJsonString(mappingMap));
        this.getPageCache().put(FieldMapData_MAP, SerializationUtils.toJsonString(fileMapData));
        this.getView().setVisible(Boolean.FALSE, new String[]{Key_FieldMapping});
    }

    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        ChangeData[] change = e.getChangeSet();
        IDataModel model = this.getModel();
        // Hand input here, as in afterCreateNewData, depends only on the account table being zero
        // or missing.
        if (prop.getName().equals("sourcetype")) {
            String type = change[0].getNewValue().toString();
            Object accttableidObj = getView().getFormShowParameter().getCustomParam("accttableid");
            String accttableidtr = accttableidObj == null ? "0" : accttableidObj.toString();
            boolean flag = Long.parseLong(accttableidtr) == 0L;
            this.acctTypeChange(type, flag);
        } else if (prop.getName().equals("accountmap")) {
            // Picking another account map rebuilds the factor rows.
            this.refreshAcctFactorEntry();
        } else if (ENTITY_EXP.equals(prop.getName())) {
            // A factor row uses either a source field or an entity expression. A non-blank
            // expression clears the row's source, and clearing the expression also clears its
            // paired field.
            if (StringUtils.isNotBlank(change[0].getNewValue())) {
                int index = model.getEntryCurrentRowIndex(Key_FactorEntity);
                model.setValue("ffactorsource", null, index);
            } else {
                int index = model.getEntryCurrentRowIndex(Key_FactorEntity);
                model.setValue(ENTITY_EXP, null, index);
                model.setValue(ENTITY_EXP_DESC, null, index);
            }
        } else if (("ffactorsource".equals(prop.getName()) || Key_FieldMapping.equals(prop.getName()))
                && change[0].getNewValue() != null) {
            // Choosing a source field or a field mapping clears the row's expression pair; a
            // change to null leaves the pair as it is.
            int index = model.getEntryCurrentRowIndex(Key_FactorEntity);
            model.setValue(ENTITY_EXP, null, index);
            model.setValue(ENTITY_EXP_DESC, null, index);
        }
    }

    /**
     * Shows the fields of the chosen source type, hides the rest and clears their values. It also
     * drops the cached account-set JSON, so a later account-set form starts empty. flag is the
     * hand-input flag, and an unknown type changes nothing.
     */
    private void acctTypeChange(String type, boolean flag) {
        // 每种类型下字段的可见性
        switch (type) {
            case "fix":
                this.getView().setVisible(!flag, new String[]{ACCOUNT});
                this.getView().setVisible(flag, new String[]{ACCOUNTNUMBER});
                this.getView().setVisible(Boolean.FALSE,
                        new String[]{"accountmap", "advconap_factor", "expdesc", "expcondesc"});
                this.getModel().setValue("accountmap", null);
                this.getModel().setValue("expdesc", null);
                this.getModel().setValue("expcondesc", null);
                this.getPageCache().remove(CacheKey_acctJson);
                break;
            case "mapping":
                // In hand-input mode the map picker stays hidden. At most two enabled map ids
                // within the picker's current filter are fetched, which is enough to tell one
                // match from several; when there is exactly one, it is selected at once.
                this.getView().setVisible(!flag, new String[]{"accountmap"});
                this.getModel().getValue("org");
                BasedataEdit edit = (BasedataEdit) this.getControl("accountmap");
                QFilter filter = edit.getQFilter();
                QFilter enableFilter = new QFilter("enable", "=", "1");

                List<Object> ids =
                        QueryServiceHelper.queryPrimaryKeys("ai_accountmaptype", new QFilter[]{filter, enableFilter},
                                null, 2);
                if (ids.size() == 1) {
                    this.getModel().setValue("accountmap", ids.get(0));
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap_factor"});
                this.getView().setVisible(Boolean.FALSE, new String[]{ACCOUNT, "expdesc", "expcondesc", ACCOUNTNUMBER});
                this.getModel().setValue(ACCOUNT, null);
                this.getModel().setValue(ACCOUNTNUMBER, null);
                this.getModel().setValue("expdesc", null);
                this.getModel().setValue("expcondesc", null);
                this.getPageCache().remove(CacheKey_acctJson);
                break;
            case "exp":
                this.getView().setVisible(Boolean.FALSE,
                        new String[]{ACCOUNT, "accountmap", "advconap_factor", "expcondesc", ACCOUNTNUMBER});
                this.getView().setVisible(Boolean.TRUE, new String[]{"expdesc"});
                this.getModel().setValue(ACCOUNT, null);
                this.getModel().setValue(ACCOUNTNUMBER, null);
                this.getModel().setValue("expdesc", null);
                this.getModel().setValue("accountmap", null);
                this.getModel().setValue("expval", null);
                this.getModel().setValue("expcondesc", null);
                this.getPageCache().remove(CacheKey_acctJson);
                break;
            case "conditionexp":
                this.getView().setVisible(Boolean.FALSE,
                        new String[]{ACCOUNT, "accountmap", "advconap_factor", "expdesc", ACCOUNTNUMBER});
                this.getView().setVisible(Boolean.TRUE, new String[]{"expcondesc"});
                this.getModel().setValue(ACCOUNT, null);
                this.getModel().setValue("expdesc", null);
                this.getModel().setValue("accountmap", null);
                this.getModel().setValue("expcondesc", null);
                this.getPageCache().remove(CacheKey_acctJson);
                break;
            default:
                break;
        }
    }

    private void changeAccountFiler(Long accttableid, Long orgid) {
        // Restricts the account picker to leaf accounts of the given account table.
        QFilter qFilter = new QFilter("accounttable", "=", accttableid);
        qFilter = qFilter.and(new QFilter("isleaf", "=", Boolean.TRUE));
        BasedataEdit acct = (BasedataEdit) this.getControl(ACCOUNT);
        acct.setQFilter(qFilter);
    }

    /**
     * Brings the factor rows in line with the selected map. Rows whose key the map lacks are
     * deleted, and one row is appended for each factor not yet present. The source combo is
     * rebuilt only when something changed.
     */
    private void refreshAcctFactorEntry() {
        // 获取科目影响因素
        Map<String, String> entities = this.getAcctFactorFromAcctMapping();
        Set<String> entityKeys = entities.keySet();
        IDataModel model = this.getModel();
        boolean needRefresh = false;

        // remove non exists element;
        int count = model.getEntryRowCount(Key_FactorEntity);
        List<Integer> toDeletetRows = new ArrayList<>();
        // The mapping column is hidden here and shown again only if an appended factor is a
        // mapping target.
        this.getView().setVisible(Boolean.FALSE, new String[]{Key_FieldMapping});
        for (int i = 0; i < count; i++) {
            DynamicObject factor = model.getEntryRowEntity(Key_FactorEntity, i);
            String factorKey = factor.getString(Key_FFactorKey);
            if (!entityKeys.contains(factorKey)) {
                toDeletetRows.add(i);
            }
        }
        if (toDeletetRows.size() > 0) {
            // The collected row indices are copied into an array for a single deleteEntryRows
            // call.
            int[] deleteIdx = new int[toDeletetRows.size()];
            int i = 0;
            for (int rowIndex : toDeletetRows) {
                deleteIdx[i++] = rowIndex;
            }
            model.deleteEntryRows(Key_FactorEntity, deleteIdx);
            needRefresh = true;
        }
        // append non exists element;
        Set<String> factorEntities = this.getFactorEntryEntityIds();
        // entityKeys is the key view of entities, so removing the keys already present also
        // removes them from entities, and the loop below appends only the missing factors. With
        // map factors A and B and an existing row A, only B is appended.
        entityKeys.removeAll(factorEntities);

        //  获取目标字段的集合
        String destSetStr = this.getPageCache().get(DEST_SET);
        Set<String> destSet = (Set<String>) SerializationUtils.fromJsonString(destSetStr, HashSet.class);

        for (Map.Entry<String, String> ety : entities.entrySet()) {
            int factorRow = this.getModel().createNewEntryRow(Key_FactorEntity);
            this.getModel().setValue(Key_FFactorKey, ety.getKey(), factorRow);
            this.getModel().setValue(Key_FFactorName, ety.getValue(), factorRow);
            // A target factor gets the mapping row id from FieldMapData as its default.
            if (destSet.contains(ety.getKey())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{Key_FieldMapping});
                String fieldMapDataStr = this.getPageCache().get(FieldMapData_MAP);
                Map<String, Long> fieldMapData =
                        (Map<String, Long>) SerializationUtils.fromJsonString(fieldMapDataStr, HashMap.class);
                this.getModel().setValue(Key_FieldMapping, fieldMapData.get(ety.getKey()), factorRow);
            }
            needRefresh = true;
        }
        if (needRefresh) {
            this.fillSourceFields();
        }
    }

    /**
     * Returns entity id to field name for each row of the selected map's field entry, and records
     * each id's datatype in sourceTypeMap along the way. The result is empty when no map is
     * selected or the map has no entry. A repeated id keeps the last name.
     */
    private Map<String, String> getAcctFactorFromAcctMapping() {
        Map<String, String> factorMap = new HashMap<>();
        if ((DynamicObject) this.getModel().getValue("accountmap") != null) {
            DynamicObject acctMapping = (DynamicObject) this.getModel().getValue("accountmap");
            DynamicObjectCollection fieldMapEntry = acctMapping.getDynamicObjectCollection("fieldmapentry");
            if (fieldMapEntry != null) {
                for (DynamicObject mapEntry : fieldMapEntry) {
                    factorMap.put(mapEntry.getString("entityid"), mapEntry.getString("fieldname"));
                    sourceTypeMap.put(mapEntry.getString("entityid"), mapEntry.getString("datatype"));
                }
            }
        }
        return factorMap;
    }

    /**
     * Collects the distinct non-empty factor keys of the entry rows; an empty entry gives an empty
     * set.
     */
    private Set<String> getFactorEntryEntityIds() {
        int rowCount = this.getModel().getEntryRowCount(Key_FactorEntity);
        Set<String> entityIds = new HashSet<>(rowCount);
        for (int row = 0; row < rowCount; ++row) {
            String factorKey = (String) this.getModel().getValue(Key_FFactorKey, row);
            if (StringUtils.isNotEmpty(factorKey)) {
                entityIds.add(factorKey);
            }
        }
        return entityIds;
    }

    /**
     * Fills the source combo of the factor rows with fields of the source entity that match the
     * factor entities. It also offers the source entities mapped to any factor that is a mapping
     * target.
     */
    private void fillSourceFields() {
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
        if (StringUtils.isBlank(sourceBill)) {
            return;
        }
        Set<String> entityIds = this.getFactorEntryEntityIds();
        Set<String> temp = new HashSet<>();
        Map<String, Set<String>> mappingMap =
                (Map<String, Set<String>>) SerializationUtils.fromJsonString(this.getPageCache().get(MAPPING_MAP),
                        HashMap.class);
        // A factor X that is a mapping target with factor values P and Q adds P and Q, so fields
        // of those types can also be chosen.
        for (String e : entityIds) {
            Object ids = mappingMap.get(e);
            if (ids != null) {
                temp.addAll(mappingMap.get(e));
            }
        }
        entityIds.addAll(temp);

        // 辅助资料单独出
        Set<String> assEntityIDs = new HashSet<>();
        // sourceTypeMap is filled on demand when it is empty, from whatever map is currently
        // selected.
        if (sourceTypeMap.size() == 0) {
            getAcctFactorFromAcctMapping();
        }
        // Entity ids whose datatype is "1" are replaced by the single entity
        // bos_assistantdata_detail.
        for (String e : entityIds) {
            String sourceType = sourceTypeMap.get(e);
            if (StringUtils.isNotEmpty(sourceType) && "1".equals(sourceType)) {
                assEntityIDs.add(e);
            }
        }
        if (assEntityIDs.size() > 0) {
            entityIds.removeAll(assEntityIDs);
            entityIds.add("bos_assistantdata_detail");
        }
        // Event sources pass a numeric id and bill sources an entity number, as in afterBindData.
        boolean isevent = Boolean.parseBoolean(getView().getFormShowParameter().getCustomParam("isevent") + "");
        MainEntityType srcMainEntityType = null;
        if (isevent) {
            srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
        } else {
            srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        }
        List<ComboItem> items = DapUtil.buildPropComboItems(entityIds, srcMainEntityType, true, true, true);
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("ffactorsource");
        fieldEditor.setComboItems(items);
        // 影响因素有两个则选中第二个
        final int setDefValSize = 2;
        if (items.size() == setDefValSize) {
            fieldEditor.selectedStore(items.get(setDefValSize - 1));
            this.getModel().setValue("ffactorsource", items.get(setDefValSize - 1).getValue());
        }
    }
}
