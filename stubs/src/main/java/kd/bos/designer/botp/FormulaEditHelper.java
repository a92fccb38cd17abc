// Stand-in for the platform class kd.bos.designer.botp.FormulaEditHelper: edits the expression text of a formula editor at the cursor (the shell's cursor is at the end of the text).
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {

	public static void insertExpression(IFormView view, String sourceKey, String expressionKey, String text) {
		Object old = view.getModel().getValue(expressionKey);
		String expression = old == null ? "" : old.toString();
		view.getModel().setValue(expressionKey, insertCharacter(expression, text, getCursorIndex(view, sourceKey, expressionKey)));
	}

	/** Where the cursor is in the text field: its end. */
	protected static int getCursorIndex(IFormView view, String sourceKey, String fieldKey) {
		Object value = view.getModel().getValue(fieldKey);
		return value == null ? 0 : value.toString().length();
	}

	protected static String insertCharacter(String text, String insert, int index) {
		int at = Math.max(0, Math.min(index, text.length()));
		return text.substring(0, at) + insert + text.substring(at);
	}
}
