/*
 * Tests the voucher template edit list and its setting forms through TestData's shell, reading
 * each saved template back by number. The stored template text is deserialized, and the first
 * entry of its first business group is checked against what the forms set. Each test works in a
 * fresh org from TestData.org(), so the lists filtered by org show only that test's templates.
 * Control strategies, structure rows and check items are added by SQL before the forms use them.
 */
package kd.fi.ai.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.TestData;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntry;

public class VchTemplateFormTest {

	/**
	 * Runs once: deploys app iep, sets each book type as its own master, and adds base data view
	 * 910 of templates and dimension 920, whose values are book types.
	 */
	@BeforeClass
	public static void templateApps() {
		TestData.shell();
		// Merge keeps this a single row whether or not a row with this id already exists.
		TestData.sql("merge into t_meta_bizapp (fid, fnumber, fdeploystatus) key (fid) values ('iep', 'iep', '2')");
		TestData.sql("update t_bd_accountbookstype set fmasterid = fid");
		// the templates' base data view (control strategies hang on it); a dimension whose values are book types
		TestData.sql("insert into t_bd_basedataview (fid, fbasedataid) values (910, 'ai_vchtemplate')");
		TestData.sql("insert into t_meta_entityobject (fid, fnumber, fmodeltype) values ('bd_accountbookstype', 'bd_accountbookstype', 'BaseFormModel')");
		TestData.sql("insert into t_bd_asstacttype (fid, fnumber, fvaluetype, fvaluesourceid, fenable) values (920, 'BTD', '1', 'bd_accountbookstype', '1')");
		TestData.sql("insert into t_bd_asstacttype_l (fpkid, fid, flocaleid, fname) values ('920', 920, 'zh_CN', 'Book type')");
	}

	/**
	 * In the configs list of the org: a new template of the bill whose entry takes its account (the org's 1122) and amount
	 * from setting forms, with the settings given before the save.
	 */
	private static String newTemplate(long org, String number, String... settings) {
		// Filters the list to the org, selects the bill node, and sets the account with the org's
		// id and the original amount to the expression amount; the extra settings run on the
		// template form before the save.
		List<String> commands = new ArrayList<>(List.of("list ai_vchtemplateedit", "filter org.id " + org, "node billtree " + TestData.BILL,
				"click newvchtemplatebtn", "set number " + number, "click faccountdesc", "set sourcetype fix", "set account " + org,
				"click btnok", "click foriamountdesc", "set fexpression amount", "click btnok"));
		commands.addAll(List.of(settings));
		// After the save, close leaves the configs list as the current view, which value() and
		// later commands rely on.
		commands.addAll(List.of("item btnsave", "close"));
		return TestData.shell(commands.toArray(new String[0]));
	}

	private static DynamicObject stored(String number) {
		// Finds one template by number and returns its serialized template and its org columns.
		return QueryServiceHelper.queryOne("ai_vchtemplate", "fxml,facctorgid,createorg,ctrlstrategy", new QFilter("number", "=", number).toArray());
	}

	private static VchTplEntry entry(DynamicObject template) {
		// Deserializes the stored template and takes the first entry of its first business group.
		return VCHTemplate.deserializeFromString(template.getString("fxml"), null).getBizGroups().get(0).getVchEntrys().get(0);
	}

	private static Object value(String field, int row) {
		// Reads from whatever view the session shows after the last shell command.
		return SessionManager.getCurrent().getCurrentView().getModel().getValue(field, row);
	}

	@Test
	public void templateKeptThroughItsFormAndSettingForms() {
		long org = TestData.org();
		// the org's stored control strategy of templates: its new template takes it, its change-strategy list hides assigning by it
		TestData.sql("insert into t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) values (?, 910, ?)", org, org);
		TestData.sql("insert into t_bd_ctrlstrategydetail (fentryid, fid, fcreateorgid, fctrlstrategy) values (?, ?, ?, '5')", org, org, org);
		assertTrue(newTemplate(org, "F1").contains("保存成功"));
		VchTplEntry entry = entry(stored("F1"));
		// The constant account is the id the template form was given, the org's own id.
		assertEquals(org, entry.getAcctsSet().getConstid());
		assertEquals("amount", entry.getOriAmountSet());
		// No direction was set, so the form's default of 1 is what the entry keeps.
		assertEquals("1", entry.getDcs().getItems().get(0).getDc());
		assertEquals("5", stored("F1").getString("ctrlstrategy"));
		assertTrue(TestData.shell("list ai_vchtemplate", "filter useorg.id " + org, "close").contains("hidden: tblassign"));
	}

