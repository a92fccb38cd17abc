/*
 * Reads the exchange rate type as a Long through the inherited source-field lookup, passing 0 as
 * the default value. Compile, getVars and GetVchFldValue only delegate to the parent, so it
 * behaves like a plain source-field handler typed to Long.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
* @Description  : 汇率类型取值
*/
public class ExchangeRateTypeGetHandle extends SourceFieldGetHandle<Long> {

	/**
	 * @param taskContext
	 * @param propName
	 */
	public ExchangeRateTypeGetHandle(ISingleTaskContext taskContext, String propName) {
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
