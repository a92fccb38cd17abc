/*
 * Adjusts reconciliation schemes when an org switches account tables. enable loads schemes on the
 * new table whose assist entries use one of the new accounts. It drops from each entry's
 * multi-select dimension field the dimensions the account no longer has, and saves the trimmed
 * schemes plus one bd_asstacttype_update record per trimmed entry holding its former dimensions.
 * disable loads schemes on the old table, copies each record's saved dimensions back into the
 * matching entry, and deletes the applied records; each method saves in its own new transaction.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.accsys.AcctAsstUtil;

/**
 * 将核算项目版本化服务升级为使用AccountTableRef 需要将对账方案中 旧核算项目取出其中的维度 判断新核算项目上个哪些维度 删除老核算项目中的多余的核算维度
 *
 */
public class AccountTableRefReconPlanService implements IAccountTableRefService {

	/**
	 * Entity holding each entry's dimension set as it was before enable trimmed it; disable reads
	 * these records and deletes the ones it applies.
	 */
	private static final String ENTITY_ASSTTYPE_UPDATE = "bd_asstacttype_update";
	private static final String FIELDS_ASSTTYPE_UPDATE = "id,dataid,entryname,dataentryid,fieldname,befassttype";
	/**
	 * Loads both entry collections, but enable only edits assistentry, and disable edits the entry
	 * named in each record.
	 */
	private static final String FIELDS_RECONCILIATION_SCHEME = "id,bizapp,org,accounttable,"
			+ "assistentry.tab1_account,assistentry.mulassist,assistentry.amounttype1,"
			+ "basedataentry.assistacct,basedataentry.amounttype2,basedataentry.mulassist2";
	private static Log logger = LogFactory.getLog(AccountTableRefReconPlanService.class);

	@Override
	public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {

		QFilter orgFilter = new QFilter("createorg", "=", orgId);
		QFilter acctTableFilter = new QFilter("accounttable", "=", accountIdRef.getNewAccountTableId());
		Map<Long, Long> oldAndNewAccountRef = accountIdRef.getAccountRef().getOldAndNewAccountRef();
		// values() are the new account ids; disable filters on keySet(), the old ids, against the
		// old table.
		QFilter acctFilter = new QFilter("assistentry.tab1_account.id", "in", oldAndNewAccountRef.values());
		QFilter[] filters = { orgFilter, acctTableFilter, acctFilter };
		logger.info(String.format("对账方案开始启用版本化，参数：%s", Arrays.toString(filters)));
		Map<Object, DynamicObject> schemePlans = BusinessDataServiceHelper.loadFromCache("ai_reconciliation_scheme",
				FIELDS_RECONCILIATION_SCHEME, filters);
		if (schemePlans == null || schemePlans.isEmpty()) {
			logger.info(String.format("对账方案版本化启用操作执行完成，原因：未查询到对账方案。参数：%s", Arrays.toString(filters)));
			return;
		}

		List<DynamicObject> dyUptAsstRecords = new ArrayList<>(schemePlans.size());
		// A set, so a scheme object added for several changed entries is saved once.
		Set<DynamicObject> dyUptSchemes = new HashSet<>(schemePlans.size());
		for (Map.Entry<Object, DynamicObject> ety : schemePlans.entrySet()) {
			DynamicObject scheme = ety.getValue();
			DynamicObjectCollection dyAsstEntries = scheme.getDynamicObjectCollection("assistentry");
			for (DynamicObject dyEntry : dyAsstEntries) {
				Long entryId = dyEntry.getLong("id");
				Long acctId = dyEntry.getLong("tab1_account.id");
				DynamicObjectCollection dyAssistTypes = dyEntry.getDynamicObjectCollection("mulassist");
				List<Long> asstTypeIds = getBaseDataIdList(dyAssistTypes);
				Set<Long> asstIds = asstTypeIds.stream().map(p -> p).collect(Collectors.toSet());

				// Ids of dimensions the account no longer carries; when there are none, the entry
				// is left as is and no record is written.
				Set<Long> notExistAsstIds = AcctAsstUtil.filterNotExistAsstTypeInAcct(acctId, asstIds);
				if (notExistAsstIds == null || notExistAsstIds.isEmpty()) {
					continue;
				}
				// Kept dimensions go into new rows of the same type, leaving dyAssistTypes intact
				// for the before-record. Example: dimensions {1,2,3} with 3 missing give mulassist
				// {1,2} and befassttype {1,2,3}.
				DynamicObjectCollection dyExistAssistTypes = new DynamicObjectCollection();
				DynamicObjectType asstObjType = dyAssistTypes.getDynamicObjectType();
				for (DynamicObject dyAsstType : dyAssistTypes) {
					Long asstId = dyAsstType.getLong("fbasedataid_id");
					if (!notExistAsstIds.contains(asstId)) {
						DynamicObject dyAftAsst = new DynamicObject(asstObjType);
						dyAftAsst.set("fbasedataid_id", dyAsstType.getLong("fbasedataid_id"));
						dyExistAssistTypes.add(dyAftAsst);
					}
				}
				// When no dimension remains, the entry keeps its old value and this entry does not
				// queue the scheme; the record below is still added.
				if (!dyExistAssistTypes.isEmpty()) {
					dyEntry.set("mulassist", dyExistAssistTypes);
					dyUptSchemes.add(scheme);
				}
				dyUptAsstRecords.add(getUptAsstRecord(orgId, scheme, entryId, acctId, notExistAsstIds, dyAssistTypes));
			}
		}
		// Nothing is saved unless a record was built. Schemes and records share one new
		// transaction, so a failure in either is rolled back and rethrown.
		if (!dyUptAsstRecords.isEmpty()) {
			try (TXHandle handle = TX.requiresNew("fi_ai_enable_reconplan")) {
				try {
					SaveServiceHelper.save(dyUptSchemes.toArray(new DynamicObject[0]));
					SaveServiceHelper.save(dyUptAsstRecords.toArray(new DynamicObject[0]));
					logger.info(String.format("对账方案版本化启用成功，参数：org=%s, newaccttableid=%s", orgId,
							accountIdRef.getNewAccountTableId()));
				} catch (Exception ex) {
					handle.markRollback();
					logger.error(String.format("对账方案版本化启用失败，参数：org=%s, newaccttableid=%s，错误原因：%s", orgId,
							accountIdRef.getNewAccountTableId(), ex));
					throw ex;
				}
			}

		}
		logger.info(String.format("对账方案版本化启用操作执行完成，参数：org=%s, newaccttableid=%s", orgId,
				accountIdRef.getNewAccountTableId()));
	}

