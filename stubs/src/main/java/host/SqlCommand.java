// Stand-in for the platform's host: the shell command "sql <statement>": prints the rows (names, then values, tab-separated) or the count changed.
package host;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SqlCommand {

	public static void register(Shell shell) {
		shell.register("sql", sql -> run(shell, sql));
	}

	private static void run(Shell shell, String sql) {
		String head = sql.trim().toLowerCase();
		DBRoute route = DBRoute.of("sys");
		if (!(head.startsWith("select") || head.startsWith("with") || head.startsWith("show") || head.startsWith("values"))) {
			shell.out.println(DB.update(route, sql, null) + " row(s) changed");
			return;
		}
		List<String> lines = DB.query(route, sql, rs -> {
			List<String> out = new ArrayList<>();
			ResultSetMetaData md = rs.getMetaData();
			StringBuilder line = new StringBuilder();
			for (int i = 1; i <= md.getColumnCount(); i++)
				line.append(i > 1 ? "\t" : "").append(md.getColumnLabel(i));
			out.add(line.toString());
			while (rs.next()) {
				line.setLength(0);
				for (int i = 1; i <= md.getColumnCount(); i++)
					line.append(i > 1 ? "\t" : "").append(rs.getString(i));
				out.add(line.toString());
			}
			return out;
		});
		lines.forEach(shell.out::println);
	}
}
