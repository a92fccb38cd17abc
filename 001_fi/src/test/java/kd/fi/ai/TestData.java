package kd.fi.ai;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import host.Shell;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Shell and data of the report, reconciliation, home page and check tool tests: the receivables
 * app whose finance receivable bills build vouchers, the main book type, the periods May and June
 * 2024; each test takes its own accounting organisation with its book and
 * template, its bills and what building vouchers from them left.
 */
public class TestData {

	public static final String BILL = "ar_finarbill";
	/**
	 * The period id JUNE doubles as the book's current period and every voucher's period.
	 */
	public static final long BOOK_TYPE = 10, JUNE = 202406, ACCOUNT_TABLE = 30;
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private static Shell shell;

	/**
	 * This runs once per JVM. Every test shares these rows and the shell, and later calls return
	 * straight away.
	 */
	private static synchronized void base() {
		if (shell != null)
			return;
		// The print stream autoflushes, so output reaches out as each command runs.
		shell = new Shell(new PrintStream(out, true, StandardCharsets.UTF_8));
		sql("insert into t_sec_user (fid, fnumber) values (1, 'admin')");
		sql("insert into t_org_org (fid, fnumber, fenable) values (1, 'ORG0', '1')");
		sql("insert into t_perm_userperm (fid, fuserid, forgid) values (1, 1, 0)");
		sql("insert into t_bd_accountbookstype (fid, fnumber, faccounttype) values (?, 'BT01', '1')", BOOK_TYPE);
		sql("insert into t_bd_accountbookstype_l (fpkid, fid, flocaleid, fname) values ('10zh', ?, 'zh_CN', '主账簿')", BOOK_TYPE);
		sql("insert into t_bd_periodtype (fid, fnumber) values (20, 'PT01')");
		sql("insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values"
				+ " (202405, '2024.05', 20, 2024, 5, '2024-05-01', '2024-05-31'), (?, '2024.06', 20, 2024, 6, '2024-06-01', '2024-06-30')", JUNE);
		sql("insert into t_bd_accounttable (fid, fnumber, fenable) values (?, 'AT01', '1')", ACCOUNT_TABLE);
		sql("insert into t_bd_accounttype (fid, fnumber, faccounttype) values (70, 'AS', '1')");
		sql("insert into t_org_view (fid, fnumber, ftreetype) values (50, '10', '10')");
		sql("insert into t_meta_bizapp (fid, fnumber, fdeploystatus) values ('APPAR', 'ar', '2'), ('APPGL', 'gl', '2')");
		sql("insert into t_meta_entityobject (fid, fnumber, fmodeltype, fbizappidid, fvoucher) values (?, ?, 'BillFormModel', 'APPAR', '1')", BILL, BILL);
		sql("insert into t_ai_dapconfig (fid, fbillentity, fisdap) values (900, ?, '1')", BILL);
	}

	/**
	 * A new accounting organisation with its main book (current period June 2024), account 1122 (its id
	 * the organisation's) and a template of the bills: org and bill date.
	 */
	public static long org() {
		base();
		// A new organisation per call keeps tests from seeing each other's books, bills and
		// vouchers.
		long org = DB.genLongId("t_org_org");
		sql("insert into t_org_org (fid, fnumber, fenable) values (?, ?, '1')", org, "O" + org);
		sql("insert into t_org_org_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)", "L" + org, org, "Org" + org);
		sql("insert into t_org_structure (fid, forgid, fparentid, fviewid) values (?, ?, 0, 50)", DB.genLongId("t_org_structure"), org);
		// The book's id is the organisation's id, so each organisation has exactly one book.
		sql("insert into t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid, fcurperiodid, fenable)"
				+ " values (?, ?, ?, ?, ?, 20, ?, '1')", org, "B" + org, org, BOOK_TYPE, ACCOUNT_TABLE, JUNE);
		// The account also takes the organisation's id, which is unique because the organisation's
		// is.
		sql("insert into t_bd_accountview (fid, fnumber, flongnumber, faccounttableid, faccounttypeid, fisleaf, fenable, fstartdate, fenddate)"
				+ " values (?, '1122', '1122', ?, 70, '1', '1', '2000-01-01', '2999-12-31')", org, ACCOUNT_TABLE);
		sql("insert into t_bd_accountview_u (fdataid, fuseorgid) values (?, ?)", org, org);
		// The template takes the accounting organisation from field org and the voucher date from
		// the bill's bizdate.
		sql("insert into t_ai_vchtemplate (fid, fnumber, fstatus, fenable, fcreateorgid, fsourcebill, fxml) values (?, ?, 'C', '1', ?, ?, ?)",
				DB.genLongId("t_ai_vchtemplate"), "T" + org, org, BILL, "{\"acctOrgSet\":\"org\",\"vchDateSet2\":{\"sourcetype\":\"exp\",\"exp\":\"bizdate\"}}");
		return org;
	}

	/** A receivable bill of the organisation of this date. */
	public static long bill(long org, String date) {
		long id = DB.genLongId("t_ar_finarbill");
		sql("insert into t_ar_finarbill (fid, fbillno, fbillstatus, forgid, fbizdate, famount) values (?, ?, 'C', ?, ?, 100)", id, "AR" + id, org, date);
		return id;
	}

	/** What building a voucher of the organisation from the bill leaves: the GL voucher (submitted by user 1) and its tracker row. */
	public static long voucher(long bill, long org, String status) {
		long id = DB.genLongId("t_gl_voucher");
		// Vouchers are never posted, always lie in period JUNE and are submitted by user 1; the
		// caller picks the bill status.
		sql("insert into t_gl_voucher (fid, fnumber, fbillstatus, forgid, fbooktypeid, fperiodid, fsubmitterid, fispost) values (?, ?, ?, ?, ?, ?, 1, '0')",
				id, "V" + id, status, org, BOOK_TYPE, JUNE);
		// The tracker row is what links the bill to its voucher.
		sql("insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid, forgid) values (?, ?, ?, ?, ?)", DB.genLongId("t_ai_daptracker"), BILL, bill, id, org);
		return id;
	}

	/** Runs the shell commands and returns what they printed. */
	public static String shell(String... commands) {
		base();
		// The shared buffer is reset first, so the return holds only these commands' output.
		out.reset();
		for (String command : commands)
			shell.execute(command);
		return out.toString(StandardCharsets.UTF_8);
	}

	public static void sql(String sql, Object... params) {
		DB.update(DBRoute.of("sys"), sql, params);
	}
}
