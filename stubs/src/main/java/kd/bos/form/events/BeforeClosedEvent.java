// Stand-in for the platform class kd.bos.form.events.BeforeClosedEvent: a form about to close; a plug-in may keep it open.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
	private boolean cancel;

	public BeforeClosedEvent(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/** Whether closing asks to save changed data (the shell never asks). */
	public void setCheckDataChange(boolean checkDataChange) {
	}
}
