// Stand-in for the platform class kd.bos.formula.excel.Paren: an expression in parentheses.
package kd.bos.formula.excel;

import kd.bos.entity.function.UDFunctionVisitor;

public class Paren extends Expr {

	private final Expr expr;

	public Paren(Expr expr) {
		this.expr = expr;
	}

	public Expr getExpr() {
		return expr;
	}

	@Override
	public void accept(UDFunctionVisitor visitor) {
		expr.accept(visitor);
	}

	@Override
	public String toString() {
		return "(" + expr + ")";
	}
}
