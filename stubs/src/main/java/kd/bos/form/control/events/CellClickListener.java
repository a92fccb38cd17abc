// Stand-in for the platform class kd.bos.form.control.events.CellClickListener: hears cell clicks on a grid.
package kd.bos.form.control.events;

public interface CellClickListener {
	default void cellClick(CellClickEvent evt) {
	}

	default void cellDoubleClick(CellClickEvent evt) {
	}
}
