/*
 * Gives voucher summary text the same dynamic-text handling as its parent, including the
 * approval-opinion tags filled from workflow records. Every override only calls the parent, and
 * the constructor passes the template text and default value straight through, so summaries
 * compile and evaluate like any dynamic text.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 摘要取值处理器
 * 
 */
public class ExplanationGetHandle extends DynamicTextGetHandle {

	/**
	 * @param taskContext
	 * @param dynamicText
	 * @param defValue
	 */
	public ExplanationGetHandle(ISingleTaskContext taskContext, String dynamicText, String defValue) {
		super(taskContext, dynamicText, defValue);
	}

	@Override
	public List<IVariableMode> getVars() {
		return super.getVars();
	}

	@Override
	public void Compile() {
		super.Compile();

	}

	@Override
	public String GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
			DynamicObject extRow) {
		return super.GetVchFldValue(fldProperties, sourceRow, extRow);
	}

}
