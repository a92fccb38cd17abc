/*
 * Tests the reconciliation service and the account table switch on a reconciliation scheme of the
 * 'im' app, whose two entries stand for the AR and REVENUE accounts. The first test compares
 * ledger amounts with the amounts of vouchers built from bills. The other two enable and then
 * disable an account table reference, and read back from the tables which account and dimensions
 * each scheme entry holds.
 */
package kd.fi.ai.mservice.service;

import static kd.fi.ai.TestData.rows;
import static kd.fi.ai.TestData.sql;
import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.fi.ai.TestData;
import kd.fi.ai.service.BuildVoucherService;
import kd.fi.ai.service.ReconciliationService;
import kd.fi.ai.servicehelper.ServiceFactory;

public class ReconciliationServiceTest {

	@Test
	public void ledgerIsReconciledWithTheVouchersBuiltFromTheAppsBills() {
		long org = TestData.org();
		TestData.save(TestData.template(), org);
		long bill = TestData.bill(org, "C", 100, 50);
		((BuildVoucherService) ServiceFactory.getService("BuildVoucherService")).buildVoucher(TestData.BILL, Set.of(bill));
		// This voucher is made by hand with no source bill, so it counts in the ledger but not
		// among the amounts built from bills.
		long manual = DB.genLongId("t_gl_voucher");
		sql("insert into t_gl_voucher (fid, forgid, fperiodid) values (?, ?, ?)", manual, org, TestData.JANUARY);
		sql("insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fdebitlocal, fcreditlocal) values (?, ?, 1, ?, 20, 0)",
				DB.genLongId("t_gl_voucherentry"), manual, TestData.AR);
		long scheme = scheme(org);

		String result = ((ReconciliationService) ServiceFactory.getService("ReconciliationService"))
				.execute("{\"schemeId\":" + scheme + ",\"orgId\":" + org + ",\"periodId\":" + TestData.JANUARY + "}");
		// For 1122 the ledger holds 150 from the bill plus the 20 entered by hand, 170, against
		// 150 from bills, a difference of 20. Revenue is credited, so both sides show -150 and
		// differ by 0.
		assertEquals("[{\"account\":\"1122\",\"glamount\":170.00,\"bizamount\":150.00,\"difference\":20.00},"
				+ "{\"account\":\"6001\",\"glamount\":-150.00,\"bizamount\":-150.00,\"difference\":0.00}]", result);
	}

	@Test
	public void schemeMovesToTheNewAccountTableWithoutTheDimensionsTheNewAccountLacksAndBack() {
		long org = TestData.org(), scheme = scheme(org), table = DB.genLongId("t_bd_accounttable"), account = DB.genLongId("t_bd_accountview");
		// The new table's copy of the receivable account carries one dimension, 4202, through its
		// check item, while the scheme entry carries both that and the department dimension.
		sql("insert into t_bd_accountview (fid, fnumber, fmasterid, fisleaf, faccounttableid, fstartdate, fenddate) values (?, '1122', ?, '1', ?, '2024-02-01', '2999-12-31')",
				account, TestData.AR, table);
		sql("insert into t_bd_asstacttype (fid, fnumber, fvaluetype, fflexfield) values (4202, 'XM', '3', 'f000002')");
		sql("insert into t_bd_accountcheckitem (fentryid, fid, fseq, fasstactitemid) values (?, ?, 1, 4202)", DB.genLongId("t_bd_accountcheckitem"), account);
		String entry = rows("select fentryid from t_ai_reconassistentry where fid = ? and ftab1_accountid = ?", scheme, TestData.AR).get(0);
		sql("insert into t_ai_reconmulassist (fpkid, fentryid, fbasedataid) values (?, ?, ?), (?, ?, 4202)",
				DB.genLongId("t_ai_reconmulassist"), entry, TestData.DEPT_TYPE, DB.genLongId("t_ai_reconmulassist"), entry);
		AccountTableRef ref = new AccountTableRef(TestData.ACCOUNT_TABLE, table, Map.of(TestData.AR, account));
		IAccountTableRefService service = (IAccountTableRefService) ServiceFactory.getService("IAccountTableRefService");
		// The inner join to the dimension rows leaves out entries that have none, so only the
		// receivable entry shows here.
		String query = "select s.faccounttableid, e.ftab1_accountid, m.fbasedataid from t_ai_reconscheme s join t_ai_reconassistentry e"
				+ " on e.fid = s.fid join t_ai_reconmulassist m on m.fentryid = e.fentryid where s.fid = ? order by m.fbasedataid";

		service.enable(org, new Date(), ref);
		// Enabling moves the scheme to the new table and the entry to the new account, keeping
		// only 4202, the one dimension the new account has.
		assertEquals(List.of(table + " " + account + " 4202"), rows(query, scheme));
		// The dropped department dimension is logged against the scheme, together with the new
		// account's id.
		assertEquals(List.of("科目ID:" + account + " 维度减少:" + TestData.DEPT_TYPE), rows("select fremark_tag from t_bd_asstacttypeupdate where fdataid = ?", scheme));
		service.disable(org, new Date(), ref);
		// Disabling puts back the old table, the old account and both dimensions.
		assertEquals(List.of(TestData.ACCOUNT_TABLE + " " + TestData.AR + " " + TestData.DEPT_TYPE, TestData.ACCOUNT_TABLE + " " + TestData.AR + " 4202"), rows(query, scheme));
	}

