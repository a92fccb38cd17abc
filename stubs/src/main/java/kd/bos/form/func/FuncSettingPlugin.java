// Stand-in for the plug-in of the platform's function picker (bos_funcsetting): the formula editor's function tree; a function picked returns its call (a function without a parameter form: its name and empty parentheses) and closes.
package kd.bos.form.func;

import kd.bos.designer.botp.FormulaEdit;

public class FuncSettingPlugin extends FormulaEdit {

	@Override
	protected void functionPicked(String funcId, String call) {
		getView().returnDataToParent(call == null ? funcId + "()" : call);
		getView().close();
	}
}
