// Stand-in for the platform class kd.bos.list.events.F7SelectedListRemoveEvent: an item (or all) removed from the selected-items box of an F7 list.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
	private final Object param;

	public F7SelectedListRemoveEvent(Object source, Object param) {
		super(source);
		this.param = param;
	}

	public Object getParam() {
		return param;
	}
}
