package kd.fi.ai.dap;

import static kd.fi.ai.TestData.rows;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.mq.MessageQueues;
import kd.fi.ai.TestData;

public class DapQueueConsumerTest {

	@Test
	public void billSentToTheDapQueueGetsItsBusinessVoucher() {
		long org = TestData.org();
		TestData.save(TestData.template(), org);
		long bill = TestData.bill(org, "C", 100, 50);

		// The rows are checked right after publishing. The 150 is the sum of both lines (100 +
		// 50), and build state 0 is expected in the report.
		MessageQueues.publish("fi.ai.dap", Map.of("billEntity", TestData.BILL, "billIds", List.of(bill)));
		assertEquals(List.of("150 0"), rows("select cast(fdebitlocamount as int), fglvoucherid from t_ai_bizvoucher where fsourcebillid = ?", bill));
		assertEquals(List.of("0"), rows("select fbuildstate from t_ai_buildreport where fsourcebillid = ?", bill));
	}
}
