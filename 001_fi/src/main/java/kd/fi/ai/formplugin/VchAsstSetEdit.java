/*
 * Edits the asst value settings for one voucher template line, one row per setting in the
 * vchasstentry grid. Each row holds an asst id, number and name, plus a filter expression stored
 * as JSON beside its readable text. When the form opens, it reads the serialized VchTplAgrss that
 * the parent passed under asstJson plus the index param, and fills the rows. OK rebuilds that
 * object from the rows, validates it through EntityFieldUtil and returns the result to the parent.
 * Clicking the asst cell opens a base data list, and clicking the filter text opens ai_condition;
 * closedCallBack uses the action id to route each answer into the grid's current row.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.CreateFormList;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * 核算维度取值的界面插件
 *
 */
public class VchAsstSetEdit extends AbstractFormPlugin {
    public final static String FormId_VchAsstSet = "ai_asstset";
    /**
     * The parent passes the settings JSON under this prefix followed by the index param, so index
     * 3 is read from the custom param asstJson3.
     */
    public final static String CacheKey_VchAsstJson = "asstJson";

    /**
     * The grid's entry key; each of its rows is one asst setting, and the field keys below address
     * cells in those rows.
     */
    private static String Key_VchAsstEntry = "vchasstentry";

    private static String Key_Asst = "asst";

    private static String Key_AsstId = "asstid";

    private static String Key_AsstNumber = "asstnumber";

    private static String Key_FFilterDescription = "ffilterdescription";
    /**
     * This hidden cell holds the filter VchTplExpression as JSON, while Key_FFilterDescription
     * holds the clickable text shown for it.
     */
    private static String Key_FFilter = "ffilter";

    private static String Key_btnOK = "btnok";

    private static String Key_btnCancel = "btncancel";

