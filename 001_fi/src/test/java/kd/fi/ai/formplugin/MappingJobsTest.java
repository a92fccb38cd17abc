/*
 * Drives the mapping, assistant-type and entry-type forms through a text shell, as a user would,
 * and then checks the stored rows with direct queries on the "ai" route. baseData seeds
 * organisations, accounts, base items and app metadata once, with fixed ids. Each test types
 * commands and reads back what the shell printed. A record is round-tripped by exporting its list,
 * deleting it and importing the file named in the export output. All helpers share the static
 * shell and output buffer, so baseData must build the shell before any run call.
 */
package kd.fi.ai.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import host.Shell;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.ai.formplugin.service.AccountMapTypeService;

/** The mapping tables, auxiliary accounting types, entry types and their import, run from the shell as a user would. */
public class MappingJobsTest {

	/**
	 * Route used by rows for every check query, so assertions read the same tables the forms
	 * write.
	 */
	private static final DBRoute AI = DBRoute.of("ai");
	/**
	 * Single buffer behind the shell's stream; run resets it at the start of each batch, so a
	 * batch's return value never includes earlier output.
	 */
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private static Shell shell;

	/**
	 * Runs once for the class, so the seeded ids (53001 onward) can be asserted literally, e.g.
	 * 53031 for JCC1 and 53021 for J6601.
	 */
	@BeforeClass
	public static void baseData() {
		// Autoflush and UTF-8 match the decoding in run, so the Chinese messages printed by the
		// forms compare exactly.
		shell = new Shell(new PrintStream(out, true, StandardCharsets.UTF_8));
		// The four base entities are placed under app JAPP so that "node treeview JAPP" lists them
		// in the factor picker; the merges key on fid so repeated seeding does not duplicate them.
		run("sql insert into t_org_org(fid,fnumber,fenable) values (53001,'JORG','1'),(53002,'JDEPT1','1')",
				"sql insert into t_bd_accounttable(fid,fnumber) values (53011,'JT1')",
				"sql insert into t_bd_accountview(fid,fnumber,faccounttableid,fenable) values (53021,'J6601',53011,'1')",
				"sql insert into t_bd_accountview_u(fdataid,fuseorgid) values (53021,53001)",
				"sql insert into t_bos_costcenter(fid,fnumber) values (53031,'JCC1')",
				"sql insert into t_cas_fundflowitem(fid,fnumber,fenable) values (53041,'JFF1','1')",
				"sql insert into t_gl_cashflowitem(fid,fnumber,ftype) values (53051,'JCF1','1')",
				"sql insert into t_gl_cashflowitem_u(fdataid,fuseorgid) values (53051,53001)",
				"sql insert into t_bd_asstacttype(fid,fnumber,fvaluetype,fvaluesourceid) values (53061,'JAT','1','bos_org')",
				"sql insert into t_meta_bizcloud(fid,fnumber) values (53091,'JCLOUD')",
				"sql merge into t_meta_bizapp(fid,fnumber,fbizcloudid,fmasterid) key(fid) values ('JAPP','japp',53091,'')",
				"sql merge into t_meta_entityobject(fid,fnumber,fmodeltype,fbizappidid) key(fid) values"
						+ " ('bos_costcenter','bos_costcenter','BaseFormModel','JAPP'), ('cas_fundflowitem','cas_fundflowitem','BaseFormModel','JAPP'),"
						+ " ('gl_cashflowitem','gl_cashflowitem','BaseFormModel','JAPP'), ('bos_org','bos_org','BaseFormModel','JAPP')",
				"sql insert into t_sec_user(fid,fnumber) values (1,'admin')");
	}

	@Test
	public void anAccountMapTypeIsKeptExportedAndImportedBack() {
		run("open ai_accountmaptype", "set number JAM", "set createorg JORG", "set org JORG", "set mulaccttable JT1",
				"click factorname", "node treeview JAPP", "select entryentity 0", "click btnok",
				"newrow entryentityshow", "set entryentityshow[0].basefactorshow0 JCC1", "set entryentityshow[0].accfieldshow0 J6601",
				"do save", "close");
		// id parses the joined result, so no matching row or more than one row fails here with a
		// NumberFormatException.
		long id = id("t_ai_accountmaptype", "JAM");
		// Row index 1, cost centre 53031, account 53021, and the import text as entity:number.
		assertEquals("1 53031 53021 bos_costcenter:JCC1", entryOf(id));

		String exported = run("list ai_accountmaptype", "filter number JAM", "do exportlist", "close");
		assertTrue(run("op ai_accountmaptype delete " + id).contains("success"));
		// The "@" prefix makes import read the exported file; the row must get new ids that
		// resolve back to the same base data.
		assertTrue(run("import ai_accountmaptype @" + file(exported)).contains("row 0 imported"));
		long imported = id("t_ai_accountmaptype", "JAM");
		assertEquals("1 53031 53021 bos_costcenter:JCC1", entryOf(imported));
		// The service's account ids for organisation 53001 must include the re-imported mapping.
		assertTrue(new AccountMapTypeService().getAccountId(Arrays.asList(53001L)).contains(imported));
	}

