// Stand-in for the platform class kd.bos.algo.RowMeta: the columns of a DataSet; names match without regard to case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

	private final Field[] fields;
	private final Map<String, Integer> index = new HashMap<>();

	public RowMeta(Field[] fields) {
		this.fields = fields;
		for (int i = fields.length - 1; i >= 0; i--)
			index.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field[] getFields() {
		return fields;
	}

	public Field getField(int i) {
		return fields[i];
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < names.length; i++)
			names[i] = fields[i].getName();
		return names;
	}

	/** The index of a field, or -1. */
	public int indexOf(String name) {
		Integer i = index.get(name.trim().toLowerCase(Locale.ROOT));
		return i == null ? -1 : i;
	}

	public int getFieldIndex(String name) {
		int i = indexOf(name);
		if (i < 0)
			throw new IllegalArgumentException("no field " + name + " in " + String.join(",", getFieldNames()));
		return i;
	}
}
