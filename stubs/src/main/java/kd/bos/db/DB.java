// Stand-in for the platform class kd.bos.db.DB: runs SQL on the one in-memory H2 database of this process (routes are ignored), in the thread's transaction (see TX).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetFactory;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {

	/** PostgreSQL mode runs the code's SQL as written; names are kept lower case; TO_DATE(text) is ours. */
	public static final String URL = "jdbc:h2:mem:ai;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;"
			+ "BUILTIN_ALIAS_OVERRIDE=TRUE;LOCK_TIMEOUT=10000";
	/** The one id counter of the process (ORM and SQL alike). */
	private static final AtomicLong ids = new AtomicLong(10_000_000_000L);
	private static final ThreadLocal<Connection> autoCommit = new ThreadLocal<>();
	private static volatile boolean started;

	/** A new connection to the database (the first one sets the database up and boots the stand-in). */
	public static Connection newConnection() throws SQLException {
		Connection c = DriverManager.getConnection(URL);
		if (!started)
			start(c);
		return c;
	}

	private static synchronized void start(Connection c) throws SQLException {
		if (started)
			return;
		started = true;
		try (Statement s = c.createStatement()) {
			for (String[] alias : SqlFunctions.ALIASES)
				s.execute("CREATE ALIAS IF NOT EXISTS " + alias[0] + " FOR '" + SqlFunctions.class.getName() + "." + alias[1] + "'");
		}
		host.Boot.start();
	}

	/** The connection of the thread's transaction, else the thread's auto-commit connection. */
	private static Connection connection() throws SQLException {
		Connection c = TX.currentConnection();
		if (c != null)
			return c;
		c = autoCommit.get();
		if (c == null || c.isClosed()) {
			c = newConnection();
			autoCommit.set(c);
		}
		return c;
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			return handler.handle(rs);
		} catch (Exception e) {
			throw error(e, sql);
		}
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, DataSetFactory::fromResultSet);
	}

	/** Runs a statement; true when it gave a result set (as JDBC's execute). */
	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.execute();
		} catch (Exception e) {
			throw error(e, sql);
		}
	}

	public static boolean execute(DBRoute route, SqlBuilder sql) {
		return execute(route, sql.getSQL(), sql.getParams());
	}

	/** Runs an update; the count of rows changed. */
	public static int update(DBRoute route, String sql, Object[] params) {
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.executeUpdate();
		} catch (Exception e) {
			throw error(e, sql);
		}
	}

	/** Runs one statement for each parameter row; the counts changed. */
	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
		try (PreparedStatement ps = prepare(sql, null)) {
			for (Object[] row : paramRows) {
				bind(ps, row);
				ps.addBatch();
			}
			return paramRows.isEmpty() ? new int[0] : ps.executeBatch();
		} catch (Exception e) {
			throw error(e, sql);
		}
	}

	/** New long ids (one counter for every table). */
	public static long[] genLongIds(String tableName, int count) {
		long[] result = new long[count];
		for (int i = 0; i < count; i++)
			result[i] = ids.incrementAndGet();
		return result;
	}

	public static long genLongId(String tableName) {
		return genLongIds(tableName, 1)[0];
	}

	private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = connection().prepareStatement(sql);
		bind(ps, params);
		return ps;
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null)
			return;
		for (int i = 0; i < params.length; i++) {
			Object v = params[i];
			if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date))
				v = new java.sql.Timestamp(((java.util.Date) v).getTime());
			else if (v instanceof Character || v instanceof Enum || v instanceof StringBuilder)
				v = v.toString();
			ps.setObject(i + 1, v);
		}
	}

	private static RuntimeException error(Exception e, String sql) {
		if (e instanceof RuntimeException && !(e instanceof IllegalArgumentException))
			return (RuntimeException) e;
		return new KDException(e, new ErrorCode("bos.db.sql", "%s"), e.getMessage() + " [SQL: " + sql + "]");
	}
}
