// Stand-in for the platform class kd.bos.form.field.events.BeforeFilterF7SelectEvent: an F7 about to open in a filter panel; listeners add filters.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
	private final String fieldName;
	private final List<QFilter> qfilters = new ArrayList<>();

	public BeforeFilterF7SelectEvent(Object source, String fieldName) {
		super(source);
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void addCustomQFilter(QFilter filter) {
		qfilters.add(filter);
	}

	public List<QFilter> getQfilters() {
		return qfilters;
	}
}
