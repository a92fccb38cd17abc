// Stand-in for the platform class kd.bos.entity.report.FilterInfo: the filter values of a report query (the report form's fields) and the filter grid's filters by entity.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
	private final Map<String, Object> values = new HashMap<>();
	private final Map<String, QFilter> commFilter = new HashMap<>();

	public void addValue(String name, Object value) {
		values.put(name, value);
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	/** A number value, or the id of a base data value; 0 when empty. */
	public long getLong(String name) {
		Object value = values.get(name);
		if (value instanceof DynamicObject)
			value = ((DynamicObject) value).getPkValue();
		return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
	}

	public Map<String, QFilter> getCommFilter() {
		return commFilter;
	}
}
