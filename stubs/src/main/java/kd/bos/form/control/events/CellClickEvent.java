// Stand-in for the platform class kd.bos.form.control.events.CellClickEvent: a cell of a grid clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {
	private final String fieldKey;
	private final int row;

	public CellClickEvent(Object source, String fieldKey, int row) {
		super(source);
		this.fieldKey = fieldKey;
		this.row = row;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public int getRow() {
		return row;
	}
}
