// Stand-in for the platform class kd.bos.db.SqlBuilder: SQL text built in parts, with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		if (values != null)
			params.addAll(Arrays.asList(values));
		return this;
	}

	/** " column IN (?, ...)" with the values as parameters (a condition that holds for no row when there are none). */
	public SqlBuilder appendIn(String column, Object[] values) {
		if (values == null || values.length == 0)
			return append(" 1 = 0 ");
		sql.append(' ').append(column).append(" IN (");
		for (int i = 0; i < values.length; i++)
			sql.append(i == 0 ? "?" : ",?");
		sql.append(") ");
		params.addAll(Arrays.asList(values));
		return this;
	}

	public SqlBuilder appendIn(String column, Collection<?> values) {
		return appendIn(column, values == null ? null : values.toArray());
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
