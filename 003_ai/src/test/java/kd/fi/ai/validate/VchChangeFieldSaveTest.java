/*
 * Checks when an ai_vchchangefield rule may be saved for an org. Test orgs, an app and a bill
 * entity are inserted straight into the tables through the "sys" route. Rules are then saved one
 * by one and the outcome compared as text. Going by the assertions, an org takes one rule that
 * names no app or bill; after that, a rule naming a bill without an app is refused. A rule naming
 * app and bill saves once, and the same pair is refused the second time. A second org is checked
 * separately from the first.
 */
package kd.fi.ai.validate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import host.Boot;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class VchChangeFieldSaveTest {

	/**
	 * Runs a write statement on the "sys" route; the tests use it to seed base data rows.
	 */
	private static void sql(String sql, Object... params) {
		DB.update(DBRoute.of("sys"), sql, params);
	}

	/** Saves a rule of the organisation for the apps and bills given (none: all). */
	private static String save(long org, String app, String bill) {
		DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("ai_vchchangefield");
		rule.set("createorg", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
		if (app != null)
			rule.getDynamicObjectCollection("applyapp").addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(app, "bos_devportal_bizapp"));
		if (bill != null)
			rule.getDynamicObjectCollection("applybill").addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(bill, "bos_entityobject"));
		// Every rule gets the same single entry (voucherfield bizdate), so rules differ only in
		// org, apps and bills.
		rule.getDynamicObjectCollection("entryentity").addNew().set("voucherfield", "bizdate");
		OperationResult result = OperationServiceHelper.executeOperate("save", "ai_vchchangefield", new DynamicObject[] { rule }, OperateOption.create());
		// Yields "saved" or the first error message, so each assertion is a plain string
		// comparison.
		return result.isSuccess() ? "saved" : result.getAllErrorInfo().get(0).getMessage();
	}

	@Test
	public void oneRuleForAllAndOneRuleABillPerOrganisation() {
		Boot.start();
		// Org ids 301 and 302 are the ones passed to save below.
		sql("insert into t_org_org (fid, fnumber) values (301, 'A'), (302, 'B')");
		sql("insert into t_meta_bizapp (fid, fnumber) values ('APPX', 'x')");
		sql("insert into t_meta_entityobject (fid, fnumber) values ('x_bill', 'x_bill')");
		assertEquals("saved", save(301, null, null));
		// Org 301 already holds the rule saved just above with no app or bill; a rule with a bill
		// but no app is refused.
		assertEquals("不能重复创建适用所有领域的规则", save(301, null, "x_bill"));
		assertEquals("saved", save(301, "APPX", "x_bill"));
		assertEquals("不能重复创建适用相同单据的规则", save(301, "APPX", "x_bill"));
		// Org 302 saves the same two rules org 301 had, so the duplicate checks apply within one
		// org only.
		assertEquals("saved", save(302, null, null));
		assertEquals("saved", save(302, "APPX", "x_bill"));
	}
}