	/** New bill types drop (when the user agrees) the factors their bills do not have; each table's account column looks up that table's accounts. */
	@Test
	public void billTypesDropFactorsOutsideThemAndEachAccountColumnLooksUpItsTable() {
		// A second account table with its own leaf account lets the row carry one account column
		// per table (accfieldshow0 for JT1, accfieldshow1 for JT2).
		run("sql insert into t_bd_accounttable(fid,fnumber) values (53012,'JT2')",
				"sql insert into t_bd_accountview(fid,fnumber,faccounttableid,fenable,fisleaf) values (53022,'J2202',53012,'1','1')",
				"sql insert into t_bd_accountview_u(fdataid,fuseorgid) values (53022,53001)",
				"sql merge into t_meta_entityobject(fid,fnumber,fmodeltype) key(fid) values ('ar_finarbill','ar_finarbill','BillFormModel')",
				"sql insert into t_meta_entityobject_l(fpkid,fid,flocaleid,fname) values ('j1','bos_costcenter','zh_CN','CC'),('j2','bos_org','zh_CN','Org')",
				"open ai_accountmaptype", "set number JAM3", "set createorg JORG", "set org JORG", "set mulaccttable JT1,JT2",
				"click factorname", "node treeview JAPP", "select entryentity 0", "select entryentity 1", "click btnok", "newrow entryentityshow",
				"set entryentityshow[0].basefactorshow0 JORG", "set entryentityshow[0].basefactorshow1 JCC1",
				"set entryentityshow[0].accfieldshow0 J6601", "set entryentityshow[0].accfieldshow1 J2202");
		// Changing the bill types asks before clearing factors; the question must appear before
		// the answer is given.
		assertTrue(run("set billtypes ar_finarbill").contains("confirm: 适用单据类型修改后，不在单据范围内的影响因素将会清除，是否修改？"));
		run("answer yes", "do save", "close");
		long id = id("t_ai_accountmaptype", "JAM3");
		// After agreeing, only the organisation factor is left in the field map entries, and the
		// cost centre factor is gone.
		assertEquals("bos_org", rows("select fentityid from t_ai_acctfieldmapentry where fid = ?", id));
		// Opens the lookup on the second account column of row 0; the two closes shut the lookup
		// and then the form.
		String lookup = run("open ai_accountmaptype " + id, "f7 accfieldshow1 0", "close", "close");
		// The second column offers only the account of JT2, one row numbered J2202.
		assertTrue(lookup, lookup.contains("list bd_accountview (F7): 1 rows") && lookup.contains("number=J2202"));
	}

	@Test
	public void anAuxiliaryDimensionMapTypeIsKeptExportedAndImportedBack() {
		run("open ai_asstdimmaptype", "set number JAD", "set createorg JORG", "set org JORG", "set useorg JORG", "set asstacttype JAT",
				"click factorname", "node treeview JAPP", "select entryentity 0", "click btnok",
				"set entryentity[0].basefactor0 JCC1", "set entryentity[0].asstfield JDEPT1", "do save", "close");
		long id = id("t_ai_asstdimmaptype", "JAD");
		assertEquals("53031 53002", rows("select fbasefactor0||' '||fasstfieldid from t_ai_asstdimmapentry where fid = ?", id));

		// Unlike the account mapping, this record is deleted from the list itself after the
		// export.
		String exported = run("list ai_asstdimmaptype", "filter number JAD", "do exportlist", "select 0", "do delete", "close");
		// An empty string from rows means no row is left.
		assertEquals("", rows("select fid from t_ai_asstdimmaptype where fid = ?", id));
		assertTrue(run("import ai_asstdimmaptype @" + file(exported)).contains("row 0 imported"));
		assertEquals("53031 53002", rows("select fbasefactor0||' '||fasstfieldid from t_ai_asstdimmapentry where fid = ?",
				id("t_ai_asstdimmaptype", "JAD")));
	}

	@Test
	public void aBaseDataMappingIsKeptExportedAndImportedBack() {
		// Entry 2 of the JAPP tree is picked as the source factor; the expected entry below shows
		// it is cas_fundflowitem.
		run("open ai_basedatamapping", "set number JBM", "set createorg JORG", "set org JORG", "set destbasedata gl_cashflowitem",
				"click factorname", "node treeview JAPP", "select entryentity 2", "click btnok", "newrow entryentity",
				"set entryentity[0].srcdatamapping0 JFF1", "set entryentity[0].destdatamapping JCF1", "do save", "close");
		long id = id("t_ai_basedatamapping", "JBM");
		// The same query checks the entry before export and after import.
		String entry = "select fsrcdatamapping0||' '||fdestdatamappingid||' '||fbdinfoimport from t_ai_basedatamappingentry where fid = ?";
		assertEquals("53041 53051 cas_fundflowitem:JFF1", rows(entry, id));

		String exported = run("list ai_basedatamapping", "filter number JBM", "do exportlist", "select 0", "do delete", "close");
		String imported = run("import ai_basedatamapping @" + file(exported));
		assertTrue(exported + imported, imported.contains("row 0 imported"));
		assertEquals("53041 53051 cas_fundflowitem:JFF1", rows(entry, id("t_ai_basedatamapping", "JBM")));

		// The form must refuse to save when the source and target bills are the same.
		String same = run("open ai_mapping", "set sourcebill gl_cashflowitem", "set targetbill gl_cashflowitem", "do save");
		assertTrue(same, same.contains("公共表单和源表单不能为同一表单。"));
		// Continues on the same open form: a different target lets the save succeed.
		String saved = run("set targetbill cas_fundflowitem", "newrow billbody", "set billbody[0].sourcefielddesc number",
				"set billbody[0].targetfielddesc number", "do save", "close");
		assertTrue(saved, saved.contains("success"));
	}

