/*
 * Checks the recorded centre's counts for one organisation by building bills and vouchers through
 * TestData and then walking the centre in the shell. Each test makes fresh organisations so the
 * counts see only that test's data. centre follows one fixed path: the receivables app, the chosen
 * count's bill list and its first bill, then the submitted vouchers.
 */
package kd.fi.ai.formplugin;

import static kd.fi.ai.TestData.shell;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.fi.ai.TestData;

public class RecordedCenterTest {

	/** Opens the centre on the organisation, follows the receivables app, opens its unrecorded (or recorded) bills and the first, then its submitted vouchers. */
	private static String centre(long org, String cell) {
		return shell("open ai_recordedcenter", "set orgid O" + org, "click bizsysrecordednew", "select 0", "return",
				"select entryentity 0." + cell, "link billno 0", "close", "close", "click submittednum", "close", "close");
	}

	@Test
	public void centreCountsThePeriodsBillsWithAndWithoutVouchers() {
		// The May bill is created but, per the asserted counts of 1, adds to neither count.
		long org = TestData.org(), unrecorded = TestData.bill(org, "2024-06-03"), recorded = TestData.bill(org, "2024-06-05");
		TestData.bill(org, "2024-05-20");
		long voucher = TestData.voucher(recorded, org, "B");
		// This voucher belongs to another organisation, so its bill still counts as unrecorded.
		TestData.voucher(unrecorded, TestData.org(), "B");
		String out = centre(org, "templabelap");
		assertTrue(out, out.contains("bizapp = APPAR ar, temptextfield = 1, submittedtextfield = 1") && out.contains("label submittednum: 1"));
		assertTrue(out, out.contains("list ai_unrecordedbills: 1 rows") && out.contains("id=" + unrecorded + ", billno=AR" + unrecorded));
		assertTrue(out, out.contains("form " + TestData.BILL + " [EDIT] id=" + unrecorded) && out.contains("list gl_voucher: 1 rows\n  [0] id=" + voucher + ","));
	}

	@Test
	public void onlyVouchersOfTheOrganisationRecordAndBillsNotToBuildCountNowhere() {
		long org = TestData.org(), elsewhere = TestData.bill(org, "2024-06-03"), recorded = TestData.bill(org, "2024-06-05");
		long notToBuild = TestData.bill(org, "2024-06-06");
		TestData.voucher(elsewhere, TestData.org(), "C");
		TestData.voucher(recorded, org, "C");
		// A bill marked not to build vouchers must appear in no count.
		shell("op ar_finarbill nogenvoucher " + notToBuild);
		String out = centre(org, "submitlabelap");
		assertTrue(out, out.contains("temptextfield = 1, submittedtextfield = 1") && out.contains("label audittednum: 1"));
		assertTrue(out, out.contains("list ai_unrecordedbills: 1 rows") && out.contains("id=" + recorded + ", billno=AR" + recorded));
	}
}
