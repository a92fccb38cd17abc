// Stand-in for the platform class kd.bos.formula.excel.FormulaException: a formula that does not parse or cannot be evaluated.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FormulaException(String message) {
		super(message);
	}

	public FormulaException(String message, Throwable cause) {
		super(message, cause);
	}
}