	@Test
	public void everyTrimmedEntryOfASchemeGetsItsDimensionsBack() {
		long org = TestData.org(), scheme = scheme(org), table = DB.genLongId("t_bd_accounttable"), type = DB.genLongId("t_bd_asstacttype");
		long ar = DB.genLongId("t_bd_accountview"), revenue = DB.genLongId("t_bd_accountview");
		sql("insert into t_bd_accountview (fid, fnumber, fmasterid, fisleaf, faccounttableid, fstartdate, fenddate) values (?, '1122', ?, '1', ?, '2024-02-01', '2999-12-31'),"
				+ " (?, '6001', ?, '1', ?, '2024-02-01', '2999-12-31')", ar, TestData.AR, table, revenue, TestData.REVENUE, table);
		sql("insert into t_bd_asstacttype (fid, fnumber, fvaluetype, fflexfield) values (?, 'KH', '3', 'f000003')", type);
		sql("insert into t_bd_accountcheckitem (fentryid, fid, fseq, fasstactitemid) values (?, ?, 1, ?), (?, ?, 1, ?)",
				DB.genLongId("t_bd_accountcheckitem"), ar, type, DB.genLongId("t_bd_accountcheckitem"), revenue, type);
		// Both scheme entries get the department dimension and the new type, but each new account
		// has only the new type.
		for (String entry : rows("select fentryid from t_ai_reconassistentry where fid = ?", scheme))
			sql("insert into t_ai_reconmulassist (fpkid, fentryid, fbasedataid) values (?, ?, ?), (?, ?, ?)",
					DB.genLongId("t_ai_reconmulassist"), entry, TestData.DEPT_TYPE, DB.genLongId("t_ai_reconmulassist"), entry, type);
		AccountTableRef ref = new AccountTableRef(TestData.ACCOUNT_TABLE, table, Map.of(TestData.AR, ar, TestData.REVENUE, revenue));
		IAccountTableRefService service = (IAccountTableRefService) ServiceFactory.getService("IAccountTableRefService");
		String query = "select e.ftab1_accountid, m.fbasedataid from t_ai_reconassistentry e join t_ai_reconmulassist m"
				+ " on m.fentryid = e.fentryid where e.fid = ? order by e.fseq, m.fbasedataid";

		service.enable(org, new Date(), ref);
		// Each entry keeps just the new type and points at its new account, receivable (seq 1)
		// before revenue (seq 2).
		assertEquals(List.of(ar + " " + type, revenue + " " + type), rows(query, scheme));
		service.disable(org, new Date(), ref);
		// Disabling restores both dimensions on every trimmed entry, not only the first one.
		assertEquals(List.of(TestData.AR + " " + TestData.DEPT_TYPE, TestData.AR + " " + type, TestData.REVENUE + " " + TestData.DEPT_TYPE,
				TestData.REVENUE + " " + type), rows(query, scheme));
	}

	/** The organisation's scheme reconciling the app of the sales out bills by accounts 1122 and 6001. */
	private static long scheme(long org) {
		long scheme = DB.genLongId("t_ai_reconscheme");
		sql("insert into t_ai_reconscheme (fid, fcreateorgid, forgid, fbizappid, faccounttableid) values (?, ?, ?, 'im', ?)", scheme, org, org, TestData.ACCOUNT_TABLE);
		// Entry 1 is the receivable account and entry 2 is revenue, and the dimension queries sort
		// by this fseq order.
		sql("insert into t_ai_reconassistentry (fentryid, fid, fseq, ftab1_accountid) values (?, ?, 1, ?), (?, ?, 2, ?)",
				DB.genLongId("t_ai_reconassistentry"), scheme, TestData.AR, DB.genLongId("t_ai_reconassistentry"), scheme, TestData.REVENUE);
		return scheme;
	}
}
