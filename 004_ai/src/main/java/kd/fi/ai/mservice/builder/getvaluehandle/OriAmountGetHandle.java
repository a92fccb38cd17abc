/*
 * Gives the original-currency amount of a voucher entry, either from a formula or as an
 * auto-calculated placeholder. A blank formula or "@autoCal" (any case) selects a constant of the
 * default zero and sets autoCal, and any other text is evaluated as a formula. Results are
 * normalized to BigDecimal.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;

/**
 * <p>原币金额处理</p>
 * 
 *
 */
public class OriAmountGetHandle extends FormulaGetHandle<BigDecimal> {

	private boolean autoCal;

	
	public OriAmountGetHandle(ISingleTaskContext taskContext, String formula) {

		super(taskContext, formula, new BigDecimal(Integer.toString(0)));
	}

	public boolean isAutoCal() {

		return this.autoCal;
	}
	
	@Override
	public void Compile() {

		if (StringUtils.isBlank(formula) || "@autoCal".equalsIgnoreCase(formula)) {
			valueMode = new ConstMode<BigDecimal>(defValue);
			autoCal = true;
			description = ResManager.loadKDString("自动计算", "OriAmountGetHandle_0", "fi-ai-mservice", new Object[0]);
		} else {
			valueMode = new FormulaMode<BigDecimal>(taskContext, formula);
			description = String.format(ResManager.loadKDString("取计算公式的值：%s", "OriAmountGetHandle_1", "fi-ai-mservice", new Object[0]), formula);
		}
	}

	@Override
	public BigDecimal GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
			DynamicObject extRow) {

		// The result is held as Object so that any type the formula produces can be normalized
		// below.
		Object o = super.GetVchFldValue(fldProperties, sourceRow, extRow);
		if (o == null) {
			return BigDecimal.ZERO;
		}

		if (o instanceof BigDecimal) {
			return (BigDecimal) o;
		}

		// Other types are parsed from their text: "12.50" becomes 12.50, while text that is not a
		// number yields zero.
		try {
			return new BigDecimal(o.toString());
		} catch (NumberFormatException ignored) {
			return BigDecimal.ZERO;
		}
	}

}
