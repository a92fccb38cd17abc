// Stand-in for the platform class kd.bos.form.events.FilterContainerInitArgs: a list's filter panel being set up.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
	private final FilterContainerInitEvent filterContainerInitEvent;

	public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
		super(filterContainerInitEvent.getSource());
		this.filterContainerInitEvent = filterContainerInitEvent;
	}

	public FilterContainerInitEvent getFilterContainerInitEvent() {
		return filterContainerInitEvent;
	}

	public List<FilterColumn> getCommonFilterColumns() {
		return filterContainerInitEvent.getCommonFilterColumns();
	}
}
