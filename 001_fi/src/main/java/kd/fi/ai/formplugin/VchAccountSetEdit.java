/*
 * Edits a list of accounts for a voucher template, each row holding an account and an optional
 * filter expression, and returns the result to the caller. In hand-input mode accounts are typed
 * as numbers and checked against the organization's leaf accounts. Otherwise they are picked from
 * a base-data field restricted the same way. On creation the rows are filled from the "vchacctset"
 * JSON parameter. The filter text of each row is edited in a modal "ai_condition" form whose
 * result comes back through closedCallBack into receiveFilter. OK builds the account set,
 * validates it and returns it as JSON.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAcccounts;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * description: 科目集编辑
 *
 *
 */
public class VchAccountSetEdit extends AbstractFormPlugin {
	public static final String FormId_VchDcSet = "ai_accountset";
	
	/**
	 * Holds the same text as the "vchacctset" parameter key read in afterCreateNewData.
	 */
	public static final String CacheKey_VchAcctJson = "vchacctset";

	private static String Key_VchGrpEntry = "vchgrpentry";
	private static String Key_Accout = "account";
	private static String Key_AccoutNumber = "accountnumber";
	private static String Key_FFilterDescription = "ffilterdescription";
	private static String Key_FFilter = "ffilter";
	private static String Key_btnOK = "btnok";
	private static String Key_btnCancel = "btncancel";

	private static final String NON_FIELDS = "nonFields";