    private static final String NON_FIELDS = "nonFields";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[] { Key_btnOK, Key_btnCancel });
        this.addClickListeners(new String[] { Key_FFilterDescription });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { Key_Asst });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Copies the tree-building params from the show parameter into the page cache, so
        // showConditionForm can later hand them on through CacheBuildTree.setBuildByType.
        CacheBuildTree.setPageCacheByType(getView().getFormShowParameter(), getPageCache());

        // Custom params are turned into text with + "", so a missing param is cached as the text
        // "null" rather than left absent.
        getPageCache().put("booktype",getView().getFormShowParameter().getCustomParam("booktype")+ "");
        getPageCache().put("orgid", getView().getFormShowParameter().getCustomParam("orgid") + "");

        String index = getView().getFormShowParameter().getCustomParam("index") + "";
        String str = (String) this.getView().getFormShowParameter().getCustomParam(CacheKey_VchAsstJson+ index);
        // With no JSON for this index the grid keeps its default rows.
        if (!StringUtils.isEmpty(str)) {
            VchTplAgrss vchTplAgrss = SerializationUtils.fromJsonString(str, VchTplAgrss.class);;
            setVchGroupSet(vchTplAgrss);


        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control)evt.getSource();
        // Control keys are compared ignoring case.
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            // Rows without an asst id are already dropped by getVchGroupSet, so only filled rows
            // reach validation.
            VchTplAgrss vchTplAgrss = this.getVchGroupSet();

            //校验取值条件，通过后回传给父界面
            String  currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
            String cacheValue= EntityFieldUtil.getCacheValueFromFormParameter(getView());
            // Validation gets the rebuilt settings together with the button key and bill entity
            // number from this form's params and the template cache key read by EntityFieldUtil.
            VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTplAgrss,currentFormId,entitynumber,cacheValue);
            // On success the whole VchReturnData goes back as JSON and the form closes; on failure
            // the form stays open, and a tip appears only when a message is set.
            if (returnData.isStatus()){
                getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                this.getView().close();
            }else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())){
                getView().showTipNotification(returnData.getMessage());
            }

        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        } else if (Key_FFilterDescription.equalsIgnoreCase(ctlSource.getKey()))
        {
            this.showConditionForm();
        } else if (Key_Asst.equalsIgnoreCase(ctlSource.getKey()))
        {
            this.showBaseDataList();
        }
    }

    /**
     * Loads the bd_asstacttype record named by the assttype param and picks the list from its
     * valuetype. For "1" it uses the entity in valuesource; for "2" it uses
     * bos_assistantdata_detail, filtered on group equal to the record's assistanttype id and
     * captioned with that type's name. Any other value opens nothing.
     */
    private void showBaseDataList(){
        String assttypeid =
                this.getView().getFormShowParameter().getCustomParams().get("assttype") + "";
        DynamicObject assttype =
                BusinessDataServiceHelper.loadSingle(assttypeid, "bd_asstacttype");
        String valueType = assttype.getString("valuetype");
        FormShowParameter showParameter = null;
        if ("1".equals(valueType)) {
            String srcEntityNumber = assttype.getString("valuesource.number");
            // Cached before the blank check so closedCallBack can look up number and name in this
            // entity; the valuetype "2" path leaves the earlier cached value in place.
            getPageCache().put("srcEntityNumber",srcEntityNumber);
            if (StringUtils.isBlank(srcEntityNumber)) {
                return;
            }
            showParameter = CreateFormList.createShowListForm(srcEntityNumber, getPageCache());
        } else if ("2".equals(valueType)) {
            showParameter = CreateFormList.createShowListForm("bos_assistantdata_detail", getPageCache());
            // The cast relies on createShowListForm returning a ListShowParameter for this entity.
            ListShowParameter listShowParameter = (ListShowParameter)showParameter;
            ListFilterParameter filterParam = new ListFilterParameter();
            filterParam.setFilter(new QFilter("group", "=", assttype.getLong("assistanttype.id")));
            listShowParameter.setListFilterParameter(filterParam);
            listShowParameter.setCaption(assttype.getString("assistanttype.name"));
        }else {
            return;
        }
        // The action id Key_Asst sends the chosen row back to the asst branch of closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, Key_Asst);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if (Key_FFilterDescription.equalsIgnoreCase(actionId)) {
            // The condition form answers with VchReturnData JSON whose dataStr is the filter
            // expression; null return data changes nothing.
            if (closedCallBackEvent.getReturnData() != null){
                String returnStr = (String)closedCallBackEvent.getReturnData();
                VchReturnData retData = SerializationUtils.fromJsonString(returnStr,VchReturnData.class);
                this.receiveFilter(retData.getDataStr());
            }
        }

        else if (Key_Asst.equalsIgnoreCase(actionId)) {
            if (closedCallBackEvent.getReturnData() != null){
                ListSelectedRowCollection rows =
                        (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                // Only the first selected row is used, and it fills the grid row that is current
                // at return time.
                if (rows == null || rows.size() == 0) {
                    return;
                }
                int subindex = getModel().getEntryCurrentRowIndex(Key_VchAsstEntry);
                getModel().setValue(Key_AsstId, rows.get(0).getPrimaryKeyValue().toString(),subindex);
                getModel().setValue(Key_AsstNumber, rows.get(0).getNumber(),subindex);
                getModel().setValue(Key_Asst, rows.get(0).getName(),subindex);

                // When the list row carries no number, the record is reloaded from the entity
                // cached in showBaseDataList to fill number and name; if no entity is cached the
                // number stays blank.
                if(StringUtils.isEmpty(rows.get(0).getNumber())){
                    String srcEntityNumber = getPageCache().get("srcEntityNumber");

                    if(StringUtils.isNotEmpty(srcEntityNumber)) {
                        DynamicObject one =
                                BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue().toString(),
                                        srcEntityNumber);
                        if(one !=null){
                            getModel().setValue(Key_AsstNumber, one.getString("number"),subindex);
                            getModel().setValue(Key_Asst, one.getString("name"),subindex);
                        }

                    }
                }
            }
        }

    }

    /**
     * Grows the grid to at least the item count, then writes item i into row i; surplus rows keep
     * their values. For example, 2 default rows and 5 items add 3 rows.
     */
    private void setVchGroupSet(VchTplAgrss vchTplAgrss) {
        int rowCount = getModel().getEntryRowCount(Key_VchAsstEntry);
        if (rowCount < vchTplAgrss.getItems().size()) {
            getModel().batchCreateNewEntryRow(Key_VchAsstEntry, vchTplAgrss.getItems().size() - rowCount);
        }

        for (int i = 0; i < vchTplAgrss.getItems().size(); i++) {
            VchTplAgrs vchTplAgrs = vchTplAgrss.getItems().get(i);
            VchTplExpression filterObj = vchTplAgrs.getFilterSet();

            getModel().setValue(Key_Asst, vchTplAgrs.getAsstName(),i);
            getModel().setValue(Key_AsstId, vchTplAgrs.getAsstid(),i);
            getModel().setValue(Key_AsstNumber, vchTplAgrs.getAsstNumber(),i);
            getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj),i);
            // The visible text is the expression's description, or its translated expression when
            // the description is blank; receiveFilter uses the same rule.
            String dsp = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
                dsp = filterObj.getExprTran();
            }
            getModel().setValue(Key_FFilterDescription, dsp,i);
        }
    }

    /**
     * 将分录的值回填到对象中
     */
    private VchTplAgrss getVchGroupSet() {
        VchTplAgrss vchTplAgrss = new VchTplAgrss();
        int rowCount = getModel().getEntryRowCount(Key_VchAsstEntry);
        // A row yields an item only when its asst id is non-empty, and its filter is parsed only
        // when the JSON is not blank. Name and number use + "", so empty cells become the text
        // "null".
        for (int row = 0; row < rowCount; row++) {
            VchTplAgrs vchTplAgrs = new VchTplAgrs();
            String filter = (String)getModel().getValue(Key_FFilter, row);
            if (!StringUtils.isBlank(filter)) {
                VchTplExpression filterObj = SerializationUtils.fromJsonString(filter, VchTplExpression.class);
                vchTplAgrs.setFilterSet(filterObj);
            }
            String asstidStr = Objects.toString(getModel().getValue(Key_AsstId, row), "");
            if (!StringUtils.isEmpty(asstidStr)) {
                vchTplAgrs.setAsstid(asstidStr);
                String asstName = getModel().getValue(Key_Asst, row) + "";
                String asstNumber = getModel().getValue(Key_AsstNumber, row) + "";
                vchTplAgrs.setAsstName(asstName);
                vchTplAgrs.setAsstNumber(asstNumber);
                vchTplAgrss.getItems().add(vchTplAgrs);
            }
        }
        return vchTplAgrss;
    }

    /**
     * Opens ai_condition modally for the current row. It passes that row's filter JSON as formula,
     * along with the bill entity, tree nodes, button key, template cache key and isevent params
     * copied from this form's own params.
     */
    private void showConditionForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_condition");
        int row = getModel().getEntryCurrentRowIndex(Key_VchAsstEntry);
        String conditionJson = (String)getModel().getValue(Key_FFilter, row);
        showParameter.getCustomParams().put("formula", conditionJson);

        showParameter.getCustomParams().put("entitynumber",
                this.getView().getFormShowParameter().getCustomParam("billEntityNumber"));
        showParameter.getCustomParams().put("treenodes", this.getView().getFormShowParameter().getCustomParam("treenodes"));

        showParameter.setCustomParam("ai_button_key",
                this.getView().getFormShowParameter().getCustomParam("ai_button_key"));
        showParameter.setCustomParam("ai_vchtemplatecachekey", getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
        showParameter.getCustomParams().put("isevent",
                this.getView().getFormShowParameter().getCustomParam("isevent"));

        // The function types XML is built from DapFunctionTypes on the first opening and read back
        // from the page cache after that.
        String funcsXML = getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            getPageCache().put("functiontypes", funcsXML);
        }

        showParameter.getCustomParams().put("functiontypes", funcsXML);

        // Carries the tree data cached in afterCreateNewData over to the new form's params.
        CacheBuildTree.setBuildByType(showParameter, getPageCache());
        showParameter.setCloseCallBack(new CloseCallBack(this, Key_FFilterDescription));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void receiveFilter(String filterJson) {
        // The answer applies to whatever row is current when the condition form closes.
        int row = getModel().getEntryCurrentRowIndex(Key_VchAsstEntry);
        // A blank filter clears both cells; otherwise the JSON is stored unchanged and only the
        // description is derived from it.
        if (StringUtils.isBlank(filterJson)) {
            getModel().setValue(Key_FFilter, "",row);
            getModel().setValue(Key_FFilterDescription, "",row);
        } else {
            VchTplExpression filterObj = SerializationUtils.fromJsonString(filterJson, VchTplExpression.class);

            getModel().setValue(Key_FFilter, filterJson,row);
            String dsp = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
                dsp = filterObj.getExprTran();
            }
            getModel().setValue(Key_FFilterDescription, dsp,row);
        }
    }

}
