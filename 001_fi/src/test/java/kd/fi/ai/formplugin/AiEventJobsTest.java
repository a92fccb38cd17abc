/*
 * Runs the accounting-event jobs through one shared Shell whose printed output is captured in
 * memory, and asserts on that text or on database rows. Base rows are inserted once before any
 * test, and the EC01 event class form is left open there, unsaved. classes() saves EC01 and EC02
 * the first time any test calls it, so each test that needs the classes calls it first and any
 * test may run first. Later tests then create events, import them, call the event web API and run
 * the DAP formula functions against rows each test inserts.
 */
package kd.fi.ai.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import host.Shell;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.formula.FormulaEngine;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.function.Function;
import kd.fi.ai.mservice.builder.singletaskaction.GetAccEventVoucherFun;

/** The jobs of accounting events, event classes, standard events and their formula functions, run as a user runs them in the shell. */
public class AiEventJobsTest {
	/**
	 * Shared by the shell and run(): run() resets it before each batch, so the text it returns
	 * holds only that batch's output.
	 */
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private static Shell shell;
	/**
	 * Set before the steps of classes() run, so those steps are attempted at most once per class
	 * load, even when one of them fails.
	 */
	private static boolean classesSaved;

	/**
	 * Runs once, before any test, and ends with the EC01 class form still open and unsaved; the
	 * first commands of classes() act on that form, so nothing may close it before classes() is
	 * first called.
	 */
	@BeforeClass
	public static void baseData() {
		// Autoflush is on, so each line the shell prints is already in the buffer when run() reads
		// it.
		shell = new Shell(new PrintStream(out, true, StandardCharsets.UTF_8));
		// Org 100 (ORG1), currencies 7 (CNY) and 8 (USD), app iep, user 1's permission on ai_event
		// in org 100, and user 1 itself; later commands and formulas refer to these ids.
		run("sql insert into t_org_org (fid, fnumber) values (100, 'ORG1')",
				"sql insert into t_org_org_l (fpkid, fid, flocaleid, fname) values ('100', 100, 'zh_CN', 'Org one')",
				"sql insert into t_meta_entityobject (fid, fnumber, fmodeltype) values ('bd_currency', 'bd_currency', 'BaseFormModel'), "
						+ "('bos_org', 'bos_org', 'BaseFormModel'), ('ai_event', 'ai_event', 'BillFormModel'), ('gl_voucher', 'gl_voucher', 'BillFormModel')",
				"sql insert into t_bd_currency (fid, fnumber) values (7, 'CNY'), (8, 'USD')",
				"sql insert into t_meta_bizapp (fid, fnumber) values ('iep', 'iep')",
				"sql insert into t_perm_userperm (fid, fuserid, forgid, fappid, fentity) values (1, 1, 100, 'iep', 'ai_event')",
				"sql insert into t_sec_user (fid, fnumber, fphone) values (1, 'admin', '555-0100')",
				// event class EC01 through its form: amount (must input when the currency is CNY), currency, order number, lines
				"open ai_eventclass", "set number EC01", "set name Sales",
				"newrow fieldentryentity", "set fieldentryentity[0].fieldname amount", "set fieldentryentity[0].fieldalias Amount",
				"set fieldentryentity[0].fieldtype number", "set fieldentryentity[0].ismustinput true",
				"newrow fieldentryentity", "set fieldentryentity[1].fieldname currency", "set fieldentryentity[1].fieldalias Currency",
				"set fieldentryentity[1].fieldtype basedata", "set fieldentryentity[1].refobj bd_currency",
				"newrow fieldentryentity", "set fieldentryentity[2].fieldname orderno", "set fieldentryentity[2].fieldalias Order",
				"set fieldentryentity[2].fieldtype txt",
				"newrow fieldentryentity", "set fieldentryentity[3].fieldname lines", "set fieldentryentity[3].fieldalias Lines",
				"set fieldentryentity[3].fieldtype entry");
	}

