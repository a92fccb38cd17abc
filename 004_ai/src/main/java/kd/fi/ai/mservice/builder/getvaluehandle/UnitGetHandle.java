/*
 * Reads a measurement unit id as a Long, with 0 as the default. Every override only delegates, so
 * behavior matches SourceFieldGetHandle: a blank name yields 0, the "newdate" and "lastdate" names
 * take their special meanings, and any other name is read from the source field.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 计量单位取值
 *
 */
public class UnitGetHandle extends SourceFieldGetHandle<Long> {

	public UnitGetHandle(ISingleTaskContext taskContext, String propName) {
		super(taskContext, propName, 0L);
	}

	@Override
	public void Compile() {
		super.Compile();
	}

	@Override
	public List<IVariableMode> getVars() {
		return super.getVars();
	}

	@Override
	public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
			DynamicObject extRow) {
		return super.GetVchFldValue(fldProperties, sourceRow, extRow);
	}
}
