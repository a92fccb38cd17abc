/*
 * Drives the voucher change field form through the test shell and checks its printed output:
 * fields picked in the field picker must be saved with the rule, and picks must add up across
 * select commands until unpicked.
 */
package kd.fi.ai.formplugin.vchfieldchange;

import static kd.fi.ai.TestData.shell;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.fi.ai.TestData;

public class VchChangeFieldTest {

	@Test
	public void pickedVoucherFieldsAreKeptWithTheRule() {
		long org = TestData.org();
		// Rows 0 and 2 of the first picker become the two expected entries; the second picker is
		// only counted, then closed.
		String out = shell("open ai_vchchangefield", "set createorg O" + org, "item addfield", "select entryentity 0 2", "click btnok",
				"item addfield", "close", "do save", "close", "list ai_vchchangefield", "close");
		assertTrue(out, out.contains("voucherfield = bizdate, voucherfieldname = 业务日期") && out.contains("voucherfield = attachment, voucherfieldname = 附件数")
				&& out.contains("success: 保存成功"));
		// the second picker leaves out the fields the rule has
		assertTrue(out, out.contains("entryentity: 17 rows"));
		assertTrue(out, out.contains("createorg=" + org + " O" + org));
	}

	@Test
	public void rowsPickedOneAfterAnotherStayPickedUntilUnpicked() {
		long org = TestData.org();
		// Selects add up, so rows 0, 2 and 3 are picked before description is unpicked; in the
		// second picker an unpick with no value clears every item, so only the field of row 4
		// comes back.
		String out = shell("open ai_vchchangefield", "set createorg O" + org, "item addfield", "select entryentity 0", "select entryentity 0 2",
				"select entryentity 0 2 3", "unpick f7selectedlistap description", "click btnok", "item addfield", "select entryentity 1",
				"unpick f7selectedlistap", "select entryentity 4", "select entryentity", "click btnok", "close");
		assertTrue(out, out.contains("\"bizdate\"") && out.contains("\"attachment\"") && !out.contains("\"description\"")
				&& out.contains("returned {\"核算维度\":\"assgrp\"}") && !out.contains("error"));
	}
}
