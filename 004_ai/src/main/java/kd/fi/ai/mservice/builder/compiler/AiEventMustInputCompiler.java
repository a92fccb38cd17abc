/*
 * Compiles the filter condition of each required-input field into a condition handle, one per
 * field key, and records the fields these checks need.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.Map;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.AutoMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

/**
 * 单据级必输项分录级必输项处理 - 编译器
 * 
 *
 */
public class AiEventMustInputCompiler extends AbstractCompiler {
	/**
	 * 字段对应的条件取值 Handle
	 */
	private Map<String, ConditionGetHandle> fieldConditionMap = new HashMap<>(16);
	/**
	 * 字段对应的过滤条件表达式
	 */
	private Map<String, String> fieldFilterMap = new HashMap<>(16);

	/**
	 * The given map replaces the default empty one. It maps each field key to its filter
	 * expression and is read by DoCompolier.
	 */
	public AiEventMustInputCompiler(ISingleTaskContext taskContext, Map<String, String> fieldFilterMap) {
		super(taskContext);
		this.fieldFilterMap = fieldFilterMap;
	}

	@Override
	protected void DoParseFields() {
		super.DoParseFields();
		// The number field is always added, even when no field filters are given.
		IGetValueMode<Object> modeInit = new AutoMode<>(this.taskContext, "number");
		BuildHelper.AddVarsToFldList(this.selectedFields, modeInit.getVars());
		// Each field's own value is added together with the variables its condition reads.
		for (Map.Entry<String, ConditionGetHandle> fieldConditionHandle : fieldConditionMap.entrySet()) {
			ConditionGetHandle valueHandle = fieldConditionHandle.getValue();
			IGetValueMode<Object> mode = new AutoMode<>(this.taskContext, fieldConditionHandle.getKey());
			BuildHelper.AddVarsToFldList(this.selectedFields, mode.getVars());
			BuildHelper.AddVarsToFldList(this.selectedFields, valueHandle.getVars());
		}
	}

	@Override
	protected void DoCompolier() {
		super.DoCompolier();
		for (Map.Entry<String, String> entrySet : fieldFilterMap.entrySet()) {
			String condition = entrySet.getValue();
			// Each compile puts one handle per field key, replacing any handle already stored
			// under that key.
			fieldConditionMap.put(entrySet.getKey(), new ConditionGetHandle(this.taskContext, condition, true));
		}
	}

	public Map<String, ConditionGetHandle> getFieldConditionMap() {
		return fieldConditionMap;
	}

	public void setFieldConditionMap(Map<String, ConditionGetHandle> fieldConditionMap) {
		this.fieldConditionMap = fieldConditionMap;
	}

}
