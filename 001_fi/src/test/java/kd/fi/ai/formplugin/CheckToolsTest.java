/*
 * Exercises the check tools in the test shell: the tool that sets the voucher flag of bills from
 * their tracked vouchers, the tool that copies a bill's voucher links to another bill, and the
 * self-check that traces how a bill's account is worked out.
 */
package kd.fi.ai.formplugin;

import static kd.fi.ai.TestData.shell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.ai.TestData;

public class CheckToolsTest {

	private static String flag(long bill) {
		return DB.query(DBRoute.of("ar"), "select fisvoucher from t_ar_finarbill where fid = ?", new Object[] { bill }, rs -> rs.next() ? rs.getString(1) : null);
	}

	@Test
	public void flagToolMarksTheBillsThatHaveVouchers() {
		long org = TestData.org(), one = TestData.bill(org, "2024-06-03"), other = TestData.bill(org, "2024-06-04"), none = TestData.bill(org, "2024-06-05");
		TestData.voucher(one, org, "C");
		TestData.voucher(other, org, "C");
		assertTrue(shell("list ai_buildreport", "item check", "click btnc", "close").contains("opened ai_dapshujuxiufu"));
		// A column the bill table lacks yields the "not data" message rather than an update.
		shell("click btnd", "set billtype ar_finarbill", "set field fnosuchcolumn");
		assertTrue(shell("click buttonap").contains("message: not data。"));
		shell("set field fisvoucher", "set billno AR" + one, "click buttonap");
		assertEquals("1", flag(one));
		assertEquals("0", flag(other));
		// With the bill number emptied the tool flags every bill with a voucher; the bill without
		// one keeps 0.
		shell("set billno", "click buttonap", "close", "close", "close");
		assertEquals("1", flag(other));
		assertEquals("0", flag(none));
	}

	@Test
	public void linkToolCopiesEveryVoucherOfABillWithManyVouchers() {
		long org = TestData.org(), main = TestData.bill(org, "2024-06-03"), made = TestData.bill(org, "2024-06-04");
		// Nine tracker rows for one bill; the success message counts all nine copied.
		for (int i = 0; i < 9; i++)
			TestData.voucher(main, org, "C");
		String done = shell("open ai_checkrebilldaptracker", "set main " + TestData.BILL, "set reloper " + TestData.BILL, "newrow entryentity",
				"set entryentity[0].mainno AR" + main, "set entryentity[0].reloperno AR" + made, "click check", "close");
		assertTrue(done, done.contains("success!   size:9"));
	}

	@Test
	public void selfCheckTracesTheAccountOfABillAndNeedsAnExistingBill() {
		long org = TestData.org(), bill = TestData.bill(org, "2024-06-03");
		String refused = shell("open ai_autochecktool", "set billtype ar_finarbill", "set billno NOSUCH", "click check");
		assertTrue(refused.contains("请填写完必录的字段。"));
		refused = shell("set org O" + org, "set faccttableid AT01", "set booktype BT01", "set period 2024.06", "set date 2024-06-03", "click check");
		assertTrue(refused.contains("填写的单据编码不存在。"));
		// The bill's amount is 100, so the expression yields account 1122, whose id TestData.org
		// sets to the organisation's id; amount is the only field it reads.
		String trace = shell("set billno AR" + bill, "set faccounts {\"sourcetype\":\"exp\",\"exp\":\"IF(amount > 0, '1122', '2202')\"}",
				"click check", "show", "close");
		assertTrue(trace, trace.contains("编译获取全部字段：amount") && trace.contains("表达式取数取出来的科目id为" + org)
				&& trace.contains("取数中获取的科目信息：" + org));
	}
}
