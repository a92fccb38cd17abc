package kd.fi.ai.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import host.Shell;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.TestData;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntry;

public class VchTemplateFormTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final Shell shell = TestData.shell(out);

	private String run(String... lines) {
		out.reset();
		for (String line : lines)
			shell.execute(line);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** From the configs list: a new template of the payable bill whose entry takes its account and amount from setting forms. */
	private void newTemplate(String number) {
		run("list ai_vchtemplateedit", "node billtree ap_finapbill", "set isdap true", "click newvchtemplatebtn",
				"set number " + number, "click faccountdesc", "set sourcetype fix", "set account 2202", "click btnok",
				"click foriamountdesc", "set fexpression amount", "click btnok", "item btnsave", "close");
	}

	private static DynamicObject stored(String number) {
		return QueryServiceHelper.queryOne("ai_vchtemplate", "fxml,facctorgid,createorg",
				new QFilter("number", "=", number).toArray());
	}

	private static VchTplEntry entry(DynamicObject template) {
		return VCHTemplate.deserializeFromString(template.getString("fxml"), null).getBizGroups().get(0).getVchEntrys().get(0);
	}

	private static Object value(String field, int row) {
		return SessionManager.getCurrent().getCurrentView().getModel().getValue(field, row);
	}

	@Test
	public void templateKeptThroughItsFormAndSettingForms() {
		newTemplate("T1");
		VchTplEntry entry = entry(stored("T1"));
		assertEquals(802L, entry.getAcctsSet().getConstid());
		assertEquals("2202 应付账款", entry.getAcctsSet().getAcctName());
		assertEquals("amount", entry.getOriAmountSet());
		assertEquals("1", entry.getDcs().getItems().get(0).getDc());
	}

	@Test
	public void templateExportedToZipAndImportedIntoAnotherOrg() {
		newTemplate("T2");
		DynamicObjectCollection rows = SessionManager.getCurrent().getCurrentView().getModel().getEntryEntity("entryentity");
		int row = 0;
		while (!"T2".equals(rows.get(row).getString("fbillno")))
			row++;
		Matcher zip = Pattern.compile("name=(\\S+\\.zip)").matcher(run("select entryentity " + row, "item export"));
		assertTrue(zip.find());
		String shown = run("item import", "upload filepanel " + zip.group(1), "set org O2", "click btnok");
		assertTrue(shown, shown.contains("上传成功"));

		DynamicObject imported = stored("T2#");
		assertEquals(200L, imported.getLong("createorg"));
		assertEquals(stored("T2").getString("facctorgid"), imported.getString("facctorgid"));
		VchTplEntry original = entry(stored("T2")), copy = entry(imported);
		assertEquals(original.getAcctsSet().getConstid(), copy.getAcctsSet().getVchTplAcccounts().getItems().get(0).getAccountid());
		assertEquals(original.getOriAmountSet() + original.getDcs().getItems().get(0).getDc(),
				copy.getOriAmountSet() + copy.getDcs().getItems().get(0).getDc());
	}

	@Test
	public void settingFormsReturnIntoTheirEntry() {
		run("list ai_vchtemplateedit", "node billtree ap_finapbill", "set isdap true", "click newvchtemplatebtn");
		// no auxiliary items before an account; no entry whose amounts are both left to the system
		assertTrue(run("click fasstdesc").contains("请先设置科目。"));
		assertTrue(run("item btnsave").contains("一行分录不允许原币金额和本位币金额均为自动计算。"));

		// a formula that does not parse keeps its form open; one that does comes back with the fields' names
		assertTrue(run("click foriamountdesc", "set fexpression amount+", "click btnok").contains("表达式有语法错误"));
		run("set fexpression amount*2", "click btnok");
		assertEquals("应付金额*2", value("foriamountdesc", 0));
		run("click fdatascopedesc", "set fexpression amount>100", "click btnok");
		assertEquals("应付金额>100", value("fdatascopedesc", 0));
		run("click fdcdesc", "newrow vchgrpentry", "set vchgrpentry[1].dc -1", "click btnok");
		assertEquals("借/贷", value("fdcdesc", 0));
		run("close");
	}
}
