// Stand-in for the platform class kd.bos.ext.fi.accountref.impl.AiReconciliationSchemeImpl: moves the organisation's reconciliation schemes (ai_reconciliation_scheme) to the new account table and accounts, or back.
package kd.bos.ext.fi.accountref.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AiReconciliationSchemeImpl implements IAccountTableRefService {

	private static final String SCHEME = "ai_reconciliation_scheme";

	@Override
	public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
		move(orgId, accountIdRef.getOldAccountTableId(), accountIdRef.getNewAccountTableId(),
				accountIdRef.getAccountRef().getOldAndNewAccountRef());
	}

	@Override
	public CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef) {
		return new CheckResult();
	}

	@Override
	public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		Map<Long, Long> back = new HashMap<>();
		for (Map.Entry<Long, Long> item : accountIdRef.getAccountRef().getOldAndNewAccountRef().entrySet())
			back.put(item.getValue(), item.getKey());
		move(orgId, accountIdRef.getNewAccountTableId(), accountIdRef.getOldAccountTableId(), back);
	}

	@Override
	public CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		return new CheckResult();
	}

	private static void move(long orgId, long fromTable, long toTable, Map<Long, Long> accounts) {
		QFilter filter = new QFilter("createorg", "=", orgId).and(new QFilter("accounttable", "=", fromTable));
		DynamicObject[] schemes = BusinessDataServiceHelper.load(SCHEME,
				"id,accounttable,assistentry.tab1_account,basedataentry.assistacct", filter.toArray());
		for (DynamicObject scheme : schemes) {
			scheme.set("accounttable_id", toTable);
			for (DynamicObject row : scheme.getDynamicObjectCollection("assistentry"))
				replace(row, "tab1_account", accounts);
			for (DynamicObject row : scheme.getDynamicObjectCollection("basedataentry"))
				replace(row, "assistacct", accounts);
		}
		if (schemes.length > 0)
			SaveServiceHelper.save(schemes);
	}

	private static void replace(DynamicObject row, String field, Map<Long, Long> accounts) {
		Long to = accounts.get(row.getLong(field + "_id"));
		if (to != null && to != 0L)
			row.set(field + "_id", to);
	}
}
