/*
 * Returns one fixed value, set at construction, for every row, whatever source or extra row is
 * passed in. It has no variables, so getVars hands back a new empty list on each call, and Compile
 * does nothing because there is nothing to prepare.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 
 * 按值类型取值处理器
 *
 */
public class FixGetHandle<T> extends AbstractGetValueHandle<T> {

	/**
	 * 值
	 */
	protected T value;

	/**
	 * @param taskContext
	 * @param value
	 */
	public FixGetHandle(ISingleTaskContext taskContext, T value) {
		super(taskContext);
		this.value = value;
	}

	@Override
	public List<IVariableMode> getVars() {
		return new ArrayList<IVariableMode>();
	}

	@Override
	public void Compile() {

	}

	@Override
	public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
			DynamicObject extRow) {

		return this.value;
	}

}
