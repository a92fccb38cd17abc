/*
 * Adds an expression type, Formula by default, to the inherited condition, together with a test
 * for a condition that holds nothing.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;

public class VchTplExpression extends CRCondition implements Serializable {
	private static final long serialVersionUID = 2247498713986153612L;

	private ExpressionType exprType = ExpressionType.Formula;

	@SimplePropertyAttribute
	public ExpressionType getExprType() {
		return exprType;
	}

	public void setExprType(ExpressionType exprType) {
		this.exprType = exprType;
	}

	/**
	 * True only when the expression text is blank and the filter condition is either null or has
	 * zero rows.
	 */
	public boolean isBlank() {
		return StringUtils.isBlank(this.getExpression())
				&& (getFilterCondition() == null || getFilterCondition().getFilterRow().size() == 0);
	}
}
