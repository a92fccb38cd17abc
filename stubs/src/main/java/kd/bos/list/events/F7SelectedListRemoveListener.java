// Stand-in for the platform class kd.bos.list.events.F7SelectedListRemoveListener: hears items removed from an F7's selected-items box.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
	void RemoveClick(F7SelectedListRemoveEvent evt);
}
