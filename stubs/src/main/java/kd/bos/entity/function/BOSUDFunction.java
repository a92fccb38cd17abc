// Stand-in for the platform class kd.bos.entity.function.BOSUDFunction: a user-defined formula function; the engine calls it by name with the evaluated arguments.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

public interface BOSUDFunction {

	/** A new instance bound to the expression context of one evaluation. */
	BOSUDFunction getInstance(ExpressionContext expContext);

	String getName();

	Object call(Object... args);

	ExpressionContext getExpContext();
}
