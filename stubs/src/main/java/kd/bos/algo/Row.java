// Stand-in for the platform class kd.bos.algo.Row: one row of a DataSet, read by index or by field name.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

	RowMeta getRowMeta();

	Object get(int index);

	default Object get(String field) {
		return get(getRowMeta().getFieldIndex(field));
	}

	default String getString(int index) {
		Object v = get(index);
		return v == null ? null : v.toString();
	}

	default String getString(String field) {
		return getString(getRowMeta().getFieldIndex(field));
	}

	default Long getLong(String field) {
		Object v = get(field);
		if (v == null || v instanceof Long)
			return (Long) v;
		return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
	}

	default Integer getInteger(String field) {
		Object v = get(field);
		if (v == null || v instanceof Integer)
			return (Integer) v;
		return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
	}

	default BigDecimal getBigDecimal(String field) {
		Object v = get(field);
		if (v == null || v instanceof BigDecimal)
			return (BigDecimal) v;
		return new BigDecimal(v.toString().trim());
	}

	default Boolean getBoolean(String field) {
		Object v = get(field);
		if (v == null || v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return ((Number) v).intValue() != 0;
		String s = v.toString().trim();
		return s.equals("1") || s.equalsIgnoreCase("true");
	}
}
