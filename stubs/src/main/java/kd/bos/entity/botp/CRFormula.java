// Stand-in for the platform class kd.bos.entity.botp.CRFormula: a formula a user wrote: its expression, the expression in field names, a description.
package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CRFormula implements Serializable {
	private static final long serialVersionUID = 1L;
	private String expression;
	private String exprTran = "";
	private LocaleString description = new LocaleString();

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/** The expression with the field names a user reads. */
	public String getExprTran() {
		return exprTran;
	}

	public void setExprTran(String exprTran) {
		this.exprTran = exprTran;
	}

	public LocaleString getDescription() {
		return description;
	}

	public void setDescription(LocaleString description) {
		this.description = description;
	}
}
