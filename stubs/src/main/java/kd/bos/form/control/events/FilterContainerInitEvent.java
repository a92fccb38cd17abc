// Stand-in for the platform class kd.bos.form.control.events.FilterContainerInitEvent: a filter panel being set up; its columns may be changed.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
	private final List<FilterColumn> commonFilterColumns;
	private final List<FilterColumn> schemeFilterColumns;

	public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
		super(source);
		this.commonFilterColumns = commonFilterColumns;
		this.schemeFilterColumns = schemeFilterColumns;
	}

	public List<FilterColumn> getCommonFilterColumns() {
		return commonFilterColumns;
	}

	public List<FilterColumn> getSchemeFilterColumns() {
		return schemeFilterColumns;
	}
}
