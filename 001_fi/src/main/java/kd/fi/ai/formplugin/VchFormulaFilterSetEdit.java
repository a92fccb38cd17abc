/*
 * Lets the user edit a table of rows, each pairing a value-field formula with a filter condition,
 * and hands the result back to the form that opened it. On creation it rebuilds the rows from a
 * JSON setting passed in the show parameters. It also caches two JSON field trees of the source
 * entity in the page cache, keyed by the two description field keys. Clicking a description field
 * opens a modal formula or condition editor fed from that cache, and the close callback writes the
 * returned expression JSON and a display text into the current row. OK gathers every row,
 * validates the set and returns it to the parent only if validation passes.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchFormulaFilterset;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;

public class VchFormulaFilterSetEdit extends AbstractFormPlugin {
	static final String FORMID = "ai_formulafilterset";
	/**
	 * Prefix for the page cache key that holds the non-field list of a tree. For example, the
	 * formula tree's list is stored under "nonFieldsfieldexpdesc".
	 */
	private final static String NON_FIELDS = "nonFields";

	private static final String ENTRY_VCHSETENTRY = "vchsetentry";
	private static final String KEY_FIELDEXPDESC = "fieldexpdesc";
	private static final String KEY_FIELDEXP = "fieldexp";
	private static final String KEY_FFILTER = "ffilter";
	private static final String KEY_FFILTERDESCRIPTION = "ffilterdescription";
	private static final String KEY_BTNOK = "btnok";
	private static final String KEY_BTNCANCEL = "btncancel";
	/** 参数键值-公式过滤设置json **/
	public static final String CACHEKEY_FORMULAFILTERSETJSON = "formulaFilterSetJson";
	/** 是否表头 **/
	public static final String ISHEAD = "isHead";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The two description fields are click targets, so clicking one opens its editor instead
		// of accepting typed text.
		addClickListeners(new String[] { KEY_BTNOK, KEY_BTNCANCEL, KEY_FIELDEXPDESC, KEY_FFILTERDESCRIPTION });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String formulaFilterSetJson = (String) getView().getFormShowParameter().getCustomParam(
				CACHEKEY_FORMULAFILTERSETJSON);
		if (StringUtils.isBlank(formulaFilterSetJson) == false) {
			// The JSON is read as VchExpireDate. This is the same concrete type that
			// getVchFormulaFilterset builds on OK, so a value returned earlier can be passed back
			// in unchanged.
			VchExpireDate expireDate = (VchExpireDate) SerializationUtils.fromJsonString(formulaFilterSetJson, VchExpireDate.class);
			setVchFormulaFilterset(expireDate);
		}

		String sourceBill = (String) getView().getFormShowParameter().getCustomParam("billEntityNumber");
		// The opening form must pass isevent, and isHead below, as a Boolean. Unboxing a missing
		// value throws a NullPointerException.
		boolean isevent = ((Boolean) getView().getFormShowParameter().getCustomParam("isevent")).booleanValue();
		if (StringUtils.isNotBlank(sourceBill)) {
			MainEntityType srcMainEntityType = null;
			// For event sources the bill number is parsed as a Long id and resolved through
			// AiEventMetaUtil. Otherwise it is treated as an entity number and looked up in the
			// metadata cache. A non-numeric value with isevent set makes Long.valueOf throw.
			if (isevent) {
				srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
			} else {
				srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
			}
			boolean isHead = ((Boolean) getView().getFormShowParameter().getCustomParam("isHead")).booleanValue();

			// The formula tree is built with DateTimeProp as its field type, and the condition
			// tree with none. Both must be cached before the editors open, because showFormulaForm
			// and showConditionForm read them back by these keys.
			fillExprFields(srcMainEntityType, KEY_FIELDEXPDESC, isHead, DateTimeProp.class);
			fillExprFields(srcMainEntityType, KEY_FFILTERDESCRIPTION, isHead, null);
		}
		
		CacheBuildTree.setPageCacheByType(getView().getFormShowParameter(), getPageCache());
	}

	/**
	 * 填充单据字段表达式树缓存数据
	 * 
	 * @param srcMainET
	 *            单据实体类型
	 * @param cacheKey
	 *            缓存键值
	 * @param isHead
	 *            是否表头
	 * @param fieldType
	 *            字段类型
	 */
	private void fillExprFields(MainEntityType srcMainET, String cacheKey, boolean isHead, Class<?> fieldType) {
		// With no entity type the key is still written, as an empty string, so the editor receives
		// empty tree nodes rather than a missing entry.
		if (srcMainET == null) {
			this.getPageCache().put(cacheKey, "");
		} else {
			EntityFieldTreeOption option = EntityFieldTreeOption.create();
			option.setEntityType(srcMainET);
			// Entry fields are read only for body settings; a head setting offers header fields
			// alone.
			option.setReadEntryEntity(!isHead);
			option.setExprType(ExpressionType.Formula);
			option.setFieldType(fieldType);
			option.setIncludeID(true);
			EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);

			// 缓存非法字段
			getPageCache().put(NON_FIELDS + cacheKey, SerializationUtils.toJsonString(result.getNonFields()));

			// The flat node list from getEntityFieldNodes is turned into one tree and stored as
			// JSON under cacheKey, the key the editors later read.
			TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
			String toJson = SerializationUtils.toJsonString(tree);
			this.getPageCache().put(cacheKey, toJson);
		}
	}

	/**
	 * 刷新单据界面数据
	 * 
	 * @param vchFormulaFilterSet
	 */
	protected void setVchFormulaFilterset(VchFormulaFilterset vchFormulaFilterSet) {
		// Rows are only ever added, never removed. For example, with 1 existing row and 3 items, 2
		// rows are created. With 3 rows and 1 item, rows 1 and 2 keep whatever they held.
		int rowCount = getModel().getEntryRowCount(ENTRY_VCHSETENTRY);
		if (rowCount < vchFormulaFilterSet.getItems().size()) {
			getModel().batchCreateNewEntryRow(ENTRY_VCHSETENTRY, vchFormulaFilterSet.getItems().size() - rowCount);
		}

		for (int i = 0; i < vchFormulaFilterSet.getItems().size(); i++) {
			VchFormulaFilterSetRow vchFormulaFilterRow = vchFormulaFilterSet.getItems().get(i);

			VchTplExpression fieldExp = vchFormulaFilterRow.getFieldExp();
			getModel().setValue(KEY_FIELDEXP, SerializationUtils.toJsonString(fieldExp), i);

			// The shown text prefers the expression's description and falls back to its translated
			// expression when the description is blank.
			String fieldExpDesc = fieldExp.getDescription().toString();
			if (StringUtils.isBlank(fieldExpDesc)) {
				fieldExpDesc = fieldExp.getExprTran();
			}
			getModel().setValue(KEY_FIELDEXPDESC, fieldExpDesc, i);

			VchTplExpression filterObj = vchFormulaFilterRow.getFilterSet();
			getModel().setValue(KEY_FFILTER, SerializationUtils.toJsonString(filterObj), i);

			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp)) {
				dsp = filterObj.getExprTran();
			}
			getModel().setValue(KEY_FFILTERDESCRIPTION, dsp, i);

		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		// Dispatches on the key of the clicked control; keys not registered in registerListener
		// fall through to default.
		switch (ctlSource.getKey()) {
		case KEY_FIELDEXPDESC:
			showFormulaForm();
			break;
		case KEY_FFILTERDESCRIPTION:
			showConditionForm();
			break;
		case KEY_BTNCANCEL:
			getView().close();
			break;
		case KEY_BTNOK:
			returnData();
			break;
		default:
			break;
		}
	}

	/**
	 * return back data
	 */
	private void returnData() {
		// The rows are validated by EntityFieldUtil.validateDiffEntry together with the caller's
		// button key, entity number and template cache value. On success the whole VchReturnData
		// is returned as JSON and the form closes. On failure a non-empty message is shown; with
		// an empty message nothing happens and the form stays open.
		VchFormulaFilterset vchFormulaFilterset = getVchFormulaFilterset();
		String currentFormId = (String) getView().getFormShowParameter().getCustomParam("ai_button_key");
		String entitynumber = (String) getView().getFormShowParameter().getCustomParam("billEntityNumber");
		String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());
		VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchFormulaFilterset, currentFormId, entitynumber,
				cacheValue);
		if (returnData.isStatus()) {
			getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
			getView().close();
		} else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
			getView().showTipNotification(returnData.getMessage());
		}
	}

	private VchFormulaFilterset getVchFormulaFilterset() {
		VchFormulaFilterset vchFormulaFilterSet = new VchExpireDate();
		int rowCount = getModel().getEntryRowCount(ENTRY_VCHSETENTRY);
		// Every entry row is added, including rows where both columns are empty. Such rows simply
		// carry no field expression and no filter set.
		for (int row = 0; row < rowCount; row++) {
			VchFormulaFilterSetRow vchFormulaFilterSetRow = new VchFormulaFilterSetRow();
			// 取值字段表达式
			String fieldExp = (String) getModel().getValue(KEY_FIELDEXP, row);
			if (StringUtils.isNotEmpty(fieldExp)) {
				VchTplExpression fieldExpObj = (VchTplExpression) SerializationUtils.fromJsonString(fieldExp, VchTplExpression.class);
				vchFormulaFilterSetRow.setFieldExp(fieldExpObj);
			}

			// 过滤条件
			String filter = (String) getModel().getValue(KEY_FFILTER, row);
			if (StringUtils.isNotEmpty(filter)) {
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filter, VchTplExpression.class);
				vchFormulaFilterSetRow.setFilterSet(filterObj);
			}
			vchFormulaFilterSet.getItems().add(vchFormulaFilterSetRow);
		}

		return vchFormulaFilterSet;
	}

	/**
	 * 打开条件设置窗口
	 */
	private void showConditionForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_condition");
		// The editor works on the current entry row. closedCallBack later reads the current row
		// again to store the result.
		int row = getModel().getEntryCurrentRowIndex(ENTRY_VCHSETENTRY);
		String conditionJson = (String) getModel().getValue(VchFormulaFilterSetEdit.KEY_FFILTER, row);
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber",
				getView().getFormShowParameter().getCustomParam("billEntityNumber"));
		showParameter.getCustomParams().put("treenodes",
				getPageCache().get(VchFormulaFilterSetEdit.KEY_FFILTERDESCRIPTION));
		showParameter.getCustomParams().put("isevent",
				getView().getFormShowParameter().getCustomParam("isevent"));

		// 自定义参数
		showParameter.setCustomParam("ai_vchtemplatecachekey",
				EntityFieldUtil.getCacheValueFromFormParameter(getView()));
		// 窗体标识，上级窗体传递的参数均需要检验数据是与表头、分录1行，还是与分录多行相冲突
		showParameter.setCustomParam("ai_button_key", "ai_expression-fvchtypedesc");
		// 添加函数类型
		String funcsXML = getPageCache().get("functiontypes");
		// Function types are serialized to XML once and kept in the page cache, so later opens of
		// either editor reuse the same string.
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get();
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);
		// 添加表达式字段
		boolean isHead = ((Boolean) getView().getFormShowParameter().getCustomParam(ISHEAD)).booleanValue();
		// The head or body marker is put into the page cache before CacheBuildTree.setBuildByType,
		// which receives that cache, so it sees the marker for this form.
		if (isHead) {
			getPageCache().put("srcMainEntityType", "dateHead");
		} else {
			getPageCache().put("srcMainEntityType", "dateBody");
		}
		CacheBuildTree.setBuildByType(showParameter, getPageCache());

		// The action id is the description field key; closedCallBack uses it to tell the condition
		// result from the formula result.
		showParameter.setCloseCallBack(new CloseCallBack(this, KEY_FFILTERDESCRIPTION));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * 打开公式设置窗口
	 */
	private void showFormulaForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_formula");
		int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_VCHSETENTRY);
		String expression = (String) getModel().getValue(KEY_FIELDEXP, rowIndex);
		
		boolean isHead = ((Boolean) getView().getFormShowParameter().getCustomParam(ISHEAD)).booleanValue();
		// 传递公式与字段窗体UI表达式树
		showParameter.getCustomParams().put("formula", expression);
		// Passes the DateTimeProp-typed formula tree cached under the formula description key.
		showParameter.getCustomParams().put("treenodes", getPageCache().get(KEY_FIELDEXPDESC));
		showParameter.getCustomParams().put("isevent",
				getView().getFormShowParameter().getCustomParam("isevent"));

		String sourceBill = (String) getView().getFormShowParameter().getCustomParam("billEntityNumber");
		showParameter.getCustomParams().put("entitynumber", sourceBill);

		// 添加函数类型
		String funcsXML = getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get();
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);

		// 自定义参数
		showParameter.setCustomParam("ai_vchtemplatecachekey",
				EntityFieldUtil.getCacheValueFromFormParameter(getView()));
		// 窗体标识，上级窗体传递的参数均需要检验数据是与表头、分录1行，还是与分录多行相冲突
		showParameter.setCustomParam("ai_button_key", "ai_expression-fieldexpdesc");
		
		if (isHead) {
			getPageCache().put("srcMainEntityType", "dateHead");
		} else {
			getPageCache().put("srcMainEntityType", "dateBody");
		}
		// This editor is prepared with CacheBuildTree.setBuild, while the condition editor uses
		// setBuildByType.
		CacheBuildTree.setBuild(showParameter, getPageCache());

		showParameter.setCloseCallBack(new CloseCallBack(this, KEY_FIELDEXPDESC));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// The formula branch handles a null result inside receiveExpressionSet, while the filter
		// branch checks for null here. The returned string is a VchReturnData JSON whose dataStr
		// holds the expression JSON.
		if (KEY_FIELDEXPDESC.equalsIgnoreCase(actionId)) {
			receiveExpressionSet(closedCallBackEvent);
		}
		if (KEY_FFILTERDESCRIPTION.equalsIgnoreCase(actionId) && closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
			receiveFilter(retData.getDataStr());
		}

	}

	private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_VCHSETENTRY);
			// A blank result clears both the expression and its text in the current row.
			if (StringUtils.isBlank(returnStr)) {
				getModel().setValue(KEY_FIELDEXP, "", rowIndex);
				getModel().setValue(KEY_FIELDEXPDESC, "", rowIndex);
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
				getModel().setValue(KEY_FIELDEXP, retData.getDataStr());
				String desp = filterObj.getDescription().toString();
				// Here the shown text is the translated expression when it is not blank after
				// trimming, and an empty string otherwise.
				if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
					desp = filterObj.getExprTran();
				} else {
					desp = "";
				}
				getModel().setValue(KEY_FIELDEXPDESC, desp, rowIndex);
			}

		}
	}

	/**
	 * 
	 * @param filterJson
	 *            过滤条件JSON
	 */
	private void receiveFilter(String filterJson) {
		// Writes into the current entry row, the same row showConditionForm read from. A blank
		// result clears the filter and its text.
		int row = getModel().getEntryCurrentRowIndex(ENTRY_VCHSETENTRY);
		if (StringUtils.isBlank(filterJson)) {
			getModel().setValue(KEY_FFILTER, "", row);
			getModel().setValue(KEY_FFILTERDESCRIPTION, "", row);
		} else {
			VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filterJson, VchTplExpression.class);
			getModel().setValue(KEY_FFILTER, filterJson, row);
			// The description is preferred, and the translated expression is used only when the
			// description is blank.
			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp)) {
				dsp = filterObj.getExprTran();
			}
			getModel().setValue(KEY_FFILTERDESCRIPTION, dsp, row);
		}

	}

}
