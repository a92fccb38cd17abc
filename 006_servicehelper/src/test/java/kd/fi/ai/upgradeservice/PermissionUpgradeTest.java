/*
 * Runs the voucher template permission upgrade on two users' grants for ai_accountmaptype in org
 * 100000, then counts the ai_vchtemplate grants each user has.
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

public class PermissionUpgradeTest {

	private static final DBRoute SYS = DBRoute.of("sys");

	@Test
	public void whoMayViewTheAccountMapTypesGetsTheTemplateItems() {
		Boot.start();
		String grant = "insert into t_perm_userperm(fid,fuserid,forgid,fappid,fentity,fpermitemid) values (?,?,?,?,?,?)";
		// Both grants are on the same entity, org and permission item, and differ only in user and
		// app id.
		DB.execute(SYS, grant, new Object[] { 6001L, 11L, 100000L, "3815fd11000209ac", "ai_accountmaptype", "47150e89000000ac" });
		DB.execute(SYS, grant, new Object[] { 6002L, 12L, 100000L, "ai", "ai_accountmaptype", "47150e89000000ac" });

		IUpgradeService service = (IUpgradeService) ServiceFactory.getService("VchTplPermissionUpgradeService");
		assertTrue(service.beforeExecuteSqlWithResult("", "", "", "").isSuccess());

		// The single grant of user 11 becomes eleven grant rows on ai_vchtemplate.
		assertEquals(11L, grants(11L));
		assertEquals(0L, grants(12L)); // a grant in another app does not count
	}

	private static long grants(long user) {
		return DB.query(SYS, "select count(*) from t_perm_userperm where fuserid = ? and forgid = ? and fentity = ?",
				new Object[] { user, 100000L, "ai_vchtemplate" }, rs -> rs.next() ? rs.getLong(1) : 0L);
	}
}
