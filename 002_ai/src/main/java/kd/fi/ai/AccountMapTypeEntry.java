package kd.fi.ai;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of an account mapping: the masterids of its mapped field values by field key, and the
 * account they map to. The sort index is the mapping level of the row.
 */
public class AccountMapTypeEntry {

	/**
	 * Keyed by the field keys of the mapping's field entries. It starts empty and is filled
	 * through the getter.
	 */
	private Map<String, Object> mapData = new HashMap<>();
	private long accountid;
	private int sortIndex;

	public Map<String, Object> getMapData() {
		return mapData;
	}

	public long getAccountid() {
		return accountid;
	}

	public void setAccountid(long accountid) {
		this.accountid = accountid;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}
}
