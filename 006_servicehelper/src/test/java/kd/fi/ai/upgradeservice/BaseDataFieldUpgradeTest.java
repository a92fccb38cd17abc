/*
 * Runs the base data field upgrade on one organisation mapping in the old layout and reads the new
 * columns back with SQL on the 'ai' route.
 */
package kd.fi.ai.upgradeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Boot;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.fi.ai.servicehelper.ServiceFactory;

public class BaseDataFieldUpgradeTest {

	private static final DBRoute AI = DBRoute.of("ai");

	@Test
	public void mappingsOfTheOldLayoutGetTheirFactorColumns() {
		// Boot.start makes the tables from metadata only once per process, so each test can safely
		// call it.
		Boot.start();
		DB.execute(AI, "insert into t_org_org(fid,fnumber) values (?,?)", new Object[] { 8001L, "ORG8" });
		DB.execute(AI, "insert into t_ai_basedatamapping(fid,fnumber,fsourcebasedata) values (?,?,?)",
				new Object[] { 8101L, "B1", "bos_org" });
		DB.execute(AI, "insert into t_ai_basedatamappingentry(fentryid,fid,fseq,fsrcdatamapping) values (?,?,?,?)",
				new Object[] { 8111L, 8101L, 1, 8001L });

		IUpgradeService service = (IUpgradeService) ServiceFactory.getService("BaseDataFieldUpgradeService");
		assertTrue(service.beforeExecuteSqlWithResult("", "", "", "").isSuccess());

		assertEquals("bos_org 组织 bos_org", row("select ffactorvalue||' '||ffactorname||' '||ffactorvalue_base from t_ai_basedatamapping where fid = ?", 8101L));
		// The entry's source id moves to fsrcdatamapping0, and the import key is the entity joined
		// with the org's number, bos_org:ORG8.
		assertEquals("8001 bos_org:ORG8", row("select fsrcdatamapping0||' '||fbdinfoimport from t_ai_basedatamappingentry where fid = ?", 8101L));
		assertEquals("bos_org srcdatamapping0", row("select fentityid||' '||ffieldkey from t_ai_basefieldmapentry where fid = ?", 8101L));
	}

	/**
	 * Returns the first column of the first row, or null when the query finds no row.
	 */
	private static String row(String sql, long id) {
		return DB.query(AI, sql, new Object[] { id }, rs -> rs.next() ? rs.getString(1) : null);
	}
}