	/**
	 * Reads each row's fbasedataid.id in order; duplicates are kept, and an empty collection gives
	 * an empty list.
	 */
	public List<Long> getBaseDataIdList(DynamicObjectCollection mulBaseData) {
		List<Long> bastdataidList = new ArrayList<Long>();
		for (DynamicObject amountType : mulBaseData) {
			bastdataidList.add(Long.valueOf(amountType.getLong("fbasedataid.id")));
		}

		return bastdataidList;
	}

	/**
	 * Builds an unsaved record naming the scheme, entry and field, with every original dimension
	 * id copied into befassttype. The remark lists the account and the removed ids; for example,
	 * account 100 with {7,9} removed yields "100" and "7,9", joined in set iteration order.
	 */
	private DynamicObject getUptAsstRecord(long orgId, DynamicObject scheme, Long entryId, Long acctId,
			Set<Long> notExistAsstIds, DynamicObjectCollection dyAssistTypes) {
		DynamicObject dyUptAsstRecord = BusinessDataServiceHelper.newDynamicObject(ENTITY_ASSTTYPE_UPDATE);
		dyUptAsstRecord.set("metadata", "ai_reconciliation_scheme");
		dyUptAsstRecord.set("dataid", scheme.getPkValue());
		dyUptAsstRecord.set("entryname", "assistentry");
		dyUptAsstRecord.set("dataentryid", entryId);
		dyUptAsstRecord.set("fieldtype", "A");
		dyUptAsstRecord.set("fieldname", "mulassist");
		DynamicObjectCollection dyBefAsstTypes = dyUptAsstRecord.getDynamicObjectCollection("befassttype");
		DynamicObjectType asstObjType = dyBefAsstTypes.getDynamicObjectType();
		for (DynamicObject dyAsst : dyAssistTypes) {
			DynamicObject dyBefAsst = new DynamicObject(asstObjType);
			dyBefAsst.set("fbasedataid_id", dyAsst.getLong("fbasedataid_id"));
			dyBefAsstTypes.add(dyBefAsst);
		}
		dyUptAsstRecord.set("befassttype", dyBefAsstTypes);
		// Long.parseLong throws NumberFormatException if the request context user id is not
		// numeric.
		dyUptAsstRecord.set("creater", Long.parseLong(RequestContext.get().getUserId()));
		dyUptAsstRecord.set("createtime", new Date());
		// disable filters records by this org value.
		dyUptAsstRecord.set("org", orgId);
		List<Long> asstIds = notExistAsstIds.stream().map(p -> p).collect(Collectors.toList());
		dyUptAsstRecord.set("remark_tag",
				String.format(ResManager.loadKDString("科目ID:%1$s 维度减少:%2$s",
						"AccountTableRefReconPlanService_0", "fi-ai-mservice", new Object[0]),
						Long.toString(acctId), StringUtils.join(asstIds.toArray(), ",")));
		return dyUptAsstRecord;
	}