	/**
	 * Executes the lines in order against the single shell, so a form opened by one line, or by an
	 * earlier call, is the one later lines act on; it returns everything printed meanwhile,
	 * decoded as UTF-8.
	 */
	private static String run(String... lines) {
		out.reset();
		for (String line : lines)
			shell.execute(line);
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Each part is checked on its own, in no particular order, and the failure message carries the
	 * whole output.
	 */
	private static void contains(String text, String... parts) {
		for (String part : parts)
			assertTrue(part + " in\n" + text, text.contains(part));
	}

	/**
	 * The reference field's F7 offers base data entities, less the type-2 form designs
	 * (AiEventClassEditUtil); the class above is refused without its entry's fields, then saved with a must-input
	 * condition; EC02 is saved with EC01 as its pre-event (matched by order number).
	 */
	private static synchronized void classes() {
		if (classesSaved)
			return;
		classesSaved = true;
		// A type-2 form design for bos_org is inserted before the reference picker opens on row 1
		// (currency), so that of the two base-data entities only bd_currency is offered; close
		// goes back to the class form.
		String f7 = run("sql insert into t_meta_formdesign (fid, fnumber, ftype) values (1, 'bos_org', '2')", "f7 refobj 1", "close");
		assertTrue(f7, f7.contains("list bos_entityobject (F7): 1 rows") && f7.contains("id=bd_currency"));
		// The first save is refused because the lines field is of entry type but no entry field
		// has been given yet.
		contains(run("do save"), "error: “事件数据结构”存在字段类型为分录，但未填写“事件数据分录结构”");
		// Adds entry field qty, then gives row 0 (amount) a must-input condition built in the
		// filter grid; the condition comes back with the field's alias, so currency = 7 reads as
		// Currency = 7.
		contains(run("newrow entryentity", "set entryentity[0].entryfieldname qty", "set entryentity[0].entryfieldtype number",
				"select fieldentryentity 0", "click mustinputformula", "filtergrid ffiltergrid currency = 7", "click btnok"),
				"mustinputformula = Currency = 7");
		// With the entry field in place the save passes; close leaves no form open.
		contains(run("do save", "close"), "success: 保存成功");
		// EC02's pre-event row matches its orderno against EC01's orderno.
		contains(run("open ai_eventclass", "set number EC02", "set name Payment", "newrow fieldentryentity",
				"set fieldentryentity[0].fieldname orderno", "set fieldentryentity[0].fieldtype txt", "newrow preevent",
				"set preevent[0].preeventclass EC01", "set preevent[0].preevtfield orderno", "set preevent[0].evtfield orderno",
				"do save", "close"), "success: 保存成功");
	}

	/** The round trip through the event's form and list; the class list stays behind its licence check. */
	@Test
	public void eventIsCreatedInItsFormFoundInItsListAndOpenedAgain() {
		classes();
		// The currency is given by its number CNY; the saved data keeps the id instead, as the
		// reopened form shows below.
		contains(run("open ai_event", "set eventclass EC01", "set org ORG1", "set number EV1",
				"set data_tag {\"amount\":100,\"currency\":\"CNY\",\"lines\":[{\"qty\":2}]}", "do save", "close"), "success: 保存成功");
		// Voucher 900 is numbered 0001 and has type 5, whose name is J; the tracker row links
		// EV1's id to it through a sub-select.
		run("sql insert into t_gl_vouchertype (fid, fnumber) values (5, 'JZ')",
				"sql insert into t_gl_vouchertype_l (fpkid, fid, flocaleid, fname) values ('5', 5, 'zh_CN', 'J')",
				"sql insert into t_gl_voucher (fid, fnumber, ftypeid) values (900, '0001', 5)",
				"sql insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid) select 901, 'ai_event', fid, 900 from t_ai_event where fnumber = 'EV1'");
		// The voucher number column joins the type's name and the voucher's number: J plus 0001
		// gives J0001.
		contains(run("list ai_event", "filter number EV1"), "list ai_event: 1 rows", "number=EV1", "vounchernumber=J0001");
		// The org shows as id, number and name, and the stored data has currency 7 in place of
		// CNY.
		contains(run("dblclick 0"), "form ai_event [EDIT]", "number = EV1", "org = 100 ORG1 Org one",
				"data_tag = {\"amount\":100,\"currency\":7,\"lines\":[{\"qty\":2}]}");
		// Closes the event form and then the list.
		run("close", "close");
		contains(run("list ai_eventclass"), "refused: 没有财务+供应链+制造分组智能核算许可，请联系管理员。");
	}

	/** Behind the licence check that refuses the class list, the list's group button adds groups only from the root of its tree. */
	@Test
	public void classListAddsGroupsOnlyFromTheRoot() {
		// The list view is built here rather than opened by the shell, so that its plugin can be
		// replaced.
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("ai_eventclass");
		new ListView(SessionManager.getCurrent(), parameter, null) {
			@Override
			protected void createPlugins() {
				// The anonymous subclass empties preOpenForm, which skips the licence check that
				// refuses the class list in the test above.
				AiEventClassTreeList plugin = new AiEventClassTreeList() {
					@Override
					public void preOpenForm(PreOpenFormEventArgs e) { // past the licence check
					}
				};
				// The plugin gets its view before it is added, so its handlers act on this list.
				plugin.setView(this);
				plugins.add(plugin);
			}
		}.open();
		// With no node chosen, the group button only gives a tip.
		contains(run("click btnnew"), "tip: 只能从根节点增加会计事件模型分组。");
		// With the tree node of this id selected, the same button prints no tip; close then closes
		// the list.
		assertFalse(run("node treeview 8609760E-EF83-4775-A9FF-CCDEC7C0B689", "click btnnew", "close").contains("tip:"));
	}

	/** A saved class shows its keeper; a group is kept; an event misses the field its class requires under the condition set above. */
	@Test
	public void classGroupAndConditionedEvents() {
		classes();
		// Opens EC01 by its stored id; the personphone label shows the phone stored for user 1 in
		// baseData.
		contains(run("open ai_eventclass " + id("t_ai_eventclass", "EC01"), "close"), "label personphone: 555-0100");
		contains(run("open ai_eventgroup", "set number G1", "set name Group", "do save", "close"), "status = C");
		// The data has currency CNY (id 7) but no amount, so the condition Currency = 7 holds and
		// amount becomes required; the refused form stays open.
		String refused = run("open ai_event", "set eventclass EC01", "set org ORG1", "set number EV2",
				"set data_tag {\"currency\":\"CNY\"}", "do save");
		contains(refused, "error: 字段amount和字段Amount为必录字段");
		// On the same form, currency USD (id 8) makes the condition false, so the event saves
		// without an amount.
		contains(run("set data_tag {\"currency\":\"USD\"}", "do save", "close"), "success: 保存成功");
	}

	@Test
	public void anEventClassRenumberedAfterAnImportIsNotFoundByItsOldNumber() {
		classes();
		// EC71 exists only as a bare row, id 7001, which is enough for the import to resolve it.
		run("sql insert into t_ai_eventclass (fid, fnumber) values (7001, 'EC71')");
		contains(run("import ai_event [{\"eventclass\":\"EC71\",\"org\":\"ORG1\",\"number\":\"EV71\",\"data\":{\"amount\":5}}]"), "success: 保存成功");
		run("sql update t_ai_eventclass set fnumber = 'EC72' where fid = 7001");
		// The lookup goes by the number now stored, so the old number EC71 is refused as unknown.
		contains(run("import ai_event [{\"eventclass\":\"EC71\",\"org\":\"ORG1\",\"number\":\"EV72\",\"data\":{\"amount\":5}}]"),
				"row 0 not imported: 不存在编码为[EC71]的会计事件定义");
		// Removes the event and the class so that other tests' lists and lookups never see them.
		run("sql delete from t_ai_event where fnumber = 'EV71'", "sql delete from t_ai_eventclass where fid = 7001");
	}

	/** Events imported and appended to through the web API, disabled through it, and shown. */
	@Test
	public void eventsImportedAppendedDisabledAndShown() {
		classes();
		// An unknown class number refuses the row, and nothing is saved.
		contains(run("import ai_event [{\"eventclass\":\"EC09\",\"org\":\"ORG1\",\"number\":\"EV3\"}]"),
				"row 0 not imported: 不存在编码为[EC09]的会计事件定义");
		// Imported with paging, EV3 is kept out of the event list, as the next check shows.
		contains(run("import ai_event [{\"eventclass\":\"EC01\",\"org\":\"ORG1\",\"number\":\"EV3\",\"paging\":true,"
				+ "\"data\":{\"amount\":5,\"orderno\":\"SO-3\",\"lines\":[{\"qty\":1},{\"qty\":2}]}}]"), "success: 保存成功");
		String list = run("list ai_event", "close");
		assertTrue(list, !list.contains("EV3"));
		// Each request below completes this prefix with its own entry data, and optionally commit.
		String append = "api ai_event appendevent {\"eventclass\":\"EC01\",\"eventnumber\":\"EV3\",\"entryname\":\"lines\",";
		// The value x does not convert to a number; rows in the message are counted from 1.
		contains(run(append + "\"entrydata\":[{\"qty\":\"x\"}]}"), "failed: 第[1]条数据的[qty]字段数据格式不正确。");
		// This append commits the event; after it, further appends are refused.
		contains(run(append + "\"entrydata\":[{\"qty\":4}],\"commit\":true}"), "success: 数据导入成功");
		contains(run(append + "\"entrydata\":[{\"qty\":5}]}"), "failed: 事件模型为[EC01]且编码为[EV3]的事件不为未提交类型事件，不能追加数据。");
		// The tab-separated row shows the paging state and entry data holding only qty 4: the
		// refused appends left nothing, and the imported lines are stored elsewhere.
		contains(run("sql select e.fpaging, n.fentrydata_tag from t_ai_event e join t_ai_event_en n on n.feventid = e.fid where e.fnumber = 'EV3'"),
				"commit\t[{\"qty\":4}]");
		// The sql command prints a header line first, so index 1 is the first value.
		String id = run("sql select fid from t_ai_event where fnumber = 'EV3'").split("\n")[1].trim();
		// The view shows the two imported lines; the line at index 1 has seq 0 and qty 2.
		contains(run("open ai_eventview " + id, "close"), "bill_number = EV3", "bill_status = 生效", "orderno = SO-3",
				"entryentity0: 2 rows", "[1] seq = 0, qty = 2", "hidden: flexpanelap2");
		// The first call disables EV3; the second finds nothing left to disable.
		contains(run("api ai_event disableevent {\"eventclass\":\"EC01\",\"eventids\":[\"EV3\"]}"), "success: 失效成功");
		contains(run("api ai_event disableevent {\"eventclass\":\"EC01\",\"eventids\":[\"EV3\"]}"), "failed: 没有可失效的事件");
	}

	private static Object id(String table, String number) {
		// Takes the second printed line as the id, so a number with no row leaves only the header
		// and the index 1 throws ArrayIndexOutOfBoundsException.
		return Long.valueOf(run("sql select fid from " + table + " where fnumber = '" + number + "'").split("\n")[1].trim());
	}

	/** A standard event imported (checked by StandardEventHandler), listed, and kept through its form. */
	@Test
	public void standardEventImportedListedAndKeptThroughItsForm() {
		classes();
		// Dimension 31 (ORGDIM) takes its values from bos_org.
		run("sql insert into t_ai_asstacttype (fid, fnumber, fvaluesourceid, fdatatype) values (31, 'ORGDIM', 'bos_org', '1')",
				"sql insert into t_ai_asstacttype_l (fpkid, fid, flocaleid, fname) values ('31', 31, 'zh_CN', 'Org dim')");
		// One standard event of EC01: one entry reads EC01.org through ORGDIM, and the hidden
		// entry names EC01 by its stored id, with entity type 2.
		String row = "[{\"eventtype\":{\"number\":\"EC01\",\"name\":\"Sales\"},\"asstacttype\":{\"number\":\"ORGDIM\"},"
				+ "\"entryentity\":[{\"billno\":\"EC01\",\"asstacttypeid\":{\"number\":\"ORGDIM\"},\"fullfield\":\"EC01.org\"}],"
				+ "\"entryentityhiden\":[{\"entityid\":\"" + id("t_ai_eventclass", "EC01")
				+ "\",\"entitynumber\":\"EC01\",\"entityname\":\"Sales\",\"entitytype\":\"2\"}]}]";
		contains(run("import ai_standardevent {\"importtype\":\"new\"} " + row), "success: 保存成功");
		// The same row imported as new again is refused, because EC01 already has a standard
		// event.
		contains(run("import ai_standardevent {\"importtype\":\"new\"} " + row),
				"row 0 not imported: 新增数据时，引入的事件已经有对应的标准事件，不能重复引用。");
		contains(run("list ai_standardevent", "dblclick 0"), "bill = Sales", "fullfield = EC01.org, rowfield = [EC01.org]");
		// EC01.currency is refused on save with a tip naming row 1 and the bill Sales; the form
		// stays open.
		contains(run("set entryentity[0].fullfield EC01.currency", "do save"), "tip: 请检查第1行数据，字段取值来源需取值自单据Sales。");
		// After a null field the save passes; the count query prints one row, then an empty max:
		// 1, a tab, and a line end.
		contains(run("set entryentity[0].fullfield null", "do save", "close", "close",
				"sql select count(*), max(ffullfield) from t_ai_standardevententry"), "success: 保存成功", "\n1\t\n");
	}

	/** A standard event imported other than new takes its entries' event classes as a new import does. */
	@Test
	public void standardEventImportedAsUpdateResolvesItsEventClasses() {
		classes();
		// An override import whose entry has no dimension still resolves EC02 from its number and
		// saves.
		contains(run("import ai_standardevent {\"importtype\":\"override\"} [{\"eventtype\":{\"number\":\"EC02\",\"name\":\"Payment\"},"
				+ "\"entryentity\":[{\"billno\":\"EC02\",\"fullfield\":\"EC02.orderno\"}]}]"), "success: 保存成功");
	}

	/** The parameter forms build the calls; the functions give values of stored events, vouchers and bills. */
	@Test
	public void formulaFunctionsAndTheirParameterForms() {
		classes();
		// OK before a source type is chosen gives only a tip; after the choices, the call is
		// returned with id as its first argument.
		contains(run("open ai_getnotbotpsourceprop {\"funcid\":\"GetNotBotpSourcePropValue\",\"entitynumber\":\"ai_bizvoucher\"}",
				"click btnok", "set sourceentityname gl_voucher", "click relationprop", "return billno", "set propertyname description",
				"click btnok"), "tip: 请选择源单类型！", "returned GetNotBotpSourcePropValue(id, 'gl_voucher', 'billno', 'description')");
		// Clicking the source property field opens the field picker, whose return fills the third
		// argument.
		contains(run("open ai_getmulibasedata {\"funcid\":\"GetMuliBaseData\",\"entitynumber\":\"ar_finarbill\"}",
				"set type asstacttype", "set basedata asstact", "click sourceproname", "return name",
				"click btnok"), "opened botp_selectfield", "returned GetMuliBaseData(asstacttype, asstact, 'name')");

		contains(run("import ai_event [{\"eventclass\":\"EC01\",\"org\":\"ORG1\",\"number\":\"EV5\",\"data\":{\"amount\":50,\"orderno\":\"SO-5\"}}]"),
				"success: 保存成功");
		Object event = id("t_ai_event", "EV5"), eventClass = id("t_ai_eventclass", "EC01");
		// Voucher 950 (number 0950, description paid) has EV5 as its source; its entry carries
		// assist group 77, and its tracker has book type 3.
		run("sql insert into t_gl_voucher (fid, fnumber, fdescription, fsourcebillid) values (950, '0950', 'paid', " + event + ")",
				"sql insert into t_gl_voucherentry (fentryid, fid, fassgrpid) values (9501, 950, 77)",
				"sql insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid, fbooktypeid) values (951, 'ai_event', " + event + ", 950, 3)");
		// The variables that the formulas below name: no, cls, vno, and later type and contact.
		Map<String, Object> vars = new HashMap<>();
		vars.put("no", "SO-5");
		vars.put("cls", eventClass);
		vars.put("vno", "0950");
		// Every function registered for the DAP function types; the engine resolves the names in
		// the formulas from this array.
		BOSUDFunction[] functions = FunctionManage.get(DapFunctionTypes.get()).getFuncMap().values().toArray(new BOSUDFunction[0]);
		// Finds the EC01 event whose orderno is SO-5 and returns its amount, 50, as a BigDecimal.
		assertEquals(new java.math.BigDecimal(50), FormulaEngine.execExcelFormula(
				FormulaEngine.parseFormula("GetAccEvent('orderno', no, cls, 'amount', '', '')"), vars, functions));
		// Finds the gl_voucher whose billno is 0950 and returns its description.
		assertEquals("paid", FormulaEngine.execExcelFormula(
				FormulaEngine.parseFormula("GetNotBotpSourcePropValue(vno, 'gl_voucher', 'billno', 'description')"), vars, functions));
		// a contact of each type: the organisation's name, the user's
		run("sql insert into t_sec_user (fid, fnumber) values (60, 'U60')",
				"sql insert into t_sec_user_l (fpkid, fid, flocaleid, fname) values ('60', 60, 'zh_CN', 'User sixty')");
		// The same formula gives the organisation's name when type is bos_org, and the user's name
		// when it is bos_user.
		vars.put("type", "bos_org");
		vars.put("contact", 100L);
		assertEquals("Org one", String.valueOf(FormulaEngine.execExcelFormula(FormulaEngine.parseFormula("GetMuliBaseData(type, contact, 'name')"), vars, functions)));
		vars.put("type", "bos_user");
		vars.put("contact", 60L);
		assertEquals("User sixty", String.valueOf(FormulaEngine.execExcelFormula(FormulaEngine.parseFormula("GetMuliBaseData(type, contact, 'name')"), vars, functions)));
		// The batch handler of the same function, called directly with literal arguments, returns
		// a map keyed by the function object.
		Function notBotp = new Function("GetNotBotpSourcePropValue", Arrays.asList("0950", "gl_voucher", "billno", "description"));
		assertEquals("paid", Function.getBatchFunctionHandler(notBotp.getName()).execute(Collections.singleton(notBotp)).get(notBotp));
		// With book type 3 it returns an array holding the voucher's description, the entry's
		// assist group 77, and null.
		Object[] voucherValue = (Object[]) new GetAccEventVoucherFun().execute(Collections.singleton(new Function("GetAccEventVoucher",
				Arrays.asList("orderno", "SO-5", eventClass, "description", "", "", 3L)))).values().iterator().next();
		assertEquals(Arrays.asList("paid", 77L, null), Arrays.asList(voucherValue));
	}
}
