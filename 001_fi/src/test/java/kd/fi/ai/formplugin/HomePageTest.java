/*
 * Checks the event library cards of the home page, which count an organisation's events per class
 * and its business vouchers per source bill for this and last month, and the business message
 * form, which shows each assistant dimension of a voucher row by its value source.
 */
package kd.fi.ai.formplugin;

import static kd.fi.ai.TestData.shell;
import static kd.fi.ai.TestData.sql;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.fi.ai.TestData;
import kd.fi.ai.util.GLUtil;

public class HomePageTest {

	/**
	 * Creates an event class whose name is its number and one event per given month offset from
	 * now, so 0 is this month and -1 last month.
	 */
	private static void events(long org, String eventClass, String... months) {
		long id = DB.genLongId("t_ai_eventclass");
		sql("insert into t_ai_eventclass (fid, fnumber) values (?, ?)", id, eventClass);
		sql("insert into t_ai_eventclass_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)", "L" + id, id, eventClass);
		for (String month : months)
			sql("insert into t_ai_event (fid, fnumber, feventclass, forg, fstatus, fcreatetime) values (?, 'E', ?, ?, '1', dateadd('MONTH', ?, current_timestamp))",
					DB.genLongId("t_ai_event"), id, org, Integer.parseInt(month));
	}

	@Test
	public void eventLibraryCardsCountTheOrganisationsEventsAndVouchersByMonth() {
		long org = TestData.org();
		// Sale has two events this month and one last month, Buy one this month and one two months
		// back, which neither series counts.
		events(org, "Sale" + org, "0", "0", "-1");
		events(org, "Buy" + org, "0", "-2");
		sql("insert into t_ai_bizvoucher (fid, fnumber, forgid, fsourcebill, fcreatetime) values (?, 'BV', ?, ?, current_timestamp)",
				DB.genLongId("t_ai_bizvoucher"), org, TestData.BILL);
		String out = shell("open edah_apphome", "set org O" + org, "open edah_eventnumcard", "close", "open edah_eventhousenumcard", "close", "close");
		// Series are padded with null to five values.
		assertTrue(out, out.contains("chart eventnum: axes [ [Sale" + org + ", Buy" + org + "], (条数)], series [上月 [1, null, null, null, null], 本月 [2, 1, null, null, null]]"));
		assertTrue(out, out.contains("chart eventhousenum: axes [ [财务应收单], (条数)], series [上月 [null, null, null, null, null], 本月 [1, null, null, null, null]]"));
		assertTrue(shell("open ai_apphome", "click ai_vchentrytype_pic", "close", "close", "close").contains("opened list ai_vchentrytype (from ai_index)"));
	}

	@Test
	public void businessMessageShowsEachDimensionByItsDisplay() {
		long org = TestData.org();
		// Registers bos_org as an entity so the ORG dimension can take its values from it.
		sql("merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bos_org', 'bos_org')");
		sql("insert into t_ai_asstacttype (fid, fnumber, fdatatype, fvaluesourceid, fdisplayproperty, fflexfiled) values (?, 'ORG', '1', 'bos_org', '3', 'f01'),"
				+ " (?, 'TXT', '3', 'bos_org', ' ', 'f02')", DB.genLongId("t_ai_asstacttype"), DB.genLongId("t_ai_asstacttype"));
		sql("insert into t_ai_asstacttype_l (fpkid, fid, flocaleid, fname) select fnumber, fid, 'zh_CN', fnumber || '名' from t_ai_asstacttype where fflexfiled in ('f01', 'f02')");
		EntryProp entry = (EntryProp) EntityMetadataCache.getDataEntityType("ai_bizvoucher").getProperty("entryentity");
		// Rows of the subentry under ai_bizvoucher's entry, each naming a flex field and its
		// stored value.
		DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) entry.getItemType().getProperty("subentryentity")).getItemType(), null);
		rows.addNew().set("flexfield", "f01");
		rows.get(0).set("value", String.valueOf(org));
		rows.addNew().set("flexfield", "f02");
		rows.get(1).set("value", "合同A");
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ai_business_msgshow");
		parameter.setCustomParam("info", GLUtil.toSerializedString(rows));
		SessionManager.getCurrent().open(parameter, null);
		String out = shell("show", "click btnok");
		// The organisation-based dimension shows the number and name of the organisation its value
		// names; the text dimension shows its value as stored.
		assertTrue(out, out.contains("f01 = O" + org + ":Org" + org) && out.contains("f02 = 合同A"));
	}
}
