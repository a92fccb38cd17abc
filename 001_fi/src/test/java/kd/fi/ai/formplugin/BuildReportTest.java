/*
 * Drives the build report list through the test shell: each test empties t_ai_buildreport or uses
 * fresh organisations, inserts reports with chosen creation times, then checks listing, clearing
 * by the dialog and by ClearVchReportTask, the links of a row, and the report of bills set not to
 * build vouchers.
 */
package kd.fi.ai.formplugin;

import static kd.fi.ai.TestData.shell;
import static kd.fi.ai.TestData.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.ai.TestData;

public class BuildReportTest {

	private static void report(long org, long bill, String createTime) {
		// The book id is the organisation id because TestData.org gives the main book the same id,
		// so the list can show the organisation and book type from it.
		sql("insert into t_ai_buildreport (fid, fcreatetime, fsourcebill, fsourcebillid, fbookid, fbuildstate) values (?, ?, ?, ?, ?, '1')",
				DB.genLongId("t_ai_buildreport"), createTime, TestData.BILL, bill, org);
	}

	private static long reports() {
		// Counts every row of the table, which holds only this test's reports because each test
		// starts by deleting them.
		return DB.query(DBRoute.of("gl"), "select count(*) from t_ai_buildreport", rs -> rs.next() ? rs.getLong(1) : 0L);
	}

	@Test
	public void reportsAreListedWithTheirBooksAndClearedByCreationDate() {
		sql("delete from t_ai_buildreport");
		long org = TestData.org(), bill = TestData.bill(org, "2024-06-03");
		report(org, bill, "2024-01-10 09:00:00");
		report(org, bill, "2024-03-31 23:00:00");
		report(org, bill, "2024-06-05 10:00:00");
		assertTrue(shell("list ai_buildreport").contains("accountbookid=" + org + ", morg=Org" + org + ", mbooktype=主账簿"));
		// Start 2024-01-01 and end 2024-03-31 catch the reports of 10 January and 31 March 23:00,
		// so the end date takes in its whole day; the June report stays.
		String cleared = shell("do clearreport", "set starttime 2024-01-01", "set endtime 2024-03-31", "click btnok", "close", "close");
		assertTrue(cleared, cleared.contains("删除成功，共2条。") && cleared.contains("list ai_buildreport: 1 rows"));
	}

	@Test
	public void clearingKeepsTheLatestMonthsAndRefusesAStartAfterTheEnd() {
		sql("delete from t_ai_buildreport");
		long org = TestData.org(), bill = TestData.bill(org, "2024-06-03");
		report(org, bill, "2024-01-10 09:00:00");
		report(org, bill, "2024-03-15 09:00:00");
		report(org, bill, "2024-06-07 10:00:00");
		// the table spans five months: nothing is older than six months before the latest report
		shell("task kd.fi.ai.task.ClearVchReportTask {\"MonthsAgo\":6}");
		assertEquals(3, reports());
		// an unreadable parameter keeps two months: up to 7 April
		assertTrue(shell("task kd.fi.ai.task.ClearVchReportTask {\"MonthsAgo\":\"x\"}").contains("删除数据条数:2"));
		assertEquals(1, reports());
		// The dialog stays open after the refusal, so the next shell call changes its start date
		// and clicks again.
		String dialog = shell("list ai_buildreport", "do clearreport", "set starttime 2024-07-01", "set endtime 2024-06-30", "click btnok");
		assertTrue(dialog.contains("开始日期不能大于结束日期。"));
		// without a start date everything up to the end date goes
		assertTrue(shell("set starttime", "click btnok", "close", "close").contains("删除成功，共1条。"));
		assertEquals(0, reports());
	}

	@Test
	public void linksOpenTheReportsBillTheReportAndItsVoucherWhileItExists() {
		sql("delete from t_ai_buildreport");
		long org = TestData.org(), bill = TestData.bill(org, "2024-06-03"), voucher = TestData.voucher(bill, org, "C"), deleted = TestData.voucher(bill, org, "C");
		report(org, bill, "2024-06-05 10:00:00");
		report(org, bill, "2024-06-05 11:00:00");
		// The earlier report links to the kept voucher, the later one to a voucher deleted next,
		// so its link reports that the voucher no longer exists.
		sql("update t_ai_buildreport set fglvoucherid = case when fcreatetime < '2024-06-05 11:00:00' then ? else ? end", voucher, deleted);
		sql("delete from t_gl_voucher where fid = ?", deleted);
		String links = shell("list ai_buildreport", "link sourcebillno 0", "close", "link createtime 0", "close", "link glvoucherno 0", "close",
				"link glvoucherno 1", "close");
		assertTrue(links, links.contains("form " + TestData.BILL + " [VIEW] id=" + bill) && links.contains("form ai_buildreport [VIEW]")
				&& links.contains("form gl_voucher [VIEW] id=" + voucher) && links.contains("error: 凭证已经不存在。"));
	}

	@Test
	public void billsSetNotToBuildVouchersAreListedUntilTakenBack() {
		long org = TestData.org(), first = TestData.bill(org, "2024-06-03"), second = TestData.bill(org, "2024-06-04");
		long other = TestData.bill(TestData.org(), "2024-06-04");
		// The third bill belongs to another organisation, so the report filtered by org lists only
		// the first two.
		shell("op ar_finarbill nogenvoucher " + first + " " + second + " " + other);
		String report = shell("open ai_novoucherbill", "set org O" + org, "set sourcebill ar_finarbill", "do refresh");
		assertTrue(report, report.contains("report reportlistap: 2 rows") && !report.contains("sourcebillid=" + other + ","));
		String back = shell("select reportlistap 0", "do donothing", "answer yes", "close");
		assertTrue(back, back.contains("report reportlistap: 1 rows") && back.contains("操作成功1条。"));
	}
}
