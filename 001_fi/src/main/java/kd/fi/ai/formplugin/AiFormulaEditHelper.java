/*
 * Extends the platform formula-edit helper with an insert that pads node ids with spaces and then
 * tells the client where to place the textarea cursor.
 */
package kd.fi.ai.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class AiFormulaEditHelper extends FormulaEditHelper {
	/**
	 * 在文本字段的光标位置插入节点标识，并把光标移到插入内容之后
	 */
	public static void insertExpression(IFormView view, String buttonKey, String textFieldKey, String nodeId) {
		int pos = getCursorIndex(view, buttonKey, textFieldKey);
		String expression = (String) view.getModel().getValue(textFieldKey);
		int cursorIndex = pos;
		// Blank text is replaced by the bare id, with the cursor at its end.
		if (StringUtils.isBlank(expression)) {
			expression = nodeId;
			cursorIndex = expression.length();
		} else {
			String insertStr = " " + nodeId + " ";
			expression = insertCharacter(expression, insertStr, pos);
			// The cursor lands after the padded insert; for example pos 5 and id abc give " abc "
			// and cursor 10.
			cursorIndex = pos + insertStr.length();
		}
		view.getModel().setValue(textFieldKey, expression);

		Map<String, Object> cursorMap = new HashMap<>();
		cursorMap.put("cursorIndex", cursorIndex);
		cursorMap.put("ctrlKey", textFieldKey);

		// 调用控件动作方法
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		// Queued client action that moves the cursor of the textFieldKey textarea to cursorIndex.
		proxy.addAction("setTextareaCursorPosition", cursorMap);

	}

}
