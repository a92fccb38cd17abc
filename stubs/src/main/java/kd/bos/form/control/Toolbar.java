// Stand-in for the platform class kd.bos.form.control.Toolbar: a toolbar and the listeners of its item clicks (`item <key>` in the shell).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public void addItemClickListener(ItemClickListener listener) {
		if (!itemClickListeners.contains(listener))
			itemClickListeners.add(listener);
	}

	public List<ItemClickListener> getItemClickListeners() {
		return itemClickListeners;
	}
}
