// Stand-in for the platform class kd.bos.form.events.HyperLinkClickArgs: a hyperlink clicked in a list; cancelling stops the list opening the bill.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
	private final HyperLinkClickEvent hyperLinkClickEvent;
	private boolean cancel;

	public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
		super(hyperLinkClickEvent.getSource());
		this.hyperLinkClickEvent = hyperLinkClickEvent;
	}

	public HyperLinkClickEvent getHyperLinkClickEvent() {
		return hyperLinkClickEvent;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
