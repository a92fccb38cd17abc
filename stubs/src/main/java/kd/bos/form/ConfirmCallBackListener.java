// Stand-in for the platform class kd.bos.form.ConfirmCallBackListener: the callback id of a confirmation and the plug-in to answer (every plug-in of the form when none is named).
package kd.bos.form;

public class ConfirmCallBackListener {
	private final String callBackId;
	private final IConfirmCallBack plugin;

	public ConfirmCallBackListener(String callBackId) {
		this(callBackId, null);
	}

	public ConfirmCallBackListener(String callBackId, IConfirmCallBack plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public IConfirmCallBack getPlugin() {
		return plugin;
	}
}