	@Test
	public void auxiliaryAccountingTypesAndEntryTypesAreKeptThroughTheirForms() {
		// The two closes shut the new form and then the list.
		run("list ai_asstacttype", "do new", "set number JBA", "set valuesource bos_costcenter", "do save", "close", "close");
		// Only the first character of the flex field is checked.
		assertEquals("1 bos_costcenter b", rows("select fdatatype||' '||fvaluesourceid||' '||left(fflexfiled,1) from t_ai_asstacttype where fnumber = ?", "JBA"));

		// The list filter on organisation 53001 is expected to become the new entry type's
		// accounting organisation, as the join below asserts.
		run("list ai_vchentrytype", "filter acctorg.id 53001", "do new", "set number JET", "newrow entryentity",
				"set entryentity[0].faccttableid JT1", "set entryentity[0].facctid J6601", "do save", "close", "close");
		assertEquals("53001 53021", rows("select v.facctorgid||' '||e.facctid from t_ai_vchentrytype v"
				+ " join t_ai_vchentrytypeentry e on e.fid = v.fid where v.fnumber = ?", "JET"));
	}

	@Test
	public void importLogsEachRefusedRowAndImportsTheOthers() {
		// Three assistant rows, refused for a missing organisation, refused for an unknown field
		// JNONE, and accepted; each is logged by its index.
		String log = run("import ai_asstdimmaptype [{\"number\":\"JAD2\"},"
				+ " {\"number\":\"JAD2\",\"createorg\":{\"number\":\"JORG\"},\"asstacttype\":{\"number\":\"JAT\"},\"entryentity\":[{\"asstfield\":{\"number\":\"JNONE\"}}]},"
				+ " {\"number\":\"JAD2\",\"createorg\":{\"number\":\"JORG\"},\"asstacttype\":{\"number\":\"JAT\"},\"entryentity\":[{\"asstfield\":{\"number\":\"JDEPT1\"}}]}]",
				"import ai_accountmaptype [{\"number\":\"JAM2\",\"createorg\":{\"number\":\"JORG\"},\"mulaccttable\":[{\"number\":\"JT1\"}],"
						+ "\"entryentity\":[{\"accfield\":{\"number\":\"J6602\"},\"accfieldtable\":{\"number\":\"JT1\"}}]}]");
		assertTrue(log, log.contains("row 0 not imported: 组织不能为空，请检查"));
		assertTrue(log, log.contains("row 1 not imported: 核算维度编码JNONE不存在或被禁用，请检查"));
		assertTrue(log, log.contains("row 2 imported"));
		assertTrue(log, log.contains("row 0 not imported: 第1行,组织不存在J6602_JT1科目或此科目被禁用，请检查"));
		// Only the valid third row was stored, with field JDEPT1 (53002).
		assertEquals("53002", rows("select e.fasstfieldid from t_ai_asstdimmaptype t join t_ai_asstdimmapentry e on e.fid = t.fid where t.fnumber = ?", "JAD2"));
		// The refused account mapping leaves no row behind.
		assertEquals("", rows("select fid from t_ai_accountmaptype where fnumber = ?", "JAM2"));
	}

	/**
	 * Clears the buffer, feeds each line to the shell in order, and returns everything printed
	 * during the batch.
	 */
	private static String run(String... lines) {
		out.reset();
		for (String line : lines)
			shell.execute(line);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static String file(String exported) {
		// The first "download <name>" token is the exported file; a missing token fails with the
		// full output as the message.
		Matcher m = Pattern.compile("download (\\S+)").matcher(exported);
		assertTrue(exported, m.find());
		return m.group(1);
	}

	private static long id(String table, String number) {
		// Works only for a number that matches exactly one row.
		return Long.parseLong(rows("select fid from " + table + " where fnumber = ?", number));
	}

	private static String entryOf(long id) {
		// Concatenates the row index, first base factor, account and import text of each account
		// mapping entry.
		return rows("select frowindex||' '||fbasefactor0||' '||faccfieldid||' '||fbdinfoimport from t_ai_accountmapentry where fid = ?", id);
	}

	/**
	 * Binds the single value, reads the first column of each row and joins the rows with commas;
	 * no rows gives "".
	 */
	private static String rows(String sql, Object value) {
		return DB.query(AI, sql, new Object[] { value }, rs -> {
			List<String> rows = new ArrayList<>();
			while (rs.next())
				rows.add(rs.getString(1));
			return String.join(",", rows);
		});
	}
}
