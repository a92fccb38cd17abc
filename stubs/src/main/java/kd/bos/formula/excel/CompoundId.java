// Stand-in for the platform class kd.bos.formula.excel.CompoundId: a variable of a formula, a name with dots such as entry.amount.
package kd.bos.formula.excel;

import kd.bos.entity.function.UDFunctionVisitor;

public class CompoundId extends Expr {

	private final String name;

	public CompoundId(String name) {
		this.name = name;
	}

	@Override
	public void accept(UDFunctionVisitor visitor) {
	}

	@Override
	public String toString() {
		return name;
	}
}
