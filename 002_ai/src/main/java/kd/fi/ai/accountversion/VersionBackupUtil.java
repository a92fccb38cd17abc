package kd.fi.ai.accountversion;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Makes and saves the undo records (bd_account_updaterecord) of the account mapping changes made
 * when an organisation moves to a new account table.
 */
public class VersionBackupUtil {

	private static final String UPDATE_RECORD = "bd_account_updaterecord";
	private static final String ACCOUNT_MAPPING = "ai_accountmaptype";

	/**
	 * The record of an account field of an account mapping row changed from the old account to the
	 * account the reference gives for it (0 when it gives none).
	 */
	public static AccountVersionBackup genAccountMappingAcctBackUp(long orgId, Long oldAccountId, Date versionDate,
			AccountTableRef accountIdRef, long mappingId, long entryId, String fieldName) {
		Long newAccountId = accountIdRef.getNewAccountId(oldAccountId);
		// The field type "acct" tells these records apart from the "table" records of
		// genAccountMappingTableBackUp.
		return new AccountVersionBackup(orgId, versionDate, ACCOUNT_MAPPING, mappingId, entryId, fieldName, "acct",
				oldAccountId, newAccountId == null ? 0L : newAccountId);
	}

	/**
	 * The record of an account table row of an account mapping changed from the old account table to
	 * the new one.
	 */
	public static AccountVersionBackup genAccountMappingTableBackUp(long orgId, Date versionDate,
			AccountTableRef accountIdRef, long mappingId, long entryId) {
		return new AccountVersionBackup(orgId, versionDate, ACCOUNT_MAPPING, mappingId, entryId, "entryaccttable",
				"table", accountIdRef.getOldAccountTableId(), accountIdRef.getNewAccountTableId());
	}

	/**
	 * Writes every backup as one bd_account_updaterecord, all in a single save call, in list
	 * order.
	 */
	public static void saveVersionBackup(List<AccountVersionBackup> backups) {
		// An empty list makes no call to the save service at all.
		if (backups.isEmpty())
			return;
		DynamicObject[] records = new DynamicObject[backups.size()];
		for (int i = 0; i < records.length; i++) {
			AccountVersionBackup backup = backups.get(i);
			DynamicObject record = BusinessDataServiceHelper.newDynamicObject(UPDATE_RECORD);
			record.set("org", backup.getOrgId());
			record.set("versiondate", backup.getVersionDate());
			record.set("metadata", backup.getMetadata());
			record.set("dataid", backup.getDataId());
			record.set("dataentryid", backup.getDataEntryId());
			record.set("fieldname", backup.getFieldName());
			record.set("fieldtype", backup.getFieldType());
			// reaccountid holds the value before the change and afaccountid the value after it;
			// for a "table" record both hold account table ids.
			record.set("reaccountid", backup.getReAccountId());
			record.set("afaccountid", backup.getAfAccountId());
			records[i] = record;
		}
		SaveServiceHelper.save(records);
	}
}
