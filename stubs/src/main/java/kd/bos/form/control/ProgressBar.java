// Stand-in for the platform class kd.bos.form.control.ProgressBar: a progress bar; once started, each `tick` in the shell asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
	private final List<ProgresssListener> listeners = new ArrayList<>();
	private boolean started;
	private int percent;
	private String text;

	public void addProgressListener(ProgresssListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public void setPercent(int percent, String text) {
		this.percent = percent;
		this.text = text;
	}

	/** One poll of the bar: the listeners report the progress. */
	public void tick() {
		ProgressEvent evt = new ProgressEvent(this);
		evt.setProgress(percent);
		for (ProgresssListener listener : new ArrayList<>(listeners))
			listener.onProgress(evt);
		percent = evt.getProgress();
		if (evt.getText() != null)
			text = evt.getText();
	}

	@Override
	public String toString() {
		return percent + "%" + (text == null ? "" : " " + text);
	}
}
