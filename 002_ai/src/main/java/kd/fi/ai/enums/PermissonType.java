package kd.fi.ai.enums;

/**
 * Permission items the app checks, with their ids.
 */
public enum PermissonType {
	/**
	 * The ids go unchanged to the permission service in AccSysUtil.getAcctOrgPkList.
	 */
	VIEW("47150e89000000ac"), NEW("47156aff000000ac");

	private final String permId;

	PermissonType(String permId) {
		this.permId = permId;
	}

	public String getPermId() {
		return permId;
	}
}