	@Override
	public void initialize() {
		super.initialize();

		// The filter description field is registered as clickable so that clicking it opens the
		// condition editor.
		addClickListeners(Key_btnOK,Key_btnCancel,Key_FFilterDescription);
	}



	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		CacheBuildTree.setPageCacheByType(this.getView().getFormShowParameter(),this.getPageCache());
		// Both ids are parsed from whatever the parameters' string form is. "handinput" must be
		// the text "true" to enable hand input.
		Long accttableid = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("accttableid").toString());
		Long orgid = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("orgid").toString());
        boolean isHandInput = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("handinput"));
        // The base-data filter is needed only when accounts are picked rather than typed.
        if(!isHandInput){
			setAccountFilter(accttableid,orgid);
        }
		// Exactly one of the two account fields is shown, matching the input mode.
		this.getView().setVisible(isHandInput, Key_AccoutNumber);
		this.getView().setVisible(!isHandInput, Key_Accout);


		String str = (String) this.getView().getFormShowParameter().getCustomParam("vchacctset");
		if(!StringUtils.isEmpty(str)){
			VchTplAcccounts vchTplAcccounts = SerializationUtils.fromJsonString(str, VchTplAcccounts.class);
			setVchGroupSet(vchTplAcccounts,isHandInput);
		}
	}

	private void setAccountFilter(Long accttableid, Long orgid) {

		QFilter qFilter = new QFilter("accounttable", "=", accttableid);

		// Only leaf accounts of the given account table are offered, within what the org's
		// base-data filter allows for "bd_accountview".
		qFilter = qFilter.and(new QFilter("isleaf", "=", true));

		qFilter = qFilter.and( BaseDataServiceHelper.getBaseDataFilter("bd_accountview" , orgid ) );

		BasedataEdit acct = (BasedataEdit)this.getControl(Key_Accout);
		acct.setQFilter(qFilter);
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control ctlSource = (Control) evt.getSource();

		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			VchTplAcccounts vchTplAcccounts = getVchGroupSet();
			if(vchTplAcccounts != null) {
				String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
				String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
				String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
				// Validation is delegated together with the caller's button key, entity number and
				// cached value. A failed result without a message leaves the form open with no
				// notice.
				VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTplAcccounts,currentFormId,entitynumber,cacheValue);
				if(returnData.isStatus()){
					this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
					this.getView().close();
				}else if(!returnData.isStatus()&& StringUtils.isNotEmpty(returnData.getMessage())){
					this.getView().showTipNotification(returnData.getMessage());
				}
			}
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		} else if (Key_FFilterDescription.equalsIgnoreCase(ctlSource.getKey())) {
			showConditionForm();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the condition form opened by showConditionForm uses this action id. A null return,
		// such as cancelling, leaves the row unchanged.
		if (Key_FFilterDescription.equalsIgnoreCase(actionId) && closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
			receiveFilter(retData.getDataStr());
		}
	}

	private void setVchGroupSet(VchTplAcccounts vchTplAcccounts, boolean isHandInput) {

		int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
		// Rows are only ever added, never removed, so the entry has at least as many rows as the
		// items.
		if (rowCount < vchTplAcccounts.getItems().size()){
			this.getModel().batchCreateNewEntryRow(Key_VchGrpEntry,vchTplAcccounts.getItems().size() - rowCount);
		}

		for (int i =0; i< vchTplAcccounts.getItems().size(); i++)
		{
			VchTplAccount vchTplAccount = vchTplAcccounts.getItems().get(i);


			VchTplExpression filterObj = vchTplAccount.getFilterSet();

			if(isHandInput){
				this.getModel().setValue(Key_AccoutNumber, vchTplAccount.getAccountNumber(), i);
			}else{
				this.getModel().setValue(Key_Accout,vchTplAccount.getAccountid(), i);
			}
			// The filter is stored as JSON in a hidden field and reread by getVchGroupSet and
			// showConditionForm.
			this.getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj), i);

			// The filter's description is shown when it is not blank; otherwise its translated
			// expression is shown.
			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp))
				dsp = filterObj.getExprTran();
			this.getModel().setValue(Key_FFilterDescription, dsp, i);

		}
	}

	private VchTplAcccounts getVchGroupSet()  {

		VchTplAcccounts vchTplAccounts = new VchTplAcccounts();
        boolean isHandInput = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("handinput"));
		int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
		// Rows are read in order. The first invalid row shows a notice and makes the method return
		// null, so nothing is returned to the parent.
		for (int row = 0; row < rowCount; row++) {
			VchTplAccount vchTplAccount = new VchTplAccount();

			String filter = (String)this.getModel().getValue(Key_FFilter, row);
			if(!StringUtils.isBlank(filter)){
				VchTplExpression filterObj = SerializationUtils.fromJsonString(filter, VchTplExpression.class);
				vchTplAccount.setFilterSet(filterObj);
			}

			if(isHandInput){
				// Appending "" turns the cell value into a string before the emptiness check.
				String accountNumber = this.getModel().getValue(Key_AccoutNumber, row)+"";
				if(StringUtils.isEmpty(accountNumber)){
					// Row numbers in the message are one-based, e.g. index 0 reads as row 1.
					this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行请输入科目编码","VchAccountSetEdit_0","fi-ai-formplugin",new Object[0]),row+1+""));
					return null;
				}
				QFilter numberFilter = new QFilter("number","=",accountNumber);
				Long orgId = Long.parseLong("" + this.getView().getFormShowParameter().getCustomParam("orgid"));
				numberFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview" , orgId ));
				numberFilter.and(new QFilter("enable","=",1));

				// The typed number is looked up among enabled accounts visible to the org. Its
				// full name becomes the row's account name.
				DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview", "id,name,number,isleaf,fullname", numberFilter.toArray());

				if(dyn==null){
					this.getView().showTipNotification(ResManager.loadKDString("该组织下不存在该科目编码","VchAccountSetEdit_1","fi-ai-formplugin",new Object[0]));
					return null;
				}

				// The "isleaf" value is compared as the text "true".
				if(!"true".equals(dyn.getString("isleaf"))){
					this.getView().showTipNotification(ResManager.loadKDString("该科目编码不是叶子科目","VchAccountSetEdit_2","fi-ai-formplugin",new Object[0]));
					return null;
				}

				vchTplAccount.setAccountNumber(accountNumber);
				vchTplAccount.setAcctName(dyn.getString("fullname"));
			}else if(this.getModel().getValue(Key_Accout,row) != null){
				Long accountid = ((DynamicObject)this.getModel().getValue(Key_Accout, row)).getLong("id");
				vchTplAccount.setAccountid(accountid);
				String accountName  = ((DynamicObject)this.getModel().getValue(Key_Accout, row)).getString("fullname");
				vchTplAccount.setAcctName(accountName);
				String accountNumber = ((DynamicObject)this.getModel().getValue(Key_Accout, row)).getString("number");
				vchTplAccount.setAccountNumber(accountNumber);
			}

            // Every row that passes the checks adds one item, in entry order.
            vchTplAccounts.getItems().add(vchTplAccount);
		}

		return vchTplAccounts;
	}

	private void showConditionForm() {

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_condition");

		// The condition form edits the filter of whichever entry row is current when the
		// description is clicked.
		int row = this.getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
		String conditionJson = (String)this.getModel().getValue(Key_FFilter,row);
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("isevent", this.getView().getFormShowParameter().getCustomParam("isevent"));
		showParameter.getCustomParams().put("entitynumber", this.getView().getFormShowParameter().getCustomParam("billEntityNumber"));
		showParameter.getCustomParams().put("treenodes", this.getView().getFormShowParameter().getCustomParam("treenodes"));
		showParameter.setCustomParam("ai_button_key",this.getView().getFormShowParameter().getCustomParam("ai_button_key"));
		showParameter.setCustomParam("ai_vchtemplatecachekey", this.getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
		// The function-type XML is built once per page and reused from the page cache on later
		// openings.
		String funcsXML = this.getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get();
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
        	this.getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);

		CacheBuildTree.setBuildByType(showParameter,this.getPageCache());

		// This action id routes the modal's return value to receiveFilter through closedCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, Key_FFilterDescription));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	private void receiveFilter(String filterJson) {

		// The result goes to the entry row that is current when the modal closes.
		int row = this.getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);

		// A blank result clears both the stored filter and its description.
		if(StringUtils.isBlank(filterJson)){
			this.getModel().setValue(Key_FFilter, "", row);
			this.getModel().setValue(Key_FFilterDescription, "", row);
		}
		else{

			VchTplExpression filterObj = SerializationUtils.fromJsonString(filterJson, VchTplExpression.class);
			this.getModel().setValue(Key_FFilter, filterJson, row);

			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp))
				dsp= filterObj.getExprTran();
			this.getModel().setValue(Key_FFilterDescription, dsp, row);
		}

	}


}
