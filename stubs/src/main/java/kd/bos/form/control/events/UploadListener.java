// Stand-in for the platform class kd.bos.form.control.events.UploadListener: hears uploads to an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
	default void upload(UploadEvent evt) {
	}

	default void afterUpload(UploadEvent evt) {
	}

	default void remove(UploadEvent evt) {
	}

	default void afterRemove(UploadEvent evt) {
	}
}