	/**
	 * Returns an empty CheckResult, so this service raises nothing before enabling.
	 */
	@Override
	public CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef) {
		return new CheckResult();
	}

	@Override
	public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		QFilter useOrgFilter = new QFilter("createorg", "=", orgId);
		QFilter acctTableFilter = new QFilter("accounttable", "=", accountIdRef.getOldAccountTableId());
		Map<Long, Long> oldAndNewAccountRef = accountIdRef.getAccountRef().getOldAndNewAccountRef();
		// keySet() holds the old account ids, matched against schemes still on the old table.
		QFilter acctFilter = new QFilter("assistentry.tab1_account.id", "in", oldAndNewAccountRef.keySet());
		QFilter[] filters = { useOrgFilter, acctTableFilter, acctFilter };
		logger.info(String.format(
				ResManager.loadKDString("对账方案开始反启用版本化，参数：%s", "AccountTableRefReconPlanService_1", "fi-ai-mservice", new Object[0]),
				Arrays.toString(filters)));
		Map<Object, DynamicObject> schemePlans = BusinessDataServiceHelper.loadFromCache("ai_reconciliation_scheme",
				FIELDS_RECONCILIATION_SCHEME, filters);
		if (schemePlans == null || schemePlans.isEmpty()) {
			logger.info(String.format("对账方案版本化反启用操作执行完成，原因：未查询到对账方案。参数：%s", Arrays.toString(filters)));
			return;
		}

		// Scheme primary keys, used to find records that enable wrote against these schemes.
		Set<Object> schemeIds = schemePlans.keySet();
		QFilter entityFilter = new QFilter("metadata", "=", "ai_reconciliation_scheme");
		QFilter idFilter = new QFilter("dataid", "in", schemeIds);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter[] updateFilters = { entityFilter, idFilter, orgFilter };
		DynamicObject[] dyUpdateRecords = BusinessDataServiceHelper.load(ENTITY_ASSTTYPE_UPDATE, FIELDS_ASSTTYPE_UPDATE,
				updateFilters);
		if (dyUpdateRecords == null || dyUpdateRecords.length == 0) {
			logger.info(String.format("对账方案版本化反启用操作执行完成，原因：未查询到维度记录。参数：%s", Arrays.toString(updateFilters)));
			return;
		}
		List<DynamicObject> updateSchemePlans = new ArrayList<>(schemePlans.size());
		// Tracks schemes already queued, so a scheme targeted by several records is saved once.
		Set<Long> updateSchemeIds = new HashSet<>(10);
		List<Object> deleteUptRecords = new ArrayList<>(dyUpdateRecords.length);
		for (DynamicObject dyRecord : dyUpdateRecords) {
			Boolean isDelete = Boolean.valueOf(false);
			Long schemeId = dyRecord.getLong("dataid");
			// A record whose scheme was not loaded by the filters above is skipped and left
			// undeleted.
			DynamicObject dySchemePlan = schemePlans.get(schemeId);
			if (dySchemePlan == null) {
				continue;
			}
			String entryName = dyRecord.getString("entryname");
			long dataEntryId = dyRecord.getLong("dataentryid");
			String fieldName = dyRecord.getString("fieldname");
			DynamicObjectCollection dyBefAsstTypeCls = dyRecord.getDynamicObjectCollection("befassttype");
			DynamicObjectCollection dyEntries = dySchemePlan.getDynamicObjectCollection(entryName);
			for (DynamicObject dyEty : dyEntries) {
				long entryId = dyEty.getLong("id");
				// Only the row whose id equals the record's dataentryid is restored; the field
				// named by the record is emptied and refilled with the saved ids.
				if (dataEntryId != entryId) {
					continue;
				}
				DynamicObjectCollection dyAsstTypeCls = dyEty.getDynamicObjectCollection(fieldName);
				dyAsstTypeCls.clear();
				for (DynamicObject dyAsstType : dyBefAsstTypeCls) {
					DynamicObject dyAcct = dyAsstTypeCls.addNew();
					dyAcct.set("fbasedataid_id", dyAsstType.getLong("fbasedataid_id"));
					// isDelete turns true only once a saved id is restored. If no entry matches,
					// or befassttype is empty, the scheme is not queued and the record stays.
					isDelete = Boolean.valueOf(true);
				}
			}
			if (isDelete.booleanValue()) {
				if (updateSchemeIds.add(schemeId)) {
					updateSchemePlans.add(dySchemePlan);
				}
				deleteUptRecords.add(dyRecord.getPkValue());
			}
		}

		// Saving restored schemes and deleting applied records share one new transaction;
		// dyUpdateRecords[0] supplies the record entity type for the delete.
		if (!deleteUptRecords.isEmpty()) {
			try (TXHandle handle = TX.requiresNew("fi_ai_disenable_reconplan")) {
				try {
					SaveServiceHelper.save(updateSchemePlans.toArray(new DynamicObject[0]));
					DeleteServiceHelper.delete(dyUpdateRecords[0].getDataEntityType(),
							deleteUptRecords.toArray(new Object[0]));
					logger.info(String.format("对账方案版本化反启用成功，参数：org=%s, oldaccttableid=%s", orgId,
							accountIdRef.getOldAccountTableId()));
				} catch (Exception ex) {
					handle.markRollback();
					logger.error(String.format("对账方案版本化反启用失败，参数：org=%s, oldaccttableid=%s，错误原因：%s", orgId,
							accountIdRef.getOldAccountTableId(), ex));
					throw ex;
				}
			}

		}
		logger.info(String.format("对账方案版本化反启用操作执行完成，参数：org=%s, oldaccttableid=%s", orgId,
				accountIdRef.getOldAccountTableId()));
	}

	/**
	 * Returns an empty CheckResult, so this service raises nothing before disabling.
	 */
	@Override
	public CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		return new CheckResult();
	}
}
