// Stand-in for the platform class kd.bos.formula.excel.Expr: a node of a parsed formula; toString gives formula text back.
package kd.bos.formula.excel;

import kd.bos.entity.function.UDFunctionVisitor;

public abstract class Expr {

	/** Hands every function call in this tree to the visitor. */
	public abstract void accept(UDFunctionVisitor visitor);
}
