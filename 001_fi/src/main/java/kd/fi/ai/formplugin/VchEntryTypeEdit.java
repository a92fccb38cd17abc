/*
 * Plugin for the voucher entry type base-data form, whose grid rows carry an account table, an
 * account and an account filter. Clicking a row's filter description opens `ai_vchacctfilter`
 * modally with that row's description and XML. The close callback writes the returned `desc` and
 * `xml` into the grid's focused row. Before the account F7 list opens, the choice is limited to
 * the row's account table and to accounts visible to the header's accounting org. It is cancelled
 * with a tip if either is missing. On a new record, an `acctorg` custom parameter, such as the one
 * `VchEntryTypeList.beforeShowBill` sets, prefills the header org.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 凭证录入类型编辑
 */
public class VchEntryTypeEdit extends AbstractBasePlugIn implements BeforeF7SelectListener    {
	
	/**
	 * Account table and account are read per entry row; acctorg is read from the header without a
	 * row index.
	 */
	private final static String AcctTableKey = "faccttableid";
	private final static String AcctorgKey = "acctorg";
	private final static String AcctKey = "facctid";
	private final static String Key_Entry="entryentity";
	private final static String Key_AcctFilterDesc="facctfilterdesc";
	private final static String Key_AcctFilterXml="facctfilterxml";
	@Override
	public void initialize() {
		super.initialize();
		// The literal equals Key_AcctFilterDesc, which click compares against.
		this.addClickListeners(new String[]{"facctfilterdesc"});
		
		BasedataEdit acctCtl=(BasedataEdit)this.getControl(AcctKey);
		// Only the account field gets this listener, yet beforeF7Select still checks the source
		// key.
		acctCtl.addBeforeF7SelectListener(this);
	}
	
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control)evt.getSource();
		if(c.getKey().equals(Key_AcctFilterDesc)){
			this.showVchAcctFilterEdit();
		}
	}

	
	
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The return data is expected to be a map holding "desc" and "xml".
		if(closedCallBackEvent.getActionId().equals("ai_vchacctfilter") && closedCallBackEvent.getReturnData() != null){
			@SuppressWarnings("unchecked")
			Map<String,Object> ret = (Map<String, Object>)closedCallBackEvent.getReturnData();
			AbstractGrid grid = (AbstractGrid)this.getView().getControl(Key_Entry);
			// Values go to the grid's focused row, which is assumed to be the row whose cell
			// opened the editor.
			int row = grid.getEntryState().getFocusRow();
			this.getView().getModel().setValue(Key_AcctFilterDesc, ret.get("desc"),row);
			this.getView().getModel().setValue(Key_AcctFilterXml, ret.get("xml"),row);
		}
	}
	
	
	/**
	 * 弹出科目条件编辑
	 */
	private void showVchAcctFilterEdit(){
		int rowIndex = this.getView().getModel().getEntryCurrentRowIndex(Key_Entry);
		Object desc = this.getModel().getValue(Key_AcctFilterDesc,rowIndex);
		String xml = (String)this.getModel().getValue(Key_AcctFilterXml,rowIndex);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_vchacctfilter");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("desc", desc);
		showParameter.setCustomParam("acctfilter", xml);
		CloseCallBack closeCallBack = new CloseCallBack(this,"ai_vchacctfilter");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		Object source=event.getSource();
		Control sourceCtl=(Control)source;
		String key=sourceCtl.getKey();
		
		int row=event.getRow();
		
		if(AcctKey.equals(key)){
			DynamicObject acctTable=(DynamicObject) this.getModel().getValue(AcctTableKey,row);
			DynamicObject acctorg=(DynamicObject) this.getModel().getValue(AcctorgKey);
			// The account table is checked before the org, so when both are missing only the
			// account table tip appears.
			if(acctTable==null){
				event.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择科目表",
						"VchEntryTypeEdit_0",
						"fi-ai-formplugin", new Object[0]));
				return;
			}
			
			if(acctorg==null){
				event.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算主体",
						"VchEntryTypeEdit_1",
						"fi-ai-formplugin", new Object[0]));
				return;
			}
			
			
			ListShowParameter param=(ListShowParameter) event.getFormShowParameter();
			
			
			Long acctTableID=(Long)acctTable.getLong("id");
			
			List<QFilter> list = new ArrayList<QFilter>();
			// Two filters apply together: accounts of this account table, and the base-data
			// visibility filter for bd_accountview under the org's id.
			list.add(new QFilter("accounttable", "=", acctTableID));
			list.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview",acctorg.getLong("id")));
			
			param.getListFilterParameter().setQFilters(list);
		}
	}

	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String acctorg = (String)formShowParameter.getCustomParam("acctorg");
		// A missing or blank parameter leaves the org empty; otherwise the string is parsed with
		// Long.valueOf.
		if(null == acctorg || acctorg.trim().length() <= 0){
		}else{
			this.getModel().setValue("acctorg", Long.valueOf(acctorg));
		}
	}
	}
