// Stand-in for the platform class kd.bos.list.F7SelectedList: the box of items chosen so far in an F7 form.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
	private final List<ValueTextItem> items = new ArrayList<>();
	private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
	private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

	public List<ValueTextItem> getItems() {
		return items;
	}

	public void addItems(List<ValueTextItem> newItems) {
		items.clear();
		items.addAll(newItems);
	}

	public void removeAllItems() {
		items.clear();
	}

	public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
		removeListeners.add(listener);
	}

	public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
		removeAllListeners.add(listener);
	}

	/** The user removes one item (by value), or all when value is null. */
	public void remove(String value) {
		F7SelectedListRemoveEvent evt = new F7SelectedListRemoveEvent(this, value);
		for (F7SelectedListRemoveListener listener : new ArrayList<>(value == null ? removeAllListeners : removeListeners))
			listener.RemoveClick(evt);
	}
}
