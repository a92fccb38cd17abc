// Stand-in for the platform class kd.bos.form.events.SetFilterEvent: the filters a list is about to query with; plug-ins add to them.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
	private final List<QFilter> qFilters;
	private final QFilter mainOrgQFilter;
	private final String fieldName;

	public SetFilterEvent(Object source, List<QFilter> qFilters, QFilter mainOrgQFilter) {
		this(source, qFilters, mainOrgQFilter, null);
	}

	/** The filters of the F7 of one filter panel field. */
	public SetFilterEvent(Object source, List<QFilter> qFilters, QFilter mainOrgQFilter, String fieldName) {
		super(source);
		this.qFilters = qFilters;
		this.mainOrgQFilter = mainOrgQFilter;
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public QFilter getMainOrgQFilter() {
		return mainOrgQFilter;
	}
}
