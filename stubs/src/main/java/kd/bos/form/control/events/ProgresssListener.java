// Stand-in for the platform class kd.bos.form.control.events.ProgresssListener: hears a progress bar's ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {
	void onProgress(ProgressEvent evt);
}
