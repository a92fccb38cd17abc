// Stand-in for the platform class kd.bos.form.func.FuncSettingHelper: opens the function picker (bos_funcsetting) over a form; what it returns (a function call) goes to the close callback.
package kd.bos.form.func;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FuncSettingHelper {

	public static void show(String functionTypesXml, String entityNumber, String treeNodesJson, Object context,
			IFormView view, CloseCallBack closeCallBack) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_funcsetting");
		parameter.setCustomParam("functiontypes", functionTypesXml);
		parameter.setCustomParam("entitynumber", entityNumber);
		parameter.setCustomParam("treenodes", treeNodesJson);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(closeCallBack);
		view.showForm(parameter);
	}
}
