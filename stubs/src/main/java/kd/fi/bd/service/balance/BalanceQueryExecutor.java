// Stand-in for the platform class kd.fi.bd.service.balance.BalanceQueryExecutor: account balances summed from the general ledger's vouchers (gl_voucher) by org, account, auxiliary group and currency.
package kd.fi.bd.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Columns: org, account, account.&lt;field of bd_accountview&gt;, assgrp, currency, and the local
 * amounts beginlocal (before periodFrom), debitlocal and creditlocal (periodFrom to periodTo) and
 * endlocal (begin + debit - credit). Only accounts with a balance row appear.
 */
public class BalanceQueryExecutor {

	private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();

	public static BalanceQueryExecutor getInstance() {
		return INSTANCE;
	}

	public DataSet getBalance(String selectors, Long[] orgIds, long bookTypeId, long accountTableId, long periodFrom,
			long periodTo, QueryParam param) {
		String[] columns = selectors.split("\\s*,\\s*");
		Set<Long> accounts = accounts(accountTableId, param);
		Map<Long, Date[]> periods = new HashMap<>();
		Date from = period(periodFrom, periods)[0];
		Date to = period(periodTo, periods)[1];

		Map<List<Long>, BigDecimal[]> sums = new LinkedHashMap<>();
		QFilter[] filters = { new QFilter("org", "in", Arrays.asList(orgIds)), new QFilter("booktype", "=", bookTypeId) };
		try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher",
				"org,period,entries.account account,entries.assgrp assgrp,entries.currency currency,"
						+ "entries.debitlocal debitlocal,entries.creditlocal creditlocal",
				filters, null)) {
			for (Row row : rows) {
				Long account = row.getLong("account");
				Long currency = row.getLong("currency");
				Long assgrp = row.getLong("assgrp");
				if (!accounts.contains(account) || !allowed(param.getCurrencyIds() == null ? null : Arrays.asList(param.getCurrencyIds()), currency)
						|| !allowed(param.getAssGrpIds(), assgrp == null ? 0L : assgrp))
					continue;
				Date[] span = period(row.getLong("period"), periods);
				if (span[1].after(to))
					continue;
				BigDecimal[] sum = sums.computeIfAbsent(Arrays.asList(row.getLong("org"), account, assgrp == null ? 0L : assgrp, currency),
						k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
				BigDecimal debit = amount(row.getBigDecimal("debitlocal"));
				BigDecimal credit = amount(row.getBigDecimal("creditlocal"));
				if (span[1].before(from)) {
					sum[0] = sum[0].add(debit).subtract(credit);
				} else {
					sum[1] = sum[1].add(debit);
					sum[2] = sum[2].add(credit);
				}
			}
		}

		Map<Long, DynamicObject> accountInfo = accountInfo(columns, sums.keySet());
		Field[] fields = new Field[columns.length];
		for (int i = 0; i < columns.length; i++)
			fields[i] = new Field(columns[i], columns[i].endsWith("local") ? BigDecimal.class
					: columns[i].startsWith("account.") ? Object.class : Long.class);
		List<Object[]> result = new ArrayList<>();
		for (Map.Entry<List<Long>, BigDecimal[]> e : sums.entrySet()) {
			List<Long> key = e.getKey();
			BigDecimal[] sum = e.getValue();
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				String c = columns[i];
				switch (c) {
				case "org":
					values[i] = key.get(0);
					break;
				case "account":
					values[i] = key.get(1);
					break;
				case "assgrp":
					values[i] = key.get(2);
					break;
				case "currency":
					values[i] = key.get(3);
					break;
				case "beginlocal":
					values[i] = sum[0];
					break;
				case "debitlocal":
					values[i] = sum[1];
					break;
				case "creditlocal":
					values[i] = sum[2];
					break;
				case "endlocal":
					values[i] = sum[0].add(sum[1]).subtract(sum[2]);
					break;
				default:
					if (!c.startsWith("account."))
						throw new IllegalArgumentException("no balance column " + c);
					DynamicObject acct = accountInfo.get(key.get(1));
					values[i] = acct == null ? null : acct.get(c.substring(8));
				}
			}
			result.add(values);
		}
		return new DataSet(new RowMeta(fields), result);
	}

	/** The ids of the accounts of the account table that pass the account filter. */
	private static Set<Long> accounts(long accountTableId, QueryParam param) {
		List<QFilter> filters = new ArrayList<>();
		if (accountTableId != 0L)
			filters.add(new QFilter("accounttable", "=", accountTableId));
		if (param.getAccountFilter() != null)
			filters.add(param.getAccountFilter());
		if (param.isOnlyLeafAcctBal())
			filters.add(new QFilter("isleaf", "=", "1"));
		Set<Long> ids = new HashSet<>();
		for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id", filters.toArray(new QFilter[0])))
			ids.add(account.getLong("id"));
		return ids;
	}

	private static Map<Long, DynamicObject> accountInfo(String[] columns, Set<List<Long>> keys) {
		StringBuilder select = new StringBuilder("id");
		for (String c : columns)
			if (c.startsWith("account."))
				select.append(',').append(c.substring(8));
		Map<Long, DynamicObject> info = new HashMap<>();
		if (select.length() == 2 || keys.isEmpty())
			return info;
		Set<Long> ids = new HashSet<>();
		for (List<Long> key : keys)
			ids.add(key.get(1));
		for (DynamicObject account : QueryServiceHelper.query("bd_accountview", select.toString(),
				new QFilter[] { new QFilter("id", "in", ids) }))
			info.put(account.getLong("id"), account);
		return info;
	}

	/** Begin and end date of a period, read once. */
	private static Date[] period(long periodId, Map<Long, Date[]> periods) {
		return periods.computeIfAbsent(periodId, id -> {
			DynamicObject p = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
					new QFilter[] { new QFilter("id", "=", id) });
			if (p == null)
				throw new IllegalArgumentException("no period " + id);
			return new Date[] { p.getDate("begindate"), p.getDate("enddate") };
		});
	}

	private static boolean allowed(java.util.Collection<Long> wanted, Long value) {
		return wanted == null || wanted.isEmpty() || wanted.contains(value);
	}

	private static BigDecimal amount(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
