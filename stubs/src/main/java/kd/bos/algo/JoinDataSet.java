// Stand-in for the platform class kd.bos.algo.JoinDataSet: joins two DataSets on equal fields and selects from both sides.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {

	private final DataSet left, right;
	private final JoinType type;
	private final List<int[]> on = new ArrayList<>();
	private final List<Field> fields = new ArrayList<>();
	/** Per selected field: {side (0 left, 1 right), index}. */
	private final List<int[]> from = new ArrayList<>();

	JoinDataSet(DataSet left, DataSet right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	public JoinDataSet on(String leftField, String rightField) {
		on.add(new int[] { left.getRowMeta().getFieldIndex(leftField), right.getRowMeta().getFieldIndex(rightField) });
		return this;
	}

	/** Fields of either side, found on the left first; "field alias" renames. */
	public JoinDataSet select(String[] items) {
		for (String item : items) {
			String[] ea = DataSet.exprAlias(item);
			int i = left.getRowMeta().indexOf(ea[0]);
			add(i >= 0 ? 0 : 1, ea, i >= 0 ? i : right.getRowMeta().getFieldIndex(ea[0]));
		}
		return this;
	}

	public JoinDataSet select(String[] leftItems, String[] rightItems) {
		for (String item : leftItems) {
			String[] ea = DataSet.exprAlias(item);
			add(0, ea, left.getRowMeta().getFieldIndex(ea[0]));
		}
		for (String item : rightItems) {
			String[] ea = DataSet.exprAlias(item);
			add(1, ea, right.getRowMeta().getFieldIndex(ea[0]));
		}
		return this;
	}

	private void add(int side, String[] exprAlias, int index) {
		RowMeta meta = side == 0 ? left.getRowMeta() : right.getRowMeta();
		fields.add(new Field(exprAlias[1], meta.getField(index).getType()));
		from.add(new int[] { side, index });
	}

	public DataSet finish() {
		List<Object[]> rights = new ArrayList<>(right.rest());
		List<Object[]> out = new ArrayList<>();
		for (Object[] l : left.rest()) {
			boolean matched = false;
			for (Object[] r : rights) {
				if (matches(l, r)) {
					matched = true;
					out.add(row(l, r));
				}
			}
			if (!matched && type == JoinType.LEFT)
				out.add(row(l, null));
		}
		return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
	}

	private boolean matches(Object[] l, Object[] r) {
		for (int[] c : on)
			if (l[c[0]] == null || !Objects.equals(key(l[c[0]]), key(r[c[1]])))
				return false;
		return true;
	}

	/** Numbers of different classes compare by value. */
	private static Object key(Object v) {
		return v instanceof Number ? v.toString().replaceAll("\\.0*$", "") : v;
	}

	private Object[] row(Object[] l, Object[] r) {
		Object[] row = new Object[from.size()];
		for (int k = 0; k < row.length; k++) {
			int[] f = from.get(k);
			Object[] src = f[0] == 0 ? l : r;
			row[k] = src == null ? null : src[f[1]];
		}
		return row;
	}
}
