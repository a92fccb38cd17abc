// Stand-in for the platform class kd.bos.formula.excel.FunCall: a function call of a formula; its parameter array is shared, callers replace items in place.
package kd.bos.formula.excel;

import kd.bos.entity.function.UDFunctionVisitor;

public class FunCall extends Expr {

	private final String name;
	private final Expr[] params;

	public FunCall(String name, Expr[] params) {
		this.name = name;
		this.params = params;
	}

	public String getName() {
		return name;
	}

	public Expr[] getParams() {
		return params;
	}

	@Override
	public void accept(UDFunctionVisitor visitor) {
		visitor.visit(this);
		for (Expr param : params)
			param.accept(visitor);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < params.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(params[i]);
		}
		return sb.append(')').toString();
	}
}
