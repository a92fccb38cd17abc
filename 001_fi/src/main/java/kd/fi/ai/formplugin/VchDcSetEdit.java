/*
 * Edits the debit/credit settings of voucher template rows in a pop-up form. The form reads a JSON
 * `VchTplDcs` from the `vchdcset` custom parameter and fills an entry grid with one row per item:
 * direction code, filter JSON and filter description. On OK it rebuilds `VchTplDcs` from the grid
 * and validates it with `EntityFieldUtil.validateDiffEntry`. It then returns the result to the
 * parent as JSON. Clicking a row's filter description opens the `ai_condition` form modally for
 * the current row. That form's close callback, keyed by the same action id, writes the returned
 * filter into that row.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * 凭证模版行借贷编辑
 * 
 * 
 */
public class VchDcSetEdit extends AbstractFormPlugin {
	/**
	 * Form id of this editor. CacheKey_VchDcJson names the custom parameter that carries the input
	 * JSON read in afterCreateNewData.
	 */
	public final static String FormId_VchDcSet = "ai_dcset";
	public final static String CacheKey_VchDcJson = "vchdcset";

	private static String Key_VchGrpEntry = "vchgrpentry";
	private static String Key_Dc = "dc";
	private static String Key_FFilterDescription = "ffilterdescription";
	private static String Key_FFilter = "ffilter";
	private static String Key_btnOK = "btnok";
	private static String Key_btnCancel = "btncancel";
	
	private static final String NON_FIELDS = "nonFields";
	
	/**
	 * Maps direction codes to localized names: "1" debit, "-1" credit, "99" automatic calculation.
	 * It is read only to fill dcName in getVchGroupSet, so a code missing from the map gets a null
	 * name.
	 */
	private final static Map<String, String> dcCombo = new HashMap<String, String>();
	static{
		dcCombo.put("1", ResManager.loadKDString("借", "VchDcSetEdit_0", "fi-ai-formplugin", new Object[0]));
		dcCombo.put("-1", ResManager.loadKDString("贷", "VchDcSetEdit_1", "fi-ai-formplugin", new Object[0]));
		dcCombo.put("99", ResManager.loadKDString("自动计算", "VchDcSetEdit_2", "fi-ai-formplugin", new Object[0]));
			
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// The filter description field is registered as clickable too, so a click on it reaches
		// click and opens the condition editor.
		this.addClickListeners(new String[] { Key_btnOK, Key_btnCancel, Key_FFilterDescription });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// After base setup, tree nodes are stored in the page cache so showConditionForm can hand
		// them on through CacheBuildTree.setBuild. The input JSON, if not blank, is deserialized
		// and written to the grid. A blank parameter leaves the grid as created.
		super.afterCreateNewData(e);
		// 缓存分录树节点
		CacheBuildTree.setPageCache(this.getView().getFormShowParameter(), this.getPageCache());

		// 获取表达式，设置到界面
		String json = (String) this.getView().getFormShowParameter().getCustomParam(CacheKey_VchDcJson);
		if (StringUtils.isBlank(json)) {

		} else {
			VchTplDcs vchTempGrps = SerializationUtils.fromJsonString(json, VchTplDcs.class);
			setVchGroupSet(vchTempGrps);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctlSource = (Control) evt.getSource();
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			// The grid is turned back into VchTplDcs. It is validated together with the caller's
			// button key, the bill entity number from the open parameters and the template cache
			// value.
			VchTplDcs vchTempGrps = this.getVchGroupSet();
			String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
			String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
			
			String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());
			VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTempGrps, currentFormId , entitynumber , cacheValue);
			
