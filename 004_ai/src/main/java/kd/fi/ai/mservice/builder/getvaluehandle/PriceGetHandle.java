/*
 * Evaluates the unit-price formula for a voucher entry and returns it as a BigDecimal. Null or
 * unparseable results become zero.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * <p>
 * 单价处理器
 * </p>
 * 
 * 
 */
public class PriceGetHandle extends FormulaGetHandle<BigDecimal> {

	public PriceGetHandle(ISingleTaskContext taskContext, String formula) {
		super(taskContext, formula, new BigDecimal(Integer.toString(0)));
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
	public BigDecimal GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
		// Held as Object so that non-BigDecimal formula results can be converted below.
		Object o = super.GetVchFldValue(fldProperties, sourceRow, extRow);
		if (o == null) {
			return BigDecimal.ZERO;
		}
		if (o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		// For example, a Long 5 becomes 5 and a non-numeric string becomes zero.
		try {
			return new BigDecimal(o.toString());
		} catch (NumberFormatException ignored) {
			return BigDecimal.ZERO;
		}
	}

}
