// Stand-in for the platform class kd.bos.algo.GroupbyDataSet: groups a DataSet's rows by fields and adds counts and sums.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

	private final DataSet source;
	private final int[] keys;
	private final List<Field> fields = new ArrayList<>();
	/** Per aggregate: the source field index, or -1 for a count. */
	private final List<Integer> aggregates = new ArrayList<>();

	GroupbyDataSet(DataSet source, String[] groupFields) {
		this.source = source;
		RowMeta meta = source.getRowMeta();
		keys = new int[groupFields.length];
		for (int k = 0; k < keys.length; k++) {
			keys[k] = meta.getFieldIndex(groupFields[k]);
			fields.add(meta.getField(keys[k]));
		}
	}

	public GroupbyDataSet count() {
		return count("count");
	}

	public GroupbyDataSet count(String alias) {
		fields.add(new Field(alias, Integer.class));
		aggregates.add(-1);
		return this;
	}

	public GroupbyDataSet sum(String field) {
		int i = source.getRowMeta().getFieldIndex(field);
		fields.add(new Field(source.getRowMeta().getField(i).getName(), BigDecimal.class));
		aggregates.add(i);
		return this;
	}

	public DataSet finish() {
		Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
		for (Object[] row : source.rest()) {
			Object[] key = new Object[keys.length];
			for (int k = 0; k < keys.length; k++)
				key[k] = row[keys[k]];
			Object[] out = groups.computeIfAbsent(Arrays.asList(key), x -> {
				Object[] r = Arrays.copyOf(key, fields.size());
				for (int a = 0; a < aggregates.size(); a++)
					r[keys.length + a] = aggregates.get(a) < 0 ? (Object) 0 : null;
				return r;
			});
			for (int a = 0; a < aggregates.size(); a++) {
				int c = keys.length + a, i = aggregates.get(a);
				if (i < 0)
					out[c] = (Integer) out[c] + 1;
				else if (row[i] != null)
					out[c] = (out[c] == null ? BigDecimal.ZERO : (BigDecimal) out[c]).add(new BigDecimal(row[i].toString()));
			}
		}
		return new DataSet(new RowMeta(fields.toArray(new Field[0])), new ArrayList<>(groups.values()));
	}
}
