package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * An account mapping (ai_accountmaptype) as the voucher build uses it: its mapped fields and rows.
 */
public class AccountMapType {

	private long id;
	/**
	 * Both lists start empty, have no setter and are filled through their getters.
	 */
	private List<AccountMapTypeFieldMapEntry> fieldMapEntrys = new ArrayList<>();
	private List<AccountMapTypeEntry> entrys = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<AccountMapTypeFieldMapEntry> getFieldMapEntrys() {
		return fieldMapEntrys;
	}

	public List<AccountMapTypeEntry> getEntrys() {
		return entrys;
	}
}
