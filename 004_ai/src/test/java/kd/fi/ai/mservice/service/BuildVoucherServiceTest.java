/*
 * Builds vouchers for two sales out bills of one organisation through the voucher service, using
 * one saved template. The first bill yields a ledger voucher, a business voucher, a build report
 * and a tracker row, and the test checks each straight in the tables. The second bill has its
 * department cleared, so the service returns a message and no voucher is written.
 */
package kd.fi.ai.mservice.service;

import static kd.fi.ai.TestData.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.fi.ai.TestData;
import kd.fi.ai.service.BuildVoucherService;
import kd.fi.ai.servicehelper.ServiceFactory;

public class BuildVoucherServiceTest {

	@Test
	public void billBecomesBusinessAndLedgerVoucherByTheTemplateAndBillNoTemplateTakesIsReported() {
		long org = TestData.org();
		long tpl = TestData.save(TestData.template(), org);
		long sold = TestData.bill(org, "C", 100, 50);
		long other = TestData.bill(org, "C", 300);
		// With department 0, this second bill is the one no template takes.
		TestData.sql("update t_im_saloutbill set fdeptid = 0 where fid = ?", other);
		BuildVoucherService service = (BuildVoucherService) ServiceFactory.getService("BuildVoucherService");

		// Null means the build went through without a message.
		assertNull(service.buildVoucher(TestData.BILL, Set.of(sold)));
		String[] voucherAndNumber = rows("select fid, fnumber from t_gl_voucher where fsourcebillid = ?", sold).get(0).split(" ");
		String voucher = voucherAndNumber[0];
		assertTrue(voucherAndNumber[1].matches("JZ-\\d{4}"));
		// Each bill line becomes a debit row (direction 1) on one account and a matching credit
		// row (direction -1) on another, 100 and 50 each way.
		assertEquals(List.of("1 7001 1 100 0 SO" + sold, "2 7001 1 50 0 SO" + sold, "3 7002 -1 0 100 SO" + sold, "4 7002 -1 0 50 SO" + sold),
				rows("select fseq, faccountid, fentrydc, cast(fdebitlocal as int), cast(fcreditlocal as int), fedescription"
						+ " from t_gl_voucherentry where fid = ? order by fseq", voucher));
		assertEquals(List.of("f000001=" + TestData.SALES_DEPT + ";"), rows("select a.fvalue from t_gl_assist a join t_gl_voucherentry e"
				+ " on e.fassgrpid = a.fid where e.fid = ? and e.fseq = 1", voucher));
		// The business voucher's debit is the sum of the lines, 100 + 50 = 150.
		assertEquals(List.of("150 " + voucher), rows("select cast(fdebitlocamount as int), fglvoucherid from t_ai_bizvoucher where fsourcebillid = ?", sold));
		assertEquals(List.of(tpl + " 0 " + voucherAndNumber[1] + " " + voucher), rows("select r.ftemplateid, r.fbuildstate, r.fglvoucherno, t.fvoucherid"
				+ " from t_ai_buildreport r join t_ai_daptracker t on t.fsourcebillid = r.fsourcebillid where r.fsourcebillid = ?", sold));

		assertEquals("当前单据符合条件模板匹配账簿失败，可能是模板配置对应的账簿不存在或者符合条件模板不存在。",
				service.buildVoucher(TestData.BILL, Set.of(other)));
		assertEquals(List.of("0"), rows("select count(*) from t_gl_voucher where fsourcebillid = ?", other));
	}
}
