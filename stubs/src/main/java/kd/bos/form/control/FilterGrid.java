// Stand-in for the platform class kd.bos.form.control.FilterGrid: a grid for entering filter conditions over an entity's fields (its setup is kept).
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
	private String entityNumber;
	private List<String> filterFieldKeys;
	private List<Map<String, Object>> filterColumns;
	private FilterCondition filterCondition = new FilterCondition();

	/** The condition the user entered. */
	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition) {
		this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public void setFilterFieldKeys(List<String> filterFieldKeys) {
		this.filterFieldKeys = filterFieldKeys;
	}

	public void setFilterColumns(List<Map<String, Object>> filterColumns) {
		this.filterColumns = filterColumns;
	}
}
