// Stand-in for the platform class kd.bos.form.control.AttachmentPanel: a file upload panel; `upload <key> <file>` in the shell uploads to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
	private final List<UploadListener> listeners = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		listeners.add(listener);
	}

	public void upload(Object[] urls) {
		UploadEvent evt = new UploadEvent(this, urls);
		for (UploadListener listener : new ArrayList<>(listeners))
			listener.upload(evt);
		for (UploadListener listener : new ArrayList<>(listeners))
			listener.afterUpload(evt);
	}
}
