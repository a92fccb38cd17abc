// Stand-in for the platform class kd.bos.entity.datamodel.TableValueSetter: values of several new entry rows, by field, for batchCreateNewEntryRow.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
	private final Map<String, List<Object>> columns = new LinkedHashMap<>();

	public TableValueSetter(String... fields) {
		for (String field : fields)
			addField(field);
	}

	public void addField(String field, Object... values) {
		List<Object> column = columns.computeIfAbsent(field, k -> new ArrayList<>());
		for (Object value : values)
			column.add(value);
	}

	/** The values of one more row, in the order the fields were added. */
	public void addRow(Object... values) {
		int row = getCount();
		int i = 0;
		for (List<Object> column : columns.values()) {
			while (column.size() < row)
				column.add(null);
			column.add(i < values.length ? values[i] : null);
			i++;
		}
	}

	public void set(String field, Object value, int row) {
		List<Object> column = columns.computeIfAbsent(field, k -> new ArrayList<>());
		while (column.size() <= row)
			column.add(null);
		column.set(row, value);
	}

	public int getCount() {
		int count = 0;
		for (List<Object> column : columns.values())
			count = Math.max(count, column.size());
		return count;
	}

	/** The fields with a value in the row (null where none was given). */
	public Map<String, Object> getRow(int row) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (Map.Entry<String, List<Object>> column : columns.entrySet())
			values.put(column.getKey(), row < column.getValue().size() ? column.getValue().get(row) : null);
		return values;
	}
}
