/*
 * Compiles one accounting-item mapping of a voucher template into a value handle and, outside
 * business-voucher mode, a filter handle. DoCompolier loads the item's type to get its flex name
 * and value type, then picks how the item's value is obtained by a fixed priority. DoParseFields
 * then records the variables both handles read. isBizVoucher is set at construction and chooses
 * both the type loader and whether a filter handle exists, so it must stay the same between the
 * two steps.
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
 * 核算项目取值配置 编译器
 * 
 */
public class AcctItemCompiler extends AbstractCompiler {

	/**
	 * Flex name of the loaded item type. It is set during compile and shown in the log message.
	 */
	private String                         flexName;
	//核算项目的值类型
	private String                         valueType;
	/**
	 * Built from an empty condition, and created only when isBizVoucher is false.
	 */
	private CheckAcctItemFilterHandle      checkFilterHandle;
	private IGetValueHandle<?>             getItemHandle;
	private AbstractVchTplItemMap          acctItemMap;
	private List<VchTplAsstDimFactorSource> assSourceList;
	/**
	 * Text dump of the compile inputs, rebuilt on each compile and returned by getInfo.
	 */
	private String info;
	/**
	 * 是否业务凭证模板
	 */
	private boolean						isBizVoucher =false;

	/**
	 * 
	 * @param taskContext
	 * @param itemMap
	 * @param assSourceList    用于通过辅助项目映射获得核算项目的 取值依赖的 辅助资料取值配置列表
	 */
	public AcctItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap itemMap, List<VchTplAsstDimFactorSource> assSourceList) {
		super(taskContext);
		this.acctItemMap = itemMap;
		this.assSourceList = assSourceList;
	}

	/**
	 * 
	 * @param taskContext
	 * @param itemMap
	 * @param assSourceList
	 * @param isBizVoucher 是否是业务凭证模板
	 */
	public AcctItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap itemMap, List<VchTplAsstDimFactorSource> assSourceList, boolean isBizVoucher) {
		this(taskContext,itemMap,assSourceList);
		this.isBizVoucher =isBizVoucher;
	}

	public AbstractVchTplItemMap getAcctItemMap() {
		return acctItemMap;
	}

	protected void DoParseFields() {
		super.DoParseFields();
		// getItemHandle is set on every branch of DoCompolier, so it is read without a check. The
		// filter handle is read only outside business-voucher mode because only that mode creates
		// it.
		BuildHelper.AddVarsToFldList(this.selectedFields, this.getItemHandle.getVars());
		if(this.isBizVoucher){
		}else {
			BuildHelper.AddVarsToFldList(this.selectedFields, this.checkFilterHandle.getVars());
		}
	}

	protected void DoCompolier() {
		super.DoCompolier();
		StringBuilder infoJilu=new StringBuilder();
		this.WriteInfoLog(ResManager.loadKDString("编译核算项目取值配置", "AcctItemCompiler_0", "fi-ai-mservice", new Object[0]));
		// 核算项目对应的源表的字段key，编译时放到selectfiles中
		String propName = this.acctItemMap.getSourceFieldKey();
		String condition = "";
		String itemTypeid = this.acctItemMap.getItemClass();
		AsstactType at = null;
		if(isBizVoucher){
			// itemClass must hold a numeric id, otherwise Long.valueOf throws
			// NumberFormatException. Business-voucher templates load the type through a separate
			// loader.
			at = BaseDataLoader.loadBizAsstactType(this.getTaskContext().getBuildVchContext(),Long.valueOf(itemTypeid));
		}else {
			at = BaseDataLoader.loadAsstactType(this.getTaskContext().getBuildVchContext(), Long.valueOf(itemTypeid));
		}
		this.flexName = at.getFlexName();
		this.valueType = at.getValueType();
		String constValue = this.acctItemMap.getConstValue();
		// For value type "3", the constant's name rather than its value becomes the constant
		// passed on.
		if ("3".equalsIgnoreCase(this.valueType)) {
			constValue = this.acctItemMap.getConstName();
		}
		long asstDimMapID = this.acctItemMap.getAsstDimMapID();
		infoJilu.append("getDataConfig:---propName:").append(propName).append(" ;---itemTypeid:").append(itemTypeid)
				.append(" ;---flexName:").append(this.flexName).append(" ;---valueType:").append(this.valueType)
				.append(" ;---source:").append(at.getValuesourceID()).append(" ;---constValue:").append(constValue)
				.append(" ;---asstDimMapID:").append(asstDimMapID).append(" ;---exp:").append(this.acctItemMap.getExp())
				.append(" ;---tplAGrssName:").append(this.acctItemMap.getVchTplAgrssName()).append("\n");
		info=infoJilu.toString();
		// Sources are tried in priority order: a nonzero asst dim map id, then a non-empty
		// expression, then a voucher aggregate name, then a constant. For example, asstDimMapID 0
		// with an empty expression, an empty aggregate name and const type java.lang.Long selects
		// the Long constant branch.
		if (0 != asstDimMapID) {
			// 编译辅助资料映射
			this.getItemHandle = new AsstMapDataGetHandle<VchTplAsstDimFactorSource>(this.taskContext, asstDimMapID, assSourceList);
		} else if (StringUtils.isNotEmpty(this.acctItemMap.getExp())) {
			// 编译源单表达式。
			this.getItemHandle = new FormulaGetHandle<Object>(this.taskContext, this.acctItemMap.getExp(), null);
		} else if (StringUtils.isNotEmpty(this.acctItemMap.getVchTplAgrssName())) {
			// 支持上凭证字段
			this.getItemHandle = new AsstLongDirectoryGetHandle(this.taskContext, this.acctItemMap.getVchTplAgrss());
		} else if (Long.class.getName().equalsIgnoreCase(this.acctItemMap.getConstType())) {
			// A blank Long constant becomes "0", so "  " yields an AcctItemGetHandle holding 0L.
			// Non-numeric text makes Long.parseLong throw.
			if (StringUtils.isEmpty(constValue.trim())) {
				constValue = "0";
			}
			this.getItemHandle = new AcctItemGetHandle<Long>(this.taskContext, propName, Long.parseLong(constValue));
		}else {
			// Any other const type keeps the constant as a string.
			this.getItemHandle = new AcctItemGetHandle<String>(this.taskContext, propName, constValue);
		}
		if(this.isBizVoucher){
		}else {
			this.checkFilterHandle = new CheckAcctItemFilterHandle(this.taskContext, condition);
		}

		// Logs a localized summary filled with the flex name, condition, expression, source field
		// key and chosen constant, in that order.
		String logMessage = ResManager.loadKDString("核算项目：{0}，取值条件：{1}，取值公式：{2}，取值字段：{3}，常量值: {4}",
				"AcctItemCompiler_1", "fi-ai-mservice", new Object[0]);
		logMessage = MessageFormat.format(logMessage, this.flexName, condition, this.acctItemMap.getExp(), propName,
				constValue);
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
	public String getInfo() {
		return info;
	}

	
}
