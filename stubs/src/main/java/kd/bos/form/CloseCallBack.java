// Stand-in for the platform class kd.bos.form.CloseCallBack: whom to tell, under which action id, when a child form closes.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {
	private final Object plugin;
	private final String className;
	private final String actionId;

	public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
		this.plugin = plugin;
		this.className = plugin.getClass().getName();
		this.actionId = actionId;
	}

	/** The plug-in of that class in the parent form gets the callback. */
	public CloseCallBack(String className, String actionId) {
		this.plugin = null;
		this.className = className;
		this.actionId = actionId;
	}

	public Object getPlugin() {
		return plugin;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}
}