	/** A template of an org whose strategy assigns ("2") goes to the org below it, which then lists it; one without a strategy is refused. */
	@Test
	public void templateAssignedToTheOrgBelow() {
		long org = TestData.org(), below = TestData.org();
		// Makes the second org a child of the first in the org structure.
		TestData.sql("update t_org_structure set fparentid = ? where forgid = ?", org, below);
		TestData.sql("insert into t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) values (?, 910, ?)", org, org);
		TestData.sql("insert into t_bd_ctrlstrategydetail (fentryid, fid, fcreateorgid, fctrlstrategy) values (?, ?, ?, '2')", org, org, org);
		newTemplate(org, "A1");
		// The list left open after the save shows A1 at row 0 or 1; row finds it, and 1 - row is
		// the other template, which is not of the assign strategy.
		int row = "A1".equals(value("fbillno", 0)) ? 0 : 1;
		assertTrue(TestData.shell("select entryentity " + (1 - row), "item assign").contains("选择数据中存在不是分配策略的，不能执行分配。"));
		// In the assign dialog row 0 is chosen before OK.
		assertTrue(TestData.shell("select entryentity " + row, "item assign", "select entryentity 0", "click btnok").contains("分配成功"));
		// The search list shows A1 with the lower org; close returns to the template list.
		assertTrue(TestData.shell("item assign_search", "close").contains("number = A1, org = " + below));
		assertTrue(TestData.shell("filter org.id " + below, "close").contains("fbillno = A1"));
	}

	/** A template with a relation bill: the common-field form opens from its click; the entries' belongsource is kept. */
	@Test
	public void templateWithARelationBillKeepsWhatItsEntriesBelongTo() {
		TestData.sql("insert into t_meta_entityobject (fid, fnumber, fmodeltype) values ('im_saloutbill', 'im_saloutbill', 'BillFormModel')");
		// The relation source must be set before commonfield is clicked; close returns to the
		// template form, which the next step goes on with.
		String related = TestData.shell("list ai_vchtemplateedit", "filter org.id " + TestData.org(), "node billtree " + TestData.BILL,
				"click newvchtemplatebtn", "set number R1", "set relationsource im_saloutbill", "click commonfield", "close");
		assertTrue(related, related.contains("opened ai_commonfield") && !related.contains("error:"));
		String saved = TestData.shell("click foriamountdesc", "set fexpression amount", "click btnok", "set vchentry[0].belongsource im_saloutbill",
				"item btnsave", "close", "close");
		assertTrue(saved, saved.contains("保存成功"));
		assertEquals("im_saloutbill", entry(stored("R1")).getBelongSource());
	}

	@Test
	public void matchedFieldWithAHyphenInItsNameReadsBackWhole() {
		// Merge keeps a single row whether or not another test has already inserted this entity.
		TestData.sql("merge into t_meta_entityobject (fid, fnumber, fmodeltype) key (fid) values ('im_saloutbill', 'im_saloutbill', 'BillFormModel')");
		// The source field name holds a hyphen and spaces; recommonfield is opened a second time
		// to show what was kept.
		String out = TestData.shell("list ai_vchtemplateedit", "filter org.id " + TestData.org(), "node billtree " + TestData.BILL,
				"click newvchtemplatebtn", "set relationbills im_saloutbill", "click recommonfield", "set sourcedata Ship-to address",
				"set sourcedatainfo shipto", "click btnok", "click recommonfield", "close", "close", "close");
		// Only the output from the last opening counts, since the first opening shows the fields
		// before they were set.
		String reopened = out.substring(out.lastIndexOf("opened ai_recommonfield"));
		assertTrue(out, reopened.contains("sourcedata = Ship-to address") && reopened.contains("sourcedatainfo = shipto"));
	}

