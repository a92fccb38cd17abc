// Stand-in for the platform class kd.bos.form.events.FilterContainerSearchClickArgs: the search button of a list's filter panel clicked.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends EventObject {
	private final SearchClickEvent searchClickEvent;

	public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
		super(searchClickEvent.getSource());
		this.searchClickEvent = searchClickEvent;
	}

	public SearchClickEvent getSearchClickEvent() {
		return searchClickEvent;
	}
}
