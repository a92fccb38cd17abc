// Stand-in for the platform class kd.bos.ext.fi.accountref.AccountTableRef: an organisation's move from an old account table to a new one, with the new account of each old one.
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AccountTableRef implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long oldAccountTableId;
	private final long newAccountTableId;
	private final AccountRef accountRef;

	public AccountTableRef(long oldAccountTableId, long newAccountTableId, Map<Long, Long> oldAndNewAccountRef) {
		this.oldAccountTableId = oldAccountTableId;
		this.newAccountTableId = newAccountTableId;
		this.accountRef = new AccountRef(oldAndNewAccountRef);
	}

	public long getOldAccountTableId() {
		return oldAccountTableId;
	}

	public long getNewAccountTableId() {
		return newAccountTableId;
	}

	public AccountRef getAccountRef() {
		return accountRef;
	}

	/** The new account of the old one; null when it has none. */
	public Long getNewAccountId(Long oldAccountId) {
		return accountRef.getOldAndNewAccountRef().get(oldAccountId);
	}

	public Set<Long> getOldAccountIdSet() {
		return accountRef.getOldAndNewAccountRef().keySet();
	}

	/** The new account of each old account. */
	public static class AccountRef implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Map<Long, Long> oldAndNewAccountRef;

		public AccountRef(Map<Long, Long> oldAndNewAccountRef) {
			this.oldAndNewAccountRef = new HashMap<>();
			// ids given as other numbers or texts (a map read from JSON) are kept as longs
			for (Map.Entry<?, ?> ref : ((Map<?, ?>) oldAndNewAccountRef).entrySet())
				this.oldAndNewAccountRef.put(Long.valueOf(ref.getKey().toString()), Long.valueOf(ref.getValue().toString()));
		}

		public Map<Long, Long> getOldAndNewAccountRef() {
			return oldAndNewAccountRef;
		}
	}
}
