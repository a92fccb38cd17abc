/*
 * One conditional row: a value expression and the condition that selects it, both starting as
 * empty expressions rather than null.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 按条件取值的一行：取值表达式及其条件
 */
public class VchFormulaFilterSetRow implements Serializable {
	private static final long serialVersionUID = -5124467215290542637L;
	/**
	 * Starts at 0 until a row id is set.
	 */
	private long pkValue = 0;
	private VchTplExpression fieldExp = new VchTplExpression();// 取值表达式
	/**
	 * An unset condition is an empty expression; getSingleField in VchExpireDate treats it as no
	 * condition through isBlank.
	 */
	private VchTplExpression filterSet = new VchTplExpression();// 条件

	@SimplePropertyAttribute
	public long getPkValue() {
		return pkValue;
	}

	public void setPkValue(long pkValue) {
		this.pkValue = pkValue;
	}

	@ComplexPropertyAttribute
	public VchTplExpression getFieldExp() {
		return fieldExp;
	}

	public void setFieldExp(VchTplExpression fieldExp) {
		this.fieldExp = fieldExp;
	}

	@ComplexPropertyAttribute
	public VchTplExpression getFilterSet() {
		return filterSet;
	}

	public void setFilterSet(VchTplExpression filterSet) {
		this.filterSet = filterSet;
	}
}
