// Stand-in for the platform class kd.bos.formula.excel.Literal: a number, string or boolean constant of a formula.
package kd.bos.formula.excel;

import java.math.BigDecimal;

import kd.bos.entity.function.UDFunctionVisitor;

public class Literal extends Expr {

	private final Object value;
	private final String text;

	private Literal(Object value, String text) {
		this.value = value;
		this.text = text;
	}

	/** A string constant; its text is the value in single quotes. */
	public static Literal createString(String value) {
		return new Literal(value, "'" + value + "'");
	}

	/** A whole number is a Long, as the ids a formula passes to functions are; any other a BigDecimal. */
	public static Literal createNumber(String text) {
		return new Literal(text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : new BigDecimal(text), text);
	}

	public static Literal createBoolean(boolean value) {
		return new Literal(value, String.valueOf(value));
	}

	public Object getValueObject() {
		return value;
	}

	@Override
	public void accept(UDFunctionVisitor visitor) {
	}

	@Override
	public String toString() {
		return text;
	}
}
