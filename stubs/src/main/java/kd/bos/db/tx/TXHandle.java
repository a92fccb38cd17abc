// Stand-in for the platform class kd.bos.db.tx.TXHandle: one opened transaction scope; closing it commits what it owns, unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

	/** A database transaction, shared by the scopes that joined it. */
	static class Tx {
		Connection connection;
		boolean rollback;
	}

	final Tx tx;
	private final boolean owner;
	private boolean closed;

	TXHandle(Tx tx, boolean owner) {
		this.tx = tx;
		this.owner = owner;
	}

	/** The whole transaction is rolled back when its owner closes. */
	public void markRollback() {
		if (tx != null)
			tx.rollback = true;
	}

	public boolean isRollback() {
		return tx != null && tx.rollback;
	}

	@Override
	public void close() {
		if (closed)
			return;
		closed = true;
		TX.pop(this);
		if (!owner || tx == null)
			return;
		try (Connection c = tx.connection) {
			if (tx.rollback)
				c.rollback();
			else
				c.commit();
		} catch (SQLException e) {
			throw new IllegalStateException("transaction end failed: " + e.getMessage(), e);
		}
	}
}
