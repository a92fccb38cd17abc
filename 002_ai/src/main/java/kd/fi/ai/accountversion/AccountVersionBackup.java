package kd.fi.ai.accountversion;

import java.util.Date;

/**
 * One change made when an organisation moves to a new account table, kept so that the change can
 * be undone: the data and entry row changed, the field, the value before (reaccountid) and after
 * (afaccountid), and whether an account ("acct") or an account table ("table") was changed.
 */
public class AccountVersionBackup {

	private long orgId;
	private Date versionDate;
	private String metadata;
	private long dataId;
	private long dataEntryId;
	private String fieldName;
	private String fieldType;
	private long reAccountId;
	private long afAccountId;

	/**
	 * There are no setters, so every field is fixed here. versionDate is kept and returned as the
	 * same Date object the caller passed in.
	 */
	public AccountVersionBackup(long orgId, Date versionDate, String metadata, long dataId, long dataEntryId,
			String fieldName, String fieldType, long reAccountId, long afAccountId) {
		this.orgId = orgId;
		this.versionDate = versionDate;
		this.metadata = metadata;
		this.dataId = dataId;
		this.dataEntryId = dataEntryId;
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.reAccountId = reAccountId;
		this.afAccountId = afAccountId;
	}

	public long getOrgId() {
		return orgId;
	}

	public Date getVersionDate() {
		return versionDate;
	}

	public String getMetadata() {
		return metadata;
	}

	public long getDataId() {
		return dataId;
	}

	public long getDataEntryId() {
		return dataEntryId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public long getReAccountId() {
		return reAccountId;
	}

	public long getAfAccountId() {
		return afAccountId;
	}
}
