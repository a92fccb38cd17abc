/*
 * Compiles a cash-flow item mapping of a voucher template into a value handle and a filter handle.
 * It follows the same steps as the accounting-item compiler, but always uses the standard
 * item-type loader and always creates the filter handle. DoCompolier must run before
 * DoParseFields, which reads both handles without checks.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fs.util.StringUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctItemGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstLongDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstMapDataGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.CheckAcctItemFilterHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.IGetValueHandle;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 现金流量项目 取值配置 编译
 * 
 *
 */
public class CashFlowItemCompiler extends AbstractCompiler {

	private String                         flexName;
	//核算项目的值类型
	private String                         valueType;
	// 检查核算项目取值条件的 Handle
	private CheckAcctItemFilterHandle      checkFilterHandle;
	private IGetValueHandle<?>             getItemHandle;
	/**
	 * Template mapping that supplies the source field key, item class, constants, expression and
	 * aggregate settings read during compile.
	 */
	private AbstractVchTplItemMap          cashItemMap;
	private List<VchTplAsstDimFactorSource> assSourceList;

	public CashFlowItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap itemMap, List<VchTplAsstDimFactorSource> assSourceList) {
		super(taskContext);
		this.cashItemMap = itemMap;
		this.assSourceList = assSourceList;
	}

	protected void DoParseFields() {
		super.DoParseFields();
		// Both handles are dereferenced directly, so this relies on DoCompolier having set them
		// first, as Compolier ensures.
		BuildHelper.AddVarsToFldList(this.selectedFields, this.checkFilterHandle.getVars());
		BuildHelper.AddVarsToFldList(this.selectedFields, this.getItemHandle.getVars());
	}

	protected void DoCompolier() {
		super.DoCompolier();
		this.WriteInfoLog(ResManager.loadKDString("编译核算项目取值配置", "CashFlowItemCompiler_0", "fi-ai-mservice",new Object[0]));
		String propName = this.cashItemMap.getSourceFieldKey();
		String condition = "";
		String itemTypeid = this.cashItemMap.getItemClass();
		// itemClass must parse as a long id, otherwise Long.valueOf throws NumberFormatException.
		AsstactType at = BaseDataLoader.loadAsstactType(this.getTaskContext().getBuildVchContext(), Long.valueOf(itemTypeid));
		this.flexName = at.getFlexName();
		this.valueType = at.getValueType();
		String constValue = this.cashItemMap.getConstValue();
		// Value type "3" swaps in the constant name for the constant value.
		if ("3".equalsIgnoreCase(this.valueType)) {
			constValue = this.cashItemMap.getConstName();
		}
		long asstDimMapID = this.cashItemMap.getAsstDimMapID();
		// First match wins. A nonzero dim map id such as 5 selects the mapping handle even if an
		// expression is also set. A map id of 0 falls through to the expression, then to the
		// aggregate name, then to a constant.
		if (0 != asstDimMapID) {
			this.getItemHandle = new AsstMapDataGetHandle<VchTplAsstDimFactorSource>(this.taskContext, asstDimMapID, this.assSourceList);
		} else if (StringUtils.isNotEmpty(this.cashItemMap.getExp())) {
			this.getItemHandle = new FormulaGetHandle<Object>(this.taskContext, this.cashItemMap.getExp(), null);
		} else if (StringUtils.isNotEmpty(this.cashItemMap.getVchTplAgrssName())) {
			this.getItemHandle = new AsstLongDirectoryGetHandle(this.taskContext, this.cashItemMap.getVchTplAgrss());
		} else if (Long.class.getName().equalsIgnoreCase(this.cashItemMap.getConstType())) {
			// A blank Long constant is treated as 0. Non-numeric text makes Long.parseLong throw
			// NumberFormatException.
			if (StringUtils.isEmpty(constValue.trim())) {
				constValue = "0";
			}
			this.getItemHandle = new AcctItemGetHandle<Long>(this.taskContext, propName, Long.parseLong(constValue));
		}else {
			this.getItemHandle = new AcctItemGetHandle<String>(this.taskContext, propName, constValue);
		}
		// The filter handle is built from the empty condition string declared above.
		this.checkFilterHandle = new CheckAcctItemFilterHandle(this.taskContext, condition);

		String logMessage = ResManager.loadKDString("核算项目：{0}，取值条件：{1}，取值公式：{2}，取值字段：{3}，常量值: {4}",
				"CashFlowItemCompiler_1", "fi-ai-mservice", new Object[0]);
		// The localized message is filled with the flex name, condition, expression, source field
		// key and constant, in that order.
		logMessage = MessageFormat.format(logMessage, this.flexName, condition, this.cashItemMap.getExp(), propName, constValue);
		this.WriteInfoLog(logMessage);
	}

	public String getFlexName() {
		return flexName;
	}

	public void setFlexName(String flexName) {
		this.flexName = flexName;
	}

	public CheckAcctItemFilterHandle getCheckFilterHandle() {
		return checkFilterHandle;
	}

	public void setCheckFilterHandle(CheckAcctItemFilterHandle checkFilterHandle) {
		this.checkFilterHandle = checkFilterHandle;
	}

	public IGetValueHandle<?> getGetItemHandle() {
		return getItemHandle;
	}

	public void setGetItemHandle(IGetValueHandle<?> getItemHandle) {
		this.getItemHandle = getItemHandle;
	}

	public List<VchTplAsstDimFactorSource> getAssSourceList() {
		return assSourceList;
	}

	public void setAssSourceList(List<VchTplAsstDimFactorSource> assSourceList) {
		this.assSourceList = assSourceList;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	
	
}
