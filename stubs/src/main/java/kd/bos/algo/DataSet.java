// Stand-in for the platform class kd.bos.algo.DataSet: rows in memory, read once through one cursor, with the operations callers use.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.dataset.PersistedArrayRow;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

	private final RowMeta meta;
	private final List<Object[]> rows;
	private int cursor;

	public DataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	/** The rows not read yet. */
	List<Object[]> rest() {
		return rows.subList(cursor, rows.size());
	}

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return new PersistedArrayRow(meta, rows.get(cursor++), false);
	}

	/** Reads the rows through the same cursor as next(): a DataSet is read once. */
	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public void close() {
		cursor = rows.size();
	}

	public boolean isEmpty() {
		return !hasNext();
	}

	public DataSet copy() {
		return new DataSet(meta, new ArrayList<>(rest()));
	}

	/** The number of non-null values of a field (distinct ones if asked). */
	public int count(String field, boolean distinct) {
		int i = meta.getFieldIndex(field);
		Set<Object> seen = new HashSet<>();
		int n = 0;
		for (Object[] row : rest())
			if (row[i] != null && (!distinct || seen.add(row[i])))
				n++;
		return n;
	}

	/** Items "field", "field alias", "field as alias", or a literal with an alias ("0l fid", "'A' status"). */
	public DataSet select(String... items) {
		int n = items.length;
		Field[] fields = new Field[n];
		int[] from = new int[n];
		Object[] constants = new Object[n];
		for (int k = 0; k < n; k++) {
			String[] ea = exprAlias(items[k]);
			from[k] = meta.indexOf(ea[0]);
			if (from[k] < 0)
				constants[k] = literal(ea[0]);
			fields[k] = new Field(ea[1], from[k] < 0 ? (constants[k] == null ? Object.class : constants[k].getClass())
					: meta.getField(from[k]).getType());
		}
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rest()) {
			Object[] r = new Object[n];
			for (int k = 0; k < n; k++)
				r[k] = from[k] < 0 ? constants[k] : row[from[k]];
			out.add(r);
		}
		return new DataSet(new RowMeta(fields), out);
	}

	/** Items "field", "field asc", "field desc"; nulls first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DataSet orderBy(String[] items) {
		Comparator<Object[]> order = (a, b) -> 0;
		for (String item : items) {
			String[] w = item.trim().split("\\s+");
			int i = meta.getFieldIndex(w[0]);
			Comparator<Object[]> c = (a, b) -> a[i] == null ? (b[i] == null ? 0 : -1)
					: b[i] == null ? 1 : ((Comparable) a[i]).compareTo(b[i]);
			order = order.thenComparing(w.length > 1 && w[1].equalsIgnoreCase("desc") ? c.reversed() : c);
		}
		List<Object[]> out = new ArrayList<>(rest());
		out.sort(order);
		return new DataSet(meta, out);
	}

	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSet(this, fields);
	}

	public JoinDataSet join(DataSet right, JoinType type) {
		return new JoinDataSet(this, right, type);
	}

	/** The rows with one more field: a literal (or a copy of a field) under a name. */
	public DataSet addField(String expr, String name) {
		String[] items = Arrays.copyOf(meta.getFieldNames(), meta.getFieldCount() + 1);
		items[items.length - 1] = expr + " " + name;
		return select(items);
	}

	/** "expr", "expr alias" or "expr as alias" (the alias is the last word). */
	static String[] exprAlias(String item) {
		String s = item.trim();
		int sp = Math.max(s.lastIndexOf(' '), s.lastIndexOf('\t'));
		if (sp < 0)
			return new String[] { s, s };
		String expr = s.substring(0, sp).trim();
		if (expr.toLowerCase().endsWith(" as"))
			expr = expr.substring(0, expr.length() - 3).trim();
		return new String[] { expr, s.substring(sp + 1) };
	}

	private Object literal(String s) {
		if (s.equalsIgnoreCase("null"))
			return null;
		if (s.length() > 1 && s.startsWith("'") && s.endsWith("'"))
			return s.substring(1, s.length() - 1).replace("''", "'");
		try {
			if (s.endsWith("l") || s.endsWith("L"))
				return Long.valueOf(s.substring(0, s.length() - 1));
			return s.contains(".") ? new BigDecimal(s) : Integer.valueOf(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("no field " + s + " in " + String.join(",", meta.getFieldNames()));
		}
	}
}
