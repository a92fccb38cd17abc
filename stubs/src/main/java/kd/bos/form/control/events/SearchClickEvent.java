// Stand-in for the platform class kd.bos.form.control.events.SearchClickEvent: the search button of a filter panel clicked.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchClickEvent extends EventObject {
	private final Map<String, List<Map<String, List<Object>>>> filterValues;
	private final Map<String, List<Object>> currentCommonFilter;

	public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues,
			Map<String, List<Object>> currentCommonFilter) {
		super(source);
		this.filterValues = filterValues;
		this.currentCommonFilter = currentCommonFilter;
	}

	/** The common filter the user just set: FieldName and Value lists. */
	public Map<String, List<Object>> getCurrentCommonFilter() {
		return currentCommonFilter;
	}

	public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
		return filterValues;
	}
}
