/*
 * Moves an org's account mapping types from an old account table and its accounts to the new ones
 * given by an AccountTableRef, and undoes that move. enable rewrites base-factor accounts, table
 * entries and accfield accounts, then saves the types with backup records in one transaction.
 * disable reads the update records for the org, date and this metadata, and groups them by mapping
 * type id. It then restores the recorded values by one of two routes, chosen by whether the table
 * changed, saves the types and deletes those records.
 */
package kd.fi.ai.accountversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AccountMappingVersion {

	/**
	 * Prefix of the base-factor fields in entryentity; the last character of a mapped field key is
	 * appended to it.
	 */
	private static final String BASE_FACTOR = "basefactor";
	private static final String ACCOUNT_VIEW = "bd_accountview";

	/**
	 * Runs two passes. The first finds types whose field maps target bd_accountview and swaps old
	 * accounts in the matching basefactor field. The second finds types with an account table
	 * entry on the old table. Both pass results go to saveInfo together.
	 */
	public static void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
		QFilter qfOrg = new QFilter("createorg", "=", orgId);
		QFilter tableQF = new QFilter("acctmapentry.entryaccttable", "=", accountIdRef.getOldAccountTableId());
		QFilter entityQF = new QFilter("fieldmapentry.entityid", "=", ACCOUNT_VIEW);
		changeFactoryAccountTable(orgId, enableDate, accountIdRef, new QFilter[]{ qfOrg, entityQF });
		DynamicObjectCollection mappingInfo = QueryServiceHelper.query("ai_accountmaptype",
				"id,fieldmapentry.fieldkey fieldkey", new QFilter[]{ qfOrg, entityQF });
		Map<Long, String> idAndKey = new HashMap<>();
		List<QFilter> qfs = new ArrayList<>(idAndKey.size());
		for (DynamicObject mapping : mappingInfo) {
			String key = mapping.getString("fieldkey");
			// Only the last character of the field key is kept, so "field3" becomes "basefactor3";
			// an empty key makes substring throw. A type with several matching rows keeps the key
			// of the last row read.
			key = BASE_FACTOR + key.substring(key.length() - 1);
			idAndKey.put(mapping.getLong("id"), key);
		}
		qfs.add(new QFilter("id", "in", idAndKey.keySet()));
		StringBuilder strB = new StringBuilder();
		QFilter factorQF = null;
		for (Map.Entry<Long, String> entry : idAndKey.entrySet()) {
			String value = entry.getValue();
			strB.append("entryentity.");
			strB.append(value);
			strB.append(',');

			// One filter is made for each base-factor field, and they are joined with "or", so a
			// mapping type is loaded when any of its base-factor fields holds an old account.
			QFilter fieldQF = new QFilter("entryentity." + value, "in", accountIdRef.getOldAccountIdSet());
			factorQF = factorQF == null ? fieldQF : factorQF.or(fieldQF);
		}
		if (factorQF != null) {
			qfs.add(factorQF);
		}
		// The select ends up like
		// "entryentity.basefactor1,entryentity.basefactor3,id,entryentity.id", so only the mapped
		// fields and ids are loaded.
		strB.append("id,");
		strB.append("entryentity.id");

		List<DynamicObject> accInfos = new ArrayList<>();

		DynamicObject[] accountInfo = BusinessDataServiceHelper.load("ai_accountmaptype", strB.toString(),
				qfs.toArray(new QFilter[0]));
		List<AccountVersionBackup> backups = new ArrayList<>();
		for (DynamicObject account : accountInfo) {
			String key = idAndKey.get(account.getLong("id"));
			for (DynamicObject entry : account.getDynamicObjectCollection("entryentity")) {
				// The old account is read before the set call, so the backup keeps it. Accounts
				// with no mapping in the reference are left unchanged, as in the second pass.
				Long oldAcc = entry.getLong(key + "_id");
				Long newAcc = accountIdRef.getNewAccountId(oldAcc);
				if (newAcc == null || newAcc == 0) {
					continue;
				}
				// The change exists only on the loaded object until saveInfo writes it.
				entry.set(key, newAcc);
				backups.add(VersionBackupUtil.genAccountMappingAcctBackUp(orgId, oldAcc, enableDate,
						accountIdRef, account.getLong("id"), entry.getLong("id"), key));
			}
		}
		Collections.addAll(accInfos, accountInfo);

		// Second pass: loads each type of the org that has an account table entry on the old
		// table, with its table list, table entries and accfield accounts.
		String strAc = "id,mulaccttable,acctmapentry.entryaccttable,acctmapentry,entryentity.accfield";
		accountInfo = BusinessDataServiceHelper.load("ai_accountmaptype", strAc, new QFilter[]{ qfOrg, tableQF });
		for (DynamicObject account : accountInfo) {
			// Old table ids in the multi-table list are swapped without a backup row, while each
			// swapped table entry below gets one.
			for (DynamicObject dyo : account.getDynamicObjectCollection("mulaccttable")) {
				if (dyo.getLong("fbasedataid_id") == accountIdRef.getOldAccountTableId()) {
					dyo.set("fbasedataid_id", accountIdRef.getNewAccountTableId());
				}
			}
			for (DynamicObject entry : account.getDynamicObjectCollection("acctmapentry")) {
				if (entry.getLong("entryaccttable.id") == accountIdRef.getOldAccountTableId()) {
					entry.set("entryaccttable_id", accountIdRef.getNewAccountTableId());
					backups.add(VersionBackupUtil.genAccountMappingTableBackUp(orgId, enableDate, accountIdRef,
							account.getLong("id"), entry.getLong("id")));
				}

			}
			// accfield accounts are swapped and skipped just as in the first pass, and backed up
			// under the key "accfield".
			for (DynamicObject entry : account.getDynamicObjectCollection("entryentity")) {
				Long oldAcc = entry.getLong("accfield.id");
				Long newAcc = accountIdRef.getNewAccountId(oldAcc);
				if (newAcc == null || newAcc == 0) {
					continue;
				}
				String key = "accfield";
				entry.set(key, newAcc);
				backups.add(VersionBackupUtil.genAccountMappingAcctBackUp(orgId, oldAcc, enableDate, accountIdRef,
						account.getLong("id"), entry.getLong("id"),key));
			}
		}
		Collections.addAll(accInfos, accountInfo);
		saveInfo(accInfos.toArray(new DynamicObject[0]),backups);
	}

	private static void saveInfo(DynamicObject[] accountInfo ,List<AccountVersionBackup> backups) {
		// Saving and backups share one required transaction. Any Throwable marks it for rollback
		// and is rethrown to the caller.
		try (TXHandle txHandle = TX.required("accountmappingversion")) {
			try {
				SaveServiceHelper.save(accountInfo);
				VersionBackupUtil.saveVersionBackup(backups);
			} catch (Throwable e) {
				txHandle.markRollback();
				throw e;
			}
		}
	}
	
	
	/**
	 * Each update record names a mapping type (dataid), an entry row (dataentryid), a field type
	 * and name, and the account ids; the records are routed to one of two restore methods.
	 */
	public static void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter dateQF = new QFilter("versiondate", "=", disableDate);
		QFilter metaQF = new QFilter("metadata", "=", "ai_accountmaptype");
		String select = "dataid,dataentryid,afaccountid,reaccountid,fieldtype,fieldname";
		DynamicObjectCollection versions = QueryServiceHelper.query("bd_account_updaterecord", select,
				new QFilter[]{ qfOrg, dateQF, metaQF });
		if (versions.isEmpty()) {
			return;
		}
		Map<Long, List<DynamicObject>> mapidForDyo = new HashMap<>();
		// LinkedHashSet keeps the base select first and adds each named field only once, so two
		// records on basefactor1 add one column.
		Set<String> selectDis = new LinkedHashSet<>(Arrays.asList("id", "mulaccttable", "acctmapentry.entryaccttable",
				"acctmapentry", "entryentity.accfield"));
		for (DynamicObject version : versions) {

			List<DynamicObject> computeIfAbsent = mapidForDyo.computeIfAbsent(version.getLong("dataid"),
					id -> new ArrayList<>());
			computeIfAbsent.add(version);
			// The account fields the records name, base factors among them, are loaded to be restored.
			if (Objects.equals(version.getString("fieldtype"), "acct")) {
				selectDis.add("entryentity." + version.getString("fieldname"));
			}
		}

		DynamicObject[] maptypes = BusinessDataServiceHelper.load("ai_accountmaptype", String.join(",", selectDis),
				new QFilter[]{ new QFilter("id", "in", mapidForDyo.keySet()) });
		// If the table changed, recorded values are written back directly; if it stayed the same,
		// old accounts are found again by reverse lookup in the reference map.
		if (accountIdRef.getOldAccountTableId() != accountIdRef.getNewAccountTableId()) {
			enableAccountRef(maptypes, mapidForDyo, accountIdRef);
		} else {
			disEnableSingleAccountRef(maptypes, mapidForDyo, accountIdRef);
		}

		// Only the records used above are deleted; those of other dates, orgs or metadata stay.
		SaveServiceHelper.save(maptypes);
		DeleteServiceHelper.delete("bd_account_updaterecord",
				new QFilter[]{ qfOrg, dateQF, metaQF, new QFilter("dataid", "in", mapidForDyo.keySet()) });
	}

	/**
	 * Repeats enable's first pass on the same filters and writes its backups at once through
	 * VersionBackupUtil; the changed entries are not saved here.
	 */
	private static void changeFactoryAccountTable(long orgId, Date enableDate, AccountTableRef accountIdRef,
			QFilter[] qf) {
		DynamicObjectCollection mappingInfo = QueryServiceHelper.query("ai_accountmaptype",
				"id,fieldmapentry.fieldkey fieldkey", qf);
		Map<Long, String> idAndKey = new HashMap<>();
		List<QFilter> qfs = new ArrayList<>(idAndKey.size());
		for (DynamicObject mapping : mappingInfo) {
			String key = mapping.getString("fieldkey");
			key = BASE_FACTOR + key.substring(key.length() - 1);
			idAndKey.put(mapping.getLong("id"), key);
		}
		qfs.add(new QFilter("id", "in", idAndKey.keySet()));
		StringBuilder strB = new StringBuilder();
		QFilter factorQF = null;
		for (Map.Entry<Long, String> entry : idAndKey.entrySet()) {
			String value = entry.getValue();
			strB.append("entryentity.");
			strB.append(value);
			strB.append(',');
			QFilter fieldQF = new QFilter("entryentity." + value, "in", accountIdRef.getOldAccountIdSet());
			factorQF = factorQF == null ? fieldQF : factorQF.or(fieldQF);
		}
		if (factorQF != null) {
			qfs.add(factorQF);
		}
		strB.append("id,");
		strB.append("entryentity.id");

		DynamicObject[] accountInfo = BusinessDataServiceHelper.load("ai_accountmaptype", strB.toString(),
				qfs.toArray(new QFilter[0]));
		List<AccountVersionBackup> backups = new ArrayList<>();
		for (DynamicObject account : accountInfo) {
			String key = idAndKey.get(account.getLong("id"));
			for (DynamicObject entry : account.getDynamicObjectCollection("entryentity")) {
				Long oldAcc = entry.getLong(key + "_id");
				Long newAcc = accountIdRef.getNewAccountId(oldAcc);
				if (newAcc == null || newAcc == 0) {
					continue;
				}
				entry.set(key, newAcc);
				backups.add(VersionBackupUtil.genAccountMappingAcctBackUp(orgId, oldAcc, enableDate,
						accountIdRef, account.getLong("id"), entry.getLong("id"), key));
			}
		}
		
		VersionBackupUtil.saveVersionBackup(backups);
	}

	/**
	 * Handles only "acct" records. It finds the entry row by dataentryid and sets the named field
	 * to each old account whose new id equals afaccountid, so if several old accounts map to one
	 * new id, the last one iterated wins. Table lists and table entries are left as they are.
	 */
	private static void disEnableSingleAccountRef(DynamicObject[] maptypes, Map<Long, List<DynamicObject>> mapidForDyo,
			AccountTableRef accountIdRef) {
		for (DynamicObject maptype : maptypes) {
			// Not null, because the types were loaded by the keys of this map.
			List<DynamicObject> vers = mapidForDyo.get(maptype.getLong("id"));
			for (DynamicObject ver : vers) {
				if (Objects.equals(ver.getString("fieldtype"), "acct")) {
					for (DynamicObject dyo : maptype.getDynamicObjectCollection("entryentity")) {
						if (dyo.getLong("id") == ver.getLong("dataentryid")) {
							Map<Long, Long> oldAndNewAccountRef = accountIdRef.getAccountRef()
									.getOldAndNewAccountRef();
							for (Map.Entry<Long, Long> entry : oldAndNewAccountRef.entrySet()) {
								// The Long value is unboxed against the long, so ids compare by
								// number.
								if (entry.getValue() == ver.getLong("afaccountid")) {
									dyo.set(ver.getString("fieldname"), entry.getKey());
								}
							}
						}
					}
				} 
			}
		}
	}

	/**
	 * Writes each record's reaccountid back into the row with the same id: into entryentity for
	 * "acct" records, otherwise into acctmapentry's entryaccttable. It then puts the old table
	 * back in the multi-table list.
	 */
	private static void enableAccountRef(DynamicObject[] maptypes, Map<Long, List<DynamicObject>> mapidForDyo,
			AccountTableRef accountIdRef) {
		for (DynamicObject maptype : maptypes) {
			List<DynamicObject> vers = mapidForDyo.get(maptype.getLong("id"));
			for (DynamicObject ver : vers) {
				if (Objects.equals(ver.getString("fieldtype"), "acct")) {
					for (DynamicObject dyo : maptype.getDynamicObjectCollection("entryentity")) {
						if (dyo.getLong("id") == ver.getLong("dataentryid")) {
							// reaccountid holds the value to restore. For "acct" records it is an
							// account of the field the record names, otherwise a table.
							dyo.set(ver.getString("fieldname"), ver.getLong("reaccountid"));
							// Only the first row with that id is restored.
							break;
						}
					}
				}else {
					for (DynamicObject dyo : maptype.getDynamicObjectCollection("acctmapentry")) {
						if (dyo.getLong("id") == ver.getLong("dataentryid")) {
							dyo.set("entryaccttable", ver.getLong("reaccountid"));
							break;
						}
					}
				}
				// Runs once per record, but the two table ids differ in this branch, so after the
				// first run no row holds the new id and repeats change nothing.
				for (DynamicObject dyo : maptype.getDynamicObjectCollection("mulaccttable")) {
					if (dyo.getLong("fbasedataid_id") == accountIdRef.getNewAccountTableId()) {
						dyo.set("fbasedataid_id", accountIdRef.getOldAccountTableId());
					}
				}
			}
		}
	}
}
