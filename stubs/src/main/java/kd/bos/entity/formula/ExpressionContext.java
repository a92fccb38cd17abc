// Stand-in for the platform class kd.bos.entity.formula.ExpressionContext: what a formula's variables are read from while it is evaluated; this base context knows no variables, contexts over data say what they hold.
package kd.bos.entity.formula;

public class ExpressionContext {

	/** Fills the value of the variable and answers true, or answers false when the context does not hold it. */
	public boolean tryGetValue(String name, OutValue<Object> value) {
		return false;
	}
}
