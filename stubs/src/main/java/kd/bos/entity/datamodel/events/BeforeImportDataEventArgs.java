// Stand-in for the platform class kd.bos.entity.datamodel.events.BeforeImportDataEventArgs: one imported row's source values, before they go into the form; a plug-in may rewrite or refuse them.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs {
	private final Map<String, Object> sourceData;
	private final Map<String, Object> option;
	private boolean cancel;
	private String cancelMessage;

	public BeforeImportDataEventArgs(Map<String, Object> sourceData, Map<String, Object> option) {
		this.sourceData = sourceData;
		this.option = option;
	}

	public Map<String, Object> getSourceData() {
		return sourceData;
	}

	public Map<String, Object> getOption() {
		return option;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
}
