// Stand-in for the platform class kd.bos.list.events.ListRowClickListener: hears row clicks in a list.
package kd.bos.list.events;

public interface ListRowClickListener {
	default void listRowClick(ListRowClickEvent evt) {
	}

	default void listRowDoubleClick(ListRowClickEvent evt) {
	}
}
