// Stand-in for the platform class kd.bos.form.func.AbstractFuncParamPlugIn: the plug-in of a function's parameter form: OK returns the function call it builds (getSetting) when checkSetting passes.
package kd.bos.form.func;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractFuncParamPlugIn extends AbstractFormPlugin {

	public String getFuncId() {
		return getView().getFormShowParameter().getCustomParam("funcid");
	}

	public String getEntityNumber() {
		return getView().getFormShowParameter().getCustomParam("entitynumber");
	}

	public String getSetting() {
		return null;
	}

	public Boolean checkSetting(StringBuilder message) {
		return Boolean.TRUE;
	}

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
	}

	@Override
	public void click(EventObject evt) {
		if (!"btnok".equalsIgnoreCase(((Control) evt.getSource()).getKey()))
			return;
		StringBuilder message = new StringBuilder();
		if (Boolean.TRUE.equals(checkSetting(message))) {
			getView().returnDataToParent(getSetting());
			getView().close();
		} else
			getView().showTipNotification(message.toString());
	}
}
