// Stand-in for the platform class kd.bos.formula.excel.BinaryExpr: two operands joined by an operator (+ - * / & comparisons and or).
package kd.bos.formula.excel;

import kd.bos.entity.function.UDFunctionVisitor;

public class BinaryExpr extends Expr {

	private final Expr left;
	private final String operator;
	private final Expr right;

	public BinaryExpr(Expr left, String operator, Expr right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Expr getLeft() {
		return left;
	}

	public String getOperator() {
		return operator;
	}

	public Expr getRight() {
		return right;
	}

	@Override
	public void accept(UDFunctionVisitor visitor) {
		left.accept(visitor);
		right.accept(visitor);
	}

	@Override
	public String toString() {
		return left + " " + operator + " " + right;
	}
}
