// Stand-in for the platform class kd.bos.algo.DataSetFactory: reads all rows of a JDBC result into a DataSet.
package kd.bos.algo;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataSetFactory {

	public static DataSet fromResultSet(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		Field[] fields = new Field[md.getColumnCount()];
		for (int i = 0; i < fields.length; i++) {
			Class<?> type;
			try {
				type = Class.forName(md.getColumnClassName(i + 1));
			} catch (ClassNotFoundException e) {
				type = Object.class;
			}
			fields[i] = new Field(md.getColumnLabel(i + 1), type == Clob.class ? String.class : type);
		}
		List<Object[]> rows = new ArrayList<>();
		while (rs.next()) {
			Object[] row = new Object[fields.length];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getObject(i + 1);
				if (row[i] instanceof Clob)
					row[i] = ((Clob) row[i]).getSubString(1, (int) ((Clob) row[i]).length());
			}
			rows.add(row);
		}
		return new DataSet(new RowMeta(fields), rows);
	}
}
