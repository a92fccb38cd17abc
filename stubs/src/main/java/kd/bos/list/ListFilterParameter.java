// Stand-in for the platform class kd.bos.list.ListFilterParameter: the filters a list queries with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
	private List<QFilter> qFilters = new ArrayList<>();
	private QFilter filter;

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	/** All its filters: the list's and the single one. */
	public List<QFilter> all() {
		List<QFilter> all = new ArrayList<>(qFilters);
		if (filter != null)
			all.add(filter);
		return all;
	}
}
