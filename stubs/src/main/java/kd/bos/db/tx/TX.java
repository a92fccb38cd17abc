// Stand-in for the platform class kd.bos.db.tx.TX: opens transaction scopes on the thread (required joins the current one, requiresNew starts its own, notSupported runs without).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {

	private static final ThreadLocal<Deque<TXHandle>> scopes = ThreadLocal.withInitial(ArrayDeque::new);

	public static TXHandle required() {
		return required(null);
	}

	public static TXHandle required(String name) {
		TXHandle current = scopes.get().peek();
		return current != null && current.tx != null ? push(new TXHandle(current.tx, false)) : begin();
	}

	public static TXHandle requiresNew() {
		return begin();
	}

	public static TXHandle requiresNew(String name) {
		return begin();
	}

	public static TXHandle notSupported() {
		return push(new TXHandle(null, false));
	}

	/** The connection of the thread's transaction; null outside one. */
	public static Connection currentConnection() {
		TXHandle current = scopes.get().peek();
		return current == null || current.tx == null ? null : current.tx.connection;
	}

	private static TXHandle begin() {
		TXHandle.Tx tx = new TXHandle.Tx();
		try {
			tx.connection = DB.newConnection();
			tx.connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new IllegalStateException("cannot begin a transaction: " + e.getMessage(), e);
		}
		return push(new TXHandle(tx, true));
	}

	private static TXHandle push(TXHandle handle) {
		scopes.get().push(handle);
		return handle;
	}

	static void pop(TXHandle handle) {
		scopes.get().remove(handle);
	}
}
