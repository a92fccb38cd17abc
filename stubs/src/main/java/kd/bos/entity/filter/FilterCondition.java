// Stand-in for the platform class kd.bos.entity.filter.FilterCondition: the rows of a filter condition (stored as JSON {"filterRow":[...],"forList":false}).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
	private List<SimpleFilterRow> filterRow = new ArrayList<>();
	private boolean forList;

	public List<SimpleFilterRow> getFilterRow() {
		return filterRow;
	}

	public void setFilterRow(List<SimpleFilterRow> filterRow) {
		this.filterRow = filterRow;
	}

	public boolean isForList() {
		return forList;
	}

	public void setForList(boolean forList) {
		this.forList = forList;
	}
}
