/*
 * Lets the user edit a table of rows, each pairing a voucher type with a filter condition, and
 * returns them to the form that opened it. On creation it rebuilds the rows from a JSON
 * VchTplVoucherTypes passed in the show parameters. When an org id is supplied, it also limits the
 * voucher type lookup with the base data filter for gl_vouchertype in that org. Clicking a filter
 * description opens a modal condition editor, and the close callback writes its result into the
 * current row. OK collects the id, number, localized names and filter of each row, validates them
 * and returns them to the parent only on success.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleValue;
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
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.EntityFieldUtil;

public class VchGroupSetEdit extends AbstractFormPlugin {

	/** 界面ID **/
	public static final String FormId_VchGroupSet = "ai_vchgroupset";
	/** 页面缓存键值-会计凭证组过滤设置 **/
	public static final String CacheKey_VchGroupJson = "vchgroupset";
	/** 页面缓存键值-组织id **/
	public static final String CacheKey_OrgID = "orgid";
	/** 分录标识 **/
	private static String Key_VchGrpEntry = "vchgrpentry";
	private static String Key_FVchGroupID = "fvchgroupid";
	private static String Key_FFilterDescription = "ffilterdescription";
	private static String Key_FFilter = "ffilter";
	private static String Key_btnOK = "btnok";
	private static String Key_btnCancel = "btncancel";
	private final static String NON_FIELDS = "nonFields";

	@Override
	public void initialize() {
		super.initialize();
		// Only OK, Cancel and the filter description are click targets; the voucher type field is
		// edited through its own lookup.
		addClickListeners(new String[] { Key_btnOK, Key_btnCancel, Key_FFilterDescription });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String vchGroupSetJson = (String) getView().getFormShowParameter().getCustomParam(CacheKey_VchGroupJson);
		if (StringUtils.isBlank(vchGroupSetJson) == false) {
			VchTplVoucherTypes vchTempGrps = SerializationUtils.fromJsonString(vchGroupSetJson,
					VchTplVoucherTypes.class);
			setVchGroupSet(vchTempGrps);
		}

		Object orgIdObj = getView().getFormShowParameter().getCustomParam(VchGroupSetEdit.CacheKey_OrgID);
		if (null != orgIdObj) {
			Long orgid = null;
			// The org id may arrive as any object; its string form is parsed, so a non-numeric
			// value throws NumberFormatException.
			orgid = Long.parseLong(orgIdObj.toString());
			QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgid);
			// A null filter from BaseDataServiceHelper leaves the lookup without any filter set by
			// this code.
			if (qFilter != null) {
				BasedataEdit acct = (BasedataEdit) this.getControl(Key_FVchGroupID);
				acct.setQFilter(qFilter);
			}
		}
		CacheBuildTree.setPageCache(getView().getFormShowParameter(), getPageCache());
	}

	@Override
	public void click(EventObject evt) {
		Control ctlSource = (Control) evt.getSource();
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			VchTplVoucherTypes vchTempGrps = getVchGroupSet();
			// 校验
			String currentFormId = (String) getView().getFormShowParameter().getCustomParam("ai_button_key");
			String entitynumber = (String) getView().getFormShowParameter().getCustomParam("billEntityNumber");
			String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());
			// Uses the same validation as the formula filter form, keyed by the caller's button
			// key, entity number and template cache value. An unsuccessful result with an empty
			// message leaves the form open and shows nothing.
			VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTempGrps, currentFormId, entitynumber,
					cacheValue);
			if (returnData.isStatus()) {
				getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
				getView().close();
			} else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
				getView().showTipNotification(returnData.getMessage());
			}

		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			getView().close();
		} else if (Key_FFilterDescription.equalsIgnoreCase(ctlSource.getKey())) {
			showConditionForm();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// The returned string is a VchReturnData JSON, and only its dataStr, the filter expression
		// JSON, is stored.
		if (Key_FFilterDescription.equalsIgnoreCase(actionId) && closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
			receiveFilter(retData.getDataStr());
		}
	}

	/**
	 * 刷新单据界面数据
	 * 
	 * @param vchTempGrps
	 *            ：传入的对象数据集合
	 */
	private void setVchGroupSet(VchTplVoucherTypes vchTempGrps) {
		int rowCount = getModel().getEntryRowCount(Key_VchGrpEntry);
		// Rows are only added to reach the item count. Surplus existing rows keep their values,
		// for example the last 2 of 4 rows when 2 items come in.
		if (rowCount < vchTempGrps.getItems().size()) {
			getModel().batchCreateNewEntryRow(Key_VchGrpEntry, vchTempGrps.getItems().size() - rowCount);
		}
		for (int i = 0; i < vchTempGrps.getItems().size(); i++) {
			VchTplVoucherType vchTempGrp = vchTempGrps.getItems().get(i);
			VchTplExpression filterObj = vchTempGrp.getFilterSet();
			// Only the voucher type id is written to the basedata field; number and name are read
			// back from the loaded object in getVchGroupSet.
			getModel().setValue(VchGroupSetEdit.Key_FVchGroupID, vchTempGrp.getVchGrpId(), i);
			getModel().setValue(VchGroupSetEdit.Key_FFilter, SerializationUtils.toJsonString(filterObj), i);
			// The description is shown when present, otherwise the translated expression.
			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp)) {
				dsp = filterObj.getExprTran();
			}
			getModel().setValue(VchGroupSetEdit.Key_FFilterDescription, dsp, i);
		}

	}

	/**
	 * 抓取单据界面数据
	 * 
	 * @return ：传出的对象数据集合
	 */
	private VchTplVoucherTypes getVchGroupSet() {
		VchTplVoucherTypes vchTempGrps = new VchTplVoucherTypes();
		int rowCount = getModel().getEntryRowCount(VchGroupSetEdit.Key_VchGrpEntry);
		// Every entry row is added, even one without a voucher type or filter.
		for (int row = 0; row < rowCount; row++) {
			VchTplVoucherType vchTempGrp = new VchTplVoucherType();
			// 获取过滤条件
			String filter = (String) getModel().getValue(Key_FFilter, row);
			if (!StringUtils.isBlank(filter)) {
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filter,
						VchTplExpression.class);
				vchTempGrp.setFilterSet(filterObj);
			}

			// 获取凭证组id和名称
			DynamicObject vchGrpObj = (DynamicObject) getModel().getValue(Key_FVchGroupID, row);
			if (vchGrpObj != null) {
				// The primary key is cast to Long, so a voucher type key of another type would
				// throw ClassCastException.
				vchTempGrp.setVchGrpId((Long) vchGrpObj.getPkValue());
				vchTempGrp.setVchGrpNumber(vchGrpObj.getString("number"));
				ILocaleValue<String> name = (ILocaleValue<String>) vchGrpObj.getLocaleString("name");
				if (name != null) {
					// Each locale of the name is copied as its own item; a name held in two
					// languages gives two entries in VchGrpName.
					for (Map.Entry<String, String> entry : name.entrySet()) {
						vchTempGrp.getVchGrpName().setItem(entry.getKey(), entry.getValue());
					}
				}
			}
			vchTempGrps.getItems().add(vchTempGrp);
		}

		return vchTempGrps;
	}

	/**
	 * 打开条件设置窗口
	 */
	private void showConditionForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_condition");
		int row = getModel().getEntryCurrentRowIndex(VchGroupSetEdit.Key_VchGrpEntry);
		String conditionJson = (String) getModel().getValue(VchGroupSetEdit.Key_FFilter, row);
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber",
				getView().getFormShowParameter().getCustomParam("billEntityNumber"));
		// The field tree comes straight from this form's own show parameters under treenodes
		// rather than from a tree built here.
		showParameter.getCustomParams().put("treenodes",
				getView().getFormShowParameter().getCustomParam("treenodes"));
		showParameter.getCustomParams().put("isevent",
				getView().getFormShowParameter().getCustomParam("isevent"));

		// 自定义参数
		showParameter.setCustomParam("ai_vchtemplatecachekey",
				EntityFieldUtil.getCacheValueFromFormParameter(getView()));
		// 窗体标识，上级窗体传递的参数均需要检验数据是与表头、分录1行，还是与分录多行相冲突
		showParameter.setCustomParam("ai_button_key", "ai_expression-fvchtypedesc");
		// 添加函数类型
		String funcsXML = getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get();
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);
		CacheBuildTree.setBuild(showParameter, getPageCache());

		// The action id is the description key, which closedCallBack checks before reading the
		// result.
		showParameter.setCloseCallBack(new CloseCallBack(this, Key_FFilterDescription));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * 
	 * @param filterJson
	 *            过滤条件JSON
	 */
	private void receiveFilter(String filterJson) {
		// Writes into the current entry row, the row whose filter was sent to the editor. A blank
		// result clears both the filter JSON and its text.
		int row = getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
		if (StringUtils.isBlank(filterJson)) {
			getModel().setValue(Key_FFilter, "", row);
			getModel().setValue(Key_FFilterDescription, "", row);
		} else {
			VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filterJson,
					VchTplExpression.class);
			getModel().setValue(Key_FFilter, filterJson, row);
			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp)) {
				dsp = filterObj.getExprTran();
			}
			getModel().setValue(Key_FFilterDescription, dsp, row);
		}

	}

}
