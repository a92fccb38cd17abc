// Stand-in for the platform class kd.bos.form.control.events.ProgressEvent: a progress bar asks for its value.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
	private int progress;
	private String text;

	public ProgressEvent(Object source) {
		super(source);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