			// On success the whole VchReturnData is serialized as the parent's return value and
			// the form closes. On failure the form stays open and shows the message only when one
			// is present.
			if(returnData.isStatus()){
				this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
				this.getView().close();
			}else if(!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())){
				this.getView().showTipNotification(returnData.getMessage());
			}
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		} else if (Key_FFilterDescription.equalsIgnoreCase(ctlSource.getKey())) {
			this.showConditionForm();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();
		// Only the condition form's callback is handled: its action id is the filter description
		// key set in showConditionForm, and its data must be non-null. Its JSON is a VchReturnData
		// whose dataStr holds the filter expression JSON.
		if (Key_FFilterDescription.equalsIgnoreCase(actionId) && closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
			this.receiveFilter(retData.getDataStr());
		}
	}

	/**
	 * 向界面传值凭证模版分组
	 * 
	 * @param vchTempGrps
	 */
	private void setVchGroupSet(VchTplDcs vchTempGrps) {
		// Rows are added only when the grid has fewer rows than items; for example, 1 row and 3
		// items gives 2 new rows. Items are then written by index, and surplus existing rows are
		// kept.
		int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
		if (rowCount < vchTempGrps.getItems().size()) {
			this.getModel().batchCreateNewEntryRow(Key_VchGrpEntry, vchTempGrps.getItems().size() - rowCount);
		}

		for (int i = 0; i < vchTempGrps.getItems().size(); i++) {
			VchTplDc vchTempGrp = vchTempGrps.getItems().get(i);
			
			VchTplExpression filterObj = vchTempGrp.getFilterSet();
			this.getModel().setValue(Key_Dc, vchTempGrp.getDc(),i);
			this.getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj), i);
			
			// The description shown falls back to the translated expression text when the stored
			// description is blank.
			String dsp=filterObj.getDescription().toString();
			if(StringUtils.isBlank(dsp)){
				dsp=filterObj.getExprTran();
			}
			this.getModel().setValue(Key_FFilterDescription, dsp, i);
		}
	}

	/**
	 * 从界面取凭证模版分组
	 * 
	 * @return
	 */
	private VchTplDcs getVchGroupSet() {
		// Each grid row yields one VchTplDc in row order, including rows whose filter or direction
		// is blank; those properties are simply left unset.
		VchTplDcs vchTempGrps = new VchTplDcs();

		int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
		for (int row = 0; row < rowCount; row++) {
			VchTplDc vchTempGrp = new VchTplDc();
			 		
			String str = (String) this.getModel().getValue(Key_FFilter, row);
			if (!StringUtils.isBlank(str)) {
				VchTplExpression filterObj = SerializationUtils.fromJsonString(str, VchTplExpression.class);
				vchTempGrp.setFilterSet(filterObj);
			}
			
			String dc=(String) this.getModel().getValue(Key_Dc, row);
			if(StringUtils.isNotEmpty(dc)){
				vchTempGrp.setDc(dc);
				vchTempGrp.setDcName(dcCombo.get(dc));
			}
			
			vchTempGrps.getItems().add(vchTempGrp);
		}
		return vchTempGrps;
	}

	/**
	 * 弹出条件编辑界面
	 */
	private void showConditionForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_condition");

		// The editor works on the grid's current row. receiveFilter later writes to whatever row
		// is current when the callback arrives.
		int row = getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);

		String conditionJson = (String) this.getModel().getValue(Key_FFilter, row);
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", this.getView().getFormShowParameter().getCustomParam("billEntityNumber"));
		showParameter.getCustomParams().put("treenodes", this.getView().getFormShowParameter().getCustomParam("treenodes"));
		showParameter.setCustomParam("ai_vchtemplatecachekey", EntityFieldUtil.getCacheValueFromFormParameter(getView()));
		showParameter.getCustomParams().put("isevent", this.getView().getFormShowParameter().getCustomParam("isevent"));
		// This button key tells the condition form which caller opened it.
		showParameter.setCustomParam("ai_button_key", "ai_dcset-fdcdesc");

		// 处理公式函数
		String funcsXML = this.getPageCache().get("functiontypes");
		// Function types are serialized to XML once per page and reused from the page cache on
		// later opens.
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get();
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			this.getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);

		CacheBuildTree.setBuild(showParameter, this.getPageCache());

		// This action id is the one closedCallBack checks for.
		showParameter.setCloseCallBack(new CloseCallBack(this, Key_FFilterDescription));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 接收过滤条件
	 * 
	 * @param filterJson
	 */
	private void receiveFilter(String filterJson) {
		int row = getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
		// A blank result clears both the filter JSON and the description of the current row.
		if (StringUtils.isBlank(filterJson)) {
			this.getModel().setValue(Key_FFilter, "", row);
			this.getModel().setValue(Key_FFilterDescription, "", row);
		} else {
			VchTplExpression filterObj = SerializationUtils.fromJsonString(filterJson, VchTplExpression.class);
			this.getModel().setValue(Key_FFilter, filterJson, row);
			
			String dsp=filterObj.getDescription().toString();
			if(StringUtils.isBlank(dsp)){
				dsp=filterObj.getExprTran();
			}
			this.getModel().setValue(Key_FFilterDescription, dsp, row);
		}
	}
}
