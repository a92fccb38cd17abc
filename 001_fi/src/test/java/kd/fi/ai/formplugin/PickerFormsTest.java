package kd.fi.ai.formplugin;

import static kd.fi.ai.TestData.shell;
import static kd.fi.ai.TestData.sql;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.db.DB;
import kd.fi.ai.TestData;

/** The pickers and condition forms opened from the standard event, event class, bill mapping and entry type forms. */
public class PickerFormsTest {

	/**
	 * On failure, names the missing part and prints the whole text.
	 */
	private static void contains(String text, String... parts) {
		for (String part : parts)
			assertTrue(part + " in\n" + text, text.contains(part));
	}

	/** A new standard event from its list, its bill picked in ai_billslistf7 (BilllistF7Plugin); a bill bound once is offered no more. */
	@Test
	public void standardEventMadeWithTheBillPicker() {
		String bill = TestData.BILL;
		sql("merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bos_org', 'bos_org')");
		// Merge keyed on fpkid so reruns do not duplicate; the name is what appears as
		// billtypename.
		sql("merge into t_meta_entityobject_l (fpkid, fid, flocaleid, fname) key (fpkid) values ('arbill', ?, 'zh_CN', 'Receivable')", bill);
		sql("insert into t_ai_asstacttype (fid, fnumber, fdatatype, fvaluesourceid) values (?, 'PICKDIM', '1', 'bos_org')", DB.genLongId("t_ai_asstacttype"));
		contains(shell("list ai_standardevent", "do new", "set asstacttype PICKDIM", "click bill", "node treeviewap " + bill, "select entryentity 0", "click btnok"),
				"opened ai_billslistf7 (from ai_standardevent)", "returned [{number=" + bill, "billno = " + bill + ", billtypename = Receivable");
		contains(shell("set entryentity[0].fullfield " + bill + ".org", "do save", "close"), "success: 保存成功", "list ai_standardevent", "bill=Receivable");
		// The saved entry keeps the field as org and the bill type on the bill type entry, tab
		// separated in the shell output.
		contains(shell("sql select e.ffield, b.fbasedataid from t_ai_standardevententry e join t_ai_morebilltype b on b.fid = e.fid"), "org\t" + bill);
		// Reopening the picker for the same dimension no longer offers a bill already bound.
		String again = shell("do new", "set asstacttype PICKDIM", "click bill", "node treeviewap " + bill, "close", "close", "close");
		assertTrue(again, !again.contains("number = " + bill));
	}

	/** A standard event is saved before any bill is picked. */
	@Test
	public void standardEventSavedBeforeAnyBillIsPicked() {
		sql("insert into t_ai_asstacttype (fid, fnumber, fdatatype, fvaluesourceid) values (?, 'SAVEDIM', '1', 'bos_org')", DB.genLongId("t_ai_asstacttype"));
		contains(shell("open ai_standardevent", "set asstacttype SAVEDIM", "do save", "close"), "success: 保存成功");
	}

	/** A field source edited in the grid stays when another dimension is added before saving. */
	@Test
	public void editedFieldSourceStaysWhenADimensionIsAdded() {
		String bill = TestData.BILL;
		sql("merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bos_org', 'bos_org')");
		sql("insert into t_ai_asstacttype (fid, fnumber, fdatatype, fvaluesourceid) values (?, 'EDITDIM1', '1', 'bos_org'), (?, 'EDITDIM2', '1', 'bos_org')",
				DB.genLongId("t_ai_asstacttype"), DB.genLongId("t_ai_asstacttype"));
		// return hands the picker's result back directly, without browsing the tree.
		shell("open ai_standardevent", "set asstacttype EDITDIM1", "click bill",
				"return [{\"number\":\"" + bill + "\",\"name\":\"Receivable\",\"id\":\"" + bill + "\",\"type\":\"1\"}]",
				"set entryentity[0].fullfield " + bill + ".org");
		// Adding a second dimension rebuilds the grid; the field source edited before must still
		// be there.
		contains(shell("set asstacttype EDITDIM1,EDITDIM2", "show", "close"), "billno = " + bill, "fullfield = " + bill + ".org");
	}

	/** The field picker ai_eventfieldsel from an event class and a bill mapping; the account filter form from an entry type. */
	@Test
	public void fieldPickerAndAccountFilterFromTheirForms() {
		sql("insert into t_ai_eventclass (fid, fnumber) values (?, 'PICKEC')", DB.genLongId("t_ai_eventclass"));
		// The first btnok with no node chosen gives 请选择一个字段; the second, after picking orderno,
		// fills evtfield.
		contains(shell("open ai_eventclass", "newrow fieldentryentity", "set fieldentryentity[0].fieldname orderno", "set fieldentryentity[0].fieldalias Order",
				"newrow preevent", "set preevent[0].preeventclass PICKEC", "select preevent 0.evtfield", "click btnok", "node tv_fields orderno", "click btnok", "close"),
				"opened ai_eventfieldsel (from ai_eventclass)", "请选择一个字段", "evtfield = orderno");
		sql("merge into t_meta_entityobject (fid, fnumber) key (fid) values ('gl_voucher', 'gl_voucher')");
		// The full source field is stored as org,org.
		contains(shell("open ai_mapping", "set sourcebill " + TestData.BILL, "set targetbill gl_voucher", "newrow billbody", "select billbody 0.sourcefieldfull",
				"node tv_fields org", "click btnok", "close"), "sourcefielddesc = org, sourcefieldfull = org,org");
		// The filter form's desc and xml are copied into the entry row.
		contains(shell("open ai_vchentrytype", "newrow entryentity", "click facctfilterdesc", "return {\"desc\":\"1122\",\"xml\":\"<x/>\"}", "close"),
				"opened ai_vchacctfilter (from ai_vchentrytype)", "facctfilterdesc = 1122, facctfilterxml = <x/>");
	}
}
