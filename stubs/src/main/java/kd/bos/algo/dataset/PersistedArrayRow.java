// Stand-in for the platform class kd.bos.algo.dataset.PersistedArrayRow: a row held as an array of values.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class PersistedArrayRow implements Row {

	private final RowMeta meta;
	private final Object[] values;

	public PersistedArrayRow(RowMeta meta, Object[] values, boolean copy) {
		this.meta = meta;
		this.values = copy ? values.clone() : values;
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public Object get(int index) {
		return values[index];
	}

	public Object[] values() {
		return values;
	}
}