	@Test
	public void templateExportedToZipAndImportedIntoAnotherOrg() {
		long org = TestData.org(), other = TestData.org();
		newTemplate(org, "F2");
		// F3 differs from F2 by a doubled amount and a credit direction of -1.
		newTemplate(org, "F3", "click foriamountdesc", "set fexpression amount*2", "click btnok", "click fdcdesc", "set vchgrpentry[0].dc -1", "click btnok");
		DynamicObjectCollection rows = SessionManager.getCurrent().getCurrentView().getModel().getEntryEntity("entryentity");
		String selected = "";
		// Collects the row indexes of templates numbered from F, each with a leading space, such
		// as " 0 1", for one select command.
		for (int row = 0; row < rows.size(); row++)
			if (rows.get(row).getString("fbillno").startsWith("F"))
				selected += " " + row;
		// The export output names the zip file; its first match is uploaded below.
		Matcher zip = Pattern.compile("name=(\\S+\\.zip)").matcher(TestData.shell("select entryentity" + selected, "item export"));
		assertTrue(zip.find());
		String shown = TestData.shell("item import", "upload filepanel " + zip.group(1), "set org " + other, "click btnok");
		assertTrue(shown, shown.contains("上传成功"));

		// The copies in the other org carry a # after the number.
		DynamicObject imported = stored("F2#");
		assertEquals(other, imported.getLong("createorg"));
		assertEquals(stored("F2").getString("facctorgid"), imported.getString("facctorgid"));
		VchTplEntry copy = entry(imported);
		assertEquals("1122", copy.getAcctsSet().getVchTplAcccounts().getItems().get(0).getAccountNumber());
		// Joins expression and direction: amount plus 1 gives amount1.
		assertEquals("amount1", copy.getOriAmountSet() + copy.getDcs().getItems().get(0).getDc());
		VchTplEntry second = entry(stored("F3#"));
		// amount*2 plus -1 gives amount*2-1.
		assertEquals("amount*2-1", second.getOriAmountSet() + second.getDcs().getItems().get(0).getDc());
		TestData.shell("close");
	}

	@Test
	public void settingFormsReturnIntoTheirEntry() {
		long org = TestData.org();
		TestData.shell("list ai_vchtemplateedit", "filter org.id " + org, "node billtree " + TestData.BILL,
				"click newvchtemplatebtn");
		// no auxiliary items before an account; no entry whose amounts are both left to the system
		assertTrue(TestData.shell("click fasstdesc").contains("请先设置科目。"));
		// A new entry leaves both amounts automatic, so the save is refused.
		assertTrue(TestData.shell("item btnsave").contains("一行分录不允许原币金额和本位币金额均为自动计算。"));

		// a formula that does not parse keeps its form open; one that does comes back with the fields' names
		assertTrue(TestData.shell("click foriamountdesc", "set fexpression amount+", "click btnok").contains("表达式有语法错误"));
		TestData.shell("set fexpression amount*2", "click btnok");
		assertEquals("amount*2", value("foriamountdesc", 0));
		TestData.shell("click fdatascopedesc", "set fexpression amount>100", "click btnok");
		assertEquals("amount>100", value("fdatascopedesc", 0));
		// the explanation's function picker: the call that the function's parameter form builds comes back in braces
		TestData.shell("click fexplanationdesc", "click btnfunction", "node tv_functions GetMuliBaseData", "set type asstacttype",
				"set basedata asstact", "click sourceproname", "return name", "click btnok", "click btnok");
		assertEquals("{GetMuliBaseData(asstacttype, asstact, 'name')}", value("fexplanationdesc", 0));
		// Adds a second direction row of -1, so the description shows both directions.
		TestData.shell("click fdcdesc", "newrow vchgrpentry", "set vchgrpentry[1].dc -1", "click btnok");
		assertEquals("借/贷", value("fdcdesc", 0));
		// an account kept by a dimension: the dimension's values by condition come back into its row
		TestData.sql("insert into t_bd_accountcheckitem (fentryid, fid, fseq, fasstactitemid) values (?, ?, 1, 920)", org, org);
		// The account has to be set first; then the dimension's value picker takes row 0 and
		// returns it into the row's expression.
		TestData.shell("click faccountdesc", "set sourcetype fix", "set account " + org, "click btnok", "click fasstdesc",
				"click asstexpdesc", "click asst", "select 0", "return", "click btnok");
		assertEquals("主账簿", value("asstexpdesc", 0));
		TestData.shell("click btnok");
		// The row shows the dimension's localized name inserted in templateApps.
		assertEquals("Book type", value("fasstdesc", 0));
		TestData.shell("close", "close");
	}
}
