// Stand-in for the platform class kd.bos.form.control.events.RowClickEventListener: hears row clicks on an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
	default void entryRowClick(RowClickEvent evt) {
	}

	default void entryRowDoubleClick(RowClickEvent evt) {
	}
}
