/*
 * Runs the template XML upgrade and then the date field upgrade over two templates stored in the
 * old layout, then reads each template back from its JSON. One template checks the book types and
 * the other checks the date settings.
 */
package kd.fi.ai.upgradeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import host.Boot;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.servicehelper.ServiceFactory;

public class VchTemplateUpgradeTest {

	private static final DBRoute AI = DBRoute.of("ai");

	@Test
	public void templatesOfTheOldLayoutAreRewritten() {
		Boot.start();
		DB.execute(AI, "insert into t_bd_accountbookstype(fid,fnumber) values (?,?)", new Object[] { 7L, "BT01" });
		DB.execute(AI, "insert into t_ai_vchtemplate(fid,fnumber,fxml) values (?,?,?)",
				new Object[] { 1001L, "T1", "{\"BillNo\":\"T1\",\"BookTypeIds\":[5]}" });
		// The link table names book type 7 while the JSON still lists 5, and after the upgrade the
		// template holds only 7.
		DB.execute(AI, "insert into t_ai_vchbooktypes(fpkid,fid,fbasedataid) values (?,?,?)", new Object[] { 1L, 1001L, 7L });
		// the old date fields, as the template itself writes them
		VCHTemplate old = new VCHTemplate();
		old.setBillNo("T2");
		old.setSourceBill("gl_voucher");
		old.setVchDateSet("bizdate");
		old.setBizDateSet("newdate");
		DB.execute(AI, "insert into t_ai_vchtemplate(fid,fnumber,fxml) values (?,?,?)",
				new Object[] { 1002L, "T2", old.serializeToString().get("json") });

		upgrade("VchTemplateXmlUpgradeService");
		upgrade("VchTemplateDateFieldUpgradeService");

		assertEquals(Arrays.asList(7L), template(1001L).getBookTypeIds());
		VCHTemplate t2 = template(1002L);
		// The old vchDateSet value 'bizdate' becomes an expression source whose expression is
		// 'bizdate', and the old bizDateSet value 'newdate' becomes a setting whose ifNewDate is
		// true.
		assertEquals("exp bizdate", t2.getVchDateSet2().getSourcetype() + " " + t2.getVchDateSet2().getExp());
		assertTrue(t2.getBizDateSet2().ifNewDate());
	}

	private static void upgrade(String name) {
		assertTrue(((IUpgradeService) ServiceFactory.getService(name)).beforeExecuteSqlWithResult("", "", "", "").isSuccess());
	}

	private static VCHTemplate template(long id) {
		String json = DB.query(AI, "select fxml from t_ai_vchtemplate where fid = ?", new Object[] { id },
				rs -> rs.next() ? rs.getString(1) : null);
		// The fxml column holds the template's JSON, as inserted above.
		return VCHTemplate.deserializeFromString(json, null);
	}
}
