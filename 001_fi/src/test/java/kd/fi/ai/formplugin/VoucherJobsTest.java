/*
 * Builds each test's organisation, book, accounts and templates by SQL, with serialized
 * VCHTemplate objects, then drives the build wizard, lists, bill operations and a service through
 * TestData.shell. The results are checked by querying GL vouchers, business vouchers and tracker
 * links. base() inserts shared rows once. Every org() call makes fresh ids from DB.genLongId, so
 * queries filtered by forgid see only that test's data. eventClass() adds an event class with its
 * template, event() saves an event through its form, and bill() inserts a bill with one line.
 */
package kd.fi.ai.formplugin;

import static kd.fi.ai.TestData.shell;
import static kd.fi.ai.TestData.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.mvc.SessionManager;
import kd.fi.ai.TestData;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;

/** The build wizard, business vouchers, accounting on bill operations and accounting events becoming vouchers, from the shell, each on an organisation of its own. */
public class VoucherJobsTest {

	/**
	 * The base currency of every book and the currency of every bill inserted here.
	 */
	private static final long CNY = 8101;
	private static boolean based;

	/** Currency, voucher number rules; the sample bill and the sales out bill build vouchers on audit. */
	private static synchronized void base() {
		// Guards base() so that the shared rows are inserted only once, even when several tests
		// call it.
		if (based)
			return;
		based = true;
		shell();
		sql("insert into t_bd_currency (fid, fnumber, famtprecision, fpriceprecision) values (?, 'CNY', 2, 4)", CNY);
		sql("update t_bd_accountbookstype set fmasterid = fid");
		sql("insert into t_meta_bizapp (fid, fnumber) values ('APPAI', 'ai'), ('APPIM', 'im')");
		sql("insert into t_meta_entityobject (fid, fnumber, fmodeltype, fbizappidid) values ('ai_dapbill', 'ai_dapbill', 'BillFormModel', 'APPAI'),"
				+ " ('im_saloutbill', 'im_saloutbill', 'BillFormModel', 'APPIM'), ('ai_eventclass', 'ai_eventclass', 'BaseFormModel', 'APPAI')");
		// Sample bills and sales out bills are accounted on audit, and the event classes have no
		// operation; row 8104 is changed by one test to turn manual template choice on.
		sql("insert into t_ai_dapconfig (fid, fbillentity, fisdap, foper) values (8103, 'ai_dapbill', '1', 'audit'), (8104, 'im_saloutbill', '1', 'audit'),"
				+ " (8111, 'ai_eventclass', '1', null)");
		// Number rules for GL vouchers and business vouchers, each with a constant prefix followed
		// by a part of length 4.
		sql("insert into t_cr_coderule (fid, fnumber, fbizobjectid, fenable) values (8105, 'GLV', 'gl_voucher', '1'), (8106, 'BZV', 'ai_bizvoucher', '1')");
		sql("insert into t_cr_coderuleentry (fentryid, fid, fseq, fattributetype, fvalue, flength) values (8107, 8105, 1, '1', 'JI-', 0),"
				+ " (8108, 8105, 2, '4', null, 4), (8109, 8106, 1, '1', 'BV-', 0), (8110, 8106, 2, '4', null, 4)");
	}

	/**
	 * An accounting organisation with business vouchers on, its book (June 2024), voucher type, accounts 1122 and 6001 and
	 * templates (debit 1122, credit 6001 by amount) of the sample bills and of the sales out bills (summed so).
	 */
	private static long org(GLVoucherUnionType salesUnion) {
		base();
		// Fresh ids keep each org's rows apart from the other tests' rows.
		long org = DB.genLongId("t_org_org"), type = DB.genLongId("t_gl_vouchertype"), ar = DB.genLongId("t_bd_accountview"),
				revenue = DB.genLongId("t_bd_accountview");
		// The number V plus id is what event() sets, and the name Org plus id is what the list
		// filters use.
		sql("insert into t_org_org (fid, fnumber, fmasterid, fenable, fisaccounting) values (?, ?, ?, '1', '1')", org, "V" + org, org);
		sql("insert into t_org_org_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)", "L" + org, org, "Org" + org);
		sql("insert into t_org_structure (fid, forgid, fparentid, fviewid) values (?, ?, 0, 50)", DB.genLongId("t_org_structure"), org);
		// The book ties the org to TestData's book type and account table, with June as both its
		// start period and its current period, and with the new voucher type and CNY.
		sql("insert into t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid, fstartperiodid, fcurperiodid,"
				+ " fdefaultvouchertypeid, fbasecurrencyid, fisbizunit, fenable) values (?, ?, ?, ?, ?, 20, ?, ?, ?, ?, '1', '1')",
				org, "B" + org, org, TestData.BOOK_TYPE, TestData.ACCOUNT_TABLE, TestData.JUNE, TestData.JUNE, type, CNY);
		sql("insert into t_gl_vouchertype (fid, fnumber, fenable) values (?, 'JI', '1')", type);
		sql("insert into t_gl_vouchertype_u (fdataid, fuseorgid) values (?, ?)", type, org);
		// 1122 has direction 1 and 6001 has -1, both valid from 2000 to 2999 in the shared account
		// table.
		sql("insert into t_bd_accountview (fid, fnumber, flongnumber, fmasterid, faccounttableid, faccounttypeid, fdc, fisleaf, fenable, fstartdate,"
				+ " fenddate) values (?, '1122', '1122', ?, ?, 70, '1', '1', '1', '2000-01-01', '2999-12-31'), (?, '6001', '6001', ?, ?, 70, '-1', '1',"
				+ " '1', '2000-01-01', '2999-12-31')", ar, ar, TestData.ACCOUNT_TABLE, revenue, revenue, TestData.ACCOUNT_TABLE);
		sql("insert into t_bd_accountview_u (fdataid, fuseorgid) values (?, ?), (?, ?)", ar, org, revenue, org);
		// Sets isbizvoucher to true for the org; audited bills then first give business vouchers
		// without a GL voucher, as the tests check.
		sql("insert into t_bas_appparameter (fappid, fviewtype, forgid, fbookid, fkey, fvalue, fvaluetype)"
				+ " values ('83bfebc8000017ac', '10', ?, 0, 'isbizvoucher', 'true', 'boolean')", org);
		// The sample bill template always makes single vouchers; the sales out bill template uses
		// the union type passed in, and the two bills name their org and date fields differently.
		template(org, type, "ai_dapbill", "org", "bizdate", GLVoucherUnionType.Single);
		template(org, type, "im_saloutbill", "bizorg", "biztime", salesUnion);
		return org;
	}

	/**
	 * Stores the template as JSON in fxml, alongside the columns that lists and queries filter on,
	 * and adds its use-org and book-type rows.
	 */
	private static void template(long org, long voucherType, String bill, String orgField, String dateField, GLVoucherUnionType union) {
		long id = DB.genLongId("t_ai_vchtemplate");
		VCHTemplate tpl = new VCHTemplate();
		tpl.setId(String.valueOf(id));
		tpl.setBillNo("T" + id);
		tpl.setSourceBill(bill);
		tpl.setAcctTableId(TestData.ACCOUNT_TABLE);
		tpl.getBookTypeIds().add(TestData.BOOK_TYPE);
		VchTplVoucherType type = new VchTplVoucherType();
		type.setVchGrpId(voucherType);
		tpl.getVchTypesSet().getItems().add(type);
		tpl.setAcctOrgSet(orgField);
		tpl.setFilterSet(new VchTplExpression());
		// Only bills in status C are taken, so bills inserted as B are taken only once audited.
		tpl.getFilterSet().setExpression("billstatus = 'C'");
		// One date setting from dateField serves both as the voucher date and as the business
		// date.
		VchExpireDate date = new VchExpireDate();
		date.getItems().add(new VchFormulaFilterSetRow());
		date.getItems().get(0).getFieldExp().setExpression(dateField);
		tpl.setVchDateSet2(date);
		tpl.setBizDateSet2(date);
		tpl.getCreatorSet().setSourcetype("fix");
		tpl.getCreatorSet().setConstid(1L);
		tpl.setEntryOrder(VCHEntryOrder.TemplateOrder);
		tpl.setUnionType(union);
		VchTplBizGroup group = new VchTplBizGroup();
		group.setId(id + "0");
		// Two entries, debit 1122 with 1 and credit 6001 with -1; an entry's id is the template id
		// followed by its direction, so id 55 gives 551 and 55-1.
		for (String[] side : new String[][] { { "1122", "1" }, { "6001", "-1" } }) {
			VchTplEntry entry = new VchTplEntry();
			entry.setId(id + side[1]);
			entry.getAcctsSet().setSourcetype("fix");
			entry.getAcctsSet().setHandinput("1");
			entry.getAcctsSet().setAcctNumber(side[0]);
			VchTplDc dc = new VchTplDc();
			dc.setDc(side[1]);
			entry.getDcs().getItems().add(dc);
			entry.setOriCurrencySet("currency");
			entry.setOriAmountSet("amount");
			entry.setLocalAmountSet("amount");
			entry.setExplanationSet("{billno}");
			group.getVchEntrys().add(entry);
		}
		tpl.getBizGroups().add(group);
		sql("insert into t_ai_vchtemplate (fid, fnumber, fname, fstatus, fenable, fcreateorgid, forgid, fuseorgid, fsourcebill, faccttableid,"
				+ " foper, funoper, fmodifytime, fxml) values (?, ?, ?, 'C', '1', ?, ?, ?, ?, ?, 'audit', 'unaudit', current_timestamp, ?)",
				id, tpl.getBillNo(), tpl.getBillNo(), org, org, org, bill, TestData.ACCOUNT_TABLE, tpl.serializeToString().get("json"));
		sql("insert into t_ai_vchtemplate_u (fdataid, fuseorgid) values (?, ?)", id, org);
		sql("insert into t_ai_vchbooktypes (fpkid, fid, fbasedataid) values (?, ?, ?)", DB.genLongId("t_ai_vchbooktypes"), id, TestData.BOOK_TYPE);
	}

	/**
	 * An event class (order number, date, total, lines of amounts; after the events of pre with its order number) and the
	 * organisation's template of it: debit and credit (account numbers, or formulas) by amount, in the book's currency.
	 */
	private static long eventClass(long org, Long pre, String amount, String debit, String credit) {
		// After the loop, field holds the id of the last field, lines, so the amount entry field
		// is attached to the lines entry.
		long id = DB.genLongId("t_ai_eventclass"), field = 0, tplId = DB.genLongId("t_ai_vchtemplate");
		sql("insert into t_ai_eventclass (fid, fnumber) values (?, ?)", id, "E" + id);
		// Each string is split at its space into field name and type.
		for (String name : new String[] { "orderno txt", "biztime date", "total number", "lines entry" })
			sql("insert into t_ai_eventclassfield (fentryid, fid, ffieldname, ffieldtype) values (?, ?, ?, ?)",
					field = DB.genLongId("t_ai_eventclassfield"), id, name.split(" ")[0], name.split(" ")[1]);
		sql("insert into t_ai_eventclassentryfield (fdetailid, fentryid, fentryfieldname, fentryfieldtype) values (?, ?, 'amount', 'number')",
				DB.genLongId("t_ai_eventclassentryfield"), field);
		// With a pre class, its events are matched by orderno on both sides.
		if (pre != null)
			sql("insert into t_ai_eventclasspre (fentryid, fid, fpreeventclassid, fpreevtfield, fevtfield, fprestatus) values (?, ?, ?, 'orderno',"
					+ " 'orderno', '1')", DB.genLongId("t_ai_eventclasspre"), id, pre);
		VCHTemplate tpl = new VCHTemplate();
		tpl.setId(String.valueOf(tplId));
		tpl.setSourceBill("ai_eventclass");
		tpl.setEvent(true);
		tpl.setEventClassId(id);
		tpl.setAcctTableId(TestData.ACCOUNT_TABLE);
		tpl.getBookTypeIds().add(TestData.BOOK_TYPE);
		VchTplVoucherType type = new VchTplVoucherType();
		// The voucher type is the default type of the org's book.
		type.setVchGrpId(Long.parseLong(rows("select fdefaultvouchertypeid from t_bd_accountbooks where forgid = ?", org).get(0)));
		tpl.getVchTypesSet().getItems().add(type);
		tpl.setAcctOrgSet("org");
		VchExpireDate date = new VchExpireDate();
		date.getItems().add(new VchFormulaFilterSetRow());
		date.getItems().get(0).getFieldExp().setExpression("biztime");
		tpl.setVchDateSet2(date);
		tpl.setBizDateSet2(date);
		tpl.getCreatorSet().setSourcetype("fix");
		tpl.getCreatorSet().setConstid(1L);
		VchTplBizGroup group = new VchTplBizGroup();
		group.setId(tplId + "0");
		for (String[] side : new String[][] { { debit, "1" }, { credit, "-1" } }) {
			VchTplEntry entry = new VchTplEntry();
			entry.setId(tplId + side[1]);
			// A value holding a parenthesis is taken as a formula, and any other value as a fixed
			// account number; the same string is stored as both the number and the expression.
			entry.getAcctsSet().setSourcetype(side[0].contains("(") ? "exp" : "fix");
			entry.getAcctsSet().setHandinput("1");
			entry.getAcctsSet().setAcctNumber(side[0]);
			entry.getAcctsSet().setExp(side[0]);
			VchTplDc dc = new VchTplDc();
			dc.setDc(side[1]);
			entry.getDcs().getItems().add(dc);
			// The entries take the book's currency in place of a field of the event.
			entry.setOriCurrencySet("@bookCurrencyID");
			entry.setOriAmountSet(amount);
			entry.setLocalAmountSet(amount);
			entry.setExplanationSet("{orderno}");
			group.getVchEntrys().add(entry);
		}
		tpl.getBizGroups().add(group);
		sql("insert into t_ai_vchtemplate (fid, fnumber, fstatus, fenable, fcreateorgid, forgid, fuseorgid, fsourcebill, feventclassid, faccttableid,"
				+ " fmodifytime, fxml) values (?, ?, 'C', '1', ?, ?, ?, 'ai_eventclass', ?, ?, current_timestamp, ?)",
				tplId, "T" + tplId, org, org, org, id, TestData.ACCOUNT_TABLE, tpl.serializeToString().get("json"));
		sql("insert into t_ai_vchtemplate_u (fdataid, fuseorgid) values (?, ?)", tplId, org);
		sql("insert into t_ai_vchbooktypes (fpkid, fid, fbasedataid) values (?, ?, ?)", DB.genLongId("t_ai_vchbooktypes"), tplId, TestData.BOOK_TYPE);
		return id;
	}

	/** An event of the class and organisation saved in its form: order number SO-1, 10 June 2024, and this data. */
	private static long event(long eventClass, long org, String data) {
		// A new number each call, so repeated events never collide.
		String number = "N" + DB.genLongId("t_ai_event");
		// data is appended after biztime, so it must be empty or begin with a comma, as in
		// ,"total":150.
		shell("open ai_event", "set eventclass E" + eventClass, "set org V" + org, "set number " + number,
				"set data_tag {\"orderno\":\"SO-1\",\"biztime\":\"2024-06-10\"" + data + "}", "do save", "close");
		return Long.parseLong(rows("select fid from t_ai_event where fnumber = ?", number).get(0));
	}

	/** A bill (sample or sales out) of the organisation of 10 June 2024 in this status with one line of this amount. */
	private static long bill(String entity, long org, String status, int amount) {
		long id = DB.genLongId("t_" + entity);
		// Sample bills keep their org and date in forgid and fbizdate, and sales out bills in
		// fbizorgid and fbiztime.
		String org_ = entity.equals("ai_dapbill") ? "forgid, fbizdate" : "fbizorgid, fbiztime";
		sql("insert into t_" + entity + " (fid, fbillno, fbillstatus, " + org_ + ", fcurrencyid) values (?, ?, ?, ?, '2024-06-10', ?)",
				id, "N" + id, status, org, CNY);
		// One line with material M, quantity 1 and the given amount.
		sql("insert into t_" + entity + "entry (fentryid, fid, fseq, fmaterial, fqty, famount) values (?, ?, 1, 'M', 1, ?)",
				DB.genLongId("t_" + entity + "entry"), id, amount);
		return id;
	}

	private static List<String> rows(String sql, Object... params) {
		// Each row becomes column 1, plus a space and column 2 when there are two or more columns;
		// further columns are dropped, and a null prints as null.
		return DB.query(DBRoute.of("gl"), sql, params, rs -> {
			List<String> rows = new ArrayList<>();
			while (rs.next())
				rows.add(rs.getString(1) + (rs.getMetaData().getColumnCount() > 1 ? " " + rs.getString(2) : ""));
			return rows;
		});
	}

	@Test
	public void wizardBuildsTheChosenBillsOfEachSourceBillAndSumsAsTheTemplatesSay() {
		long org = org(GLVoucherUnionType.UnionAll);
		// One sample bill of 100 and two sales out bills of 200 and 300, all in status C.
		long sample = bill("ai_dapbill", org, "C", 100), sold = bill("im_saloutbill", org, "C", 200), sold2 = bill("im_saloutbill", org, "C", 300);
		shell("open ai_buildvchwizard", "node tv_scheme default_scheme");
		AbstractFormDataModel model = SessionManager.getCurrent().getCurrentView().getModel();
		// Removes the book rows of other orgs, walking from the bottom so that each deletion
		// leaves the rows still to visit in place.
		for (int row = model.getEntryRowCount("acctbookentity") - 1; row >= 0; row--)
			if (model.getEntryRowEntity("acctbookentity", row).getLong("bizorg.id") != org)
				model.deleteEntryRows("acctbookentity", new int[] { row });
		shell("select acctbookentity 0");
		// Opens the bill filter of each of the two source bills and chooses its bills: row 0 for
		// the sample bill, rows 0 and 1 for the sales out bills.
		for (int row = 0; row < model.getEntryRowCount("srcbillsubentity"); row++) {
			String bill = model.getEntryRowEntity("srcbillsubentity", row).getString("fsourcebill.id");
			if (bill.equals("ai_dapbill") || bill.equals("im_saloutbill"))
				shell("select srcbillsubentity " + row, "click fbillfilterdesc", bill.equals("ai_dapbill") ? "select 0" : "select 0 1", "return");
		}
		String built = shell("item btnbuild", "close");
		assertTrue(built, built.contains("系统已为您生成凭证"));
		// The sample bill gives 100 by itself; the two sales bills, summed by the union-all
		// template, give 500 under the first sales bill's id.
		assertEquals(List.of("100 " + sample, "500 " + sold), rows("select cast(fdebitlocamount as int), fsourcebillid from t_gl_voucher"
				+ " where forgid = ? order by fsourcebillid", org));
		// The second sales bill is tracked to that same summed voucher.
		assertEquals(List.of(sold2 + " " + rows("select fid from t_gl_voucher where fsourcebillid = ?", sold).get(0)),
				rows("select fsourcebillid, fvoucherid from t_ai_daptracker where fsourcebillid = ?", sold2));
	}

	@Test
	public void wizardBuildsTheTickedBookWhileTheOthersAreUnticked() {
		long org = org(GLVoucherUnionType.Single), sample = bill("ai_dapbill", org, "C", 100);
		// A second org is made only so that its book appears in the wizard unticked.
		org(GLVoucherUnionType.Single);
		shell("open ai_buildvchwizard", "node tv_scheme default_scheme");
		AbstractFormDataModel model = SessionManager.getCurrent().getCurrentView().getModel();
		// Selects the row of this org's book and unticks every other book.
		for (int row = 0; row < model.getEntryRowCount("acctbookentity"); row++)
			shell(model.getEntryRowEntity("acctbookentity", row).getLong("bizorg.id") == org ? "select acctbookentity " + row
					: "set acctbookentity[" + row + "].fselectedbook false");
		for (int row = 0; row < model.getEntryRowCount("srcbillsubentity"); row++)
			if (model.getEntryRowEntity("srcbillsubentity", row).getString("fsourcebill.id").equals("ai_dapbill"))
				shell("select srcbillsubentity " + row, "click fbillfilterdesc", "select 0", "return");
		String built = shell("item btnbuild", "close");
		assertTrue(built, built.contains("生成凭证成功"));
		assertEquals(List.of("100 " + sample), rows("select cast(fdebitlocamount as int), fsourcebillid from t_gl_voucher where forgid = ?", org));
	}

	/** A template whose debit entry keeps a fixed value of the account's dimension previews the bill's voucher with the dimension's group. */
	@Test
	public void templateWithADimensionPreviewsItsVoucherWithTheDimension() {
		long org = org(GLVoucherUnionType.Single), dim = DB.genLongId("t_bd_asstacttype");
		bill("ai_dapbill", org, "C", 100);
		sql("insert into t_bd_asstacttype (fid, fnumber, fvaluetype, fflexfield, fenable) values (?, ?, '3', 'f000001', '1')", dim, "D" + dim);
		// Attaches the new dimension to this org's account 1122.
		sql("insert into t_bd_accountcheckitem (fentryid, fid, fseq, fasstactitemid) select ?, fdataid, 1, ? from t_bd_accountview_u u"
				+ " join t_bd_accountview a on a.fid = u.fdataid where u.fuseorgid = ? and a.fnumber = '1122'", DB.genLongId("t_bd_accountcheckitem"), dim, org);
		// The split stops at the first space, so spaces inside the template text stay in its
		// second part.
		String[] tpl = rows("select fid, fxml from t_ai_vchtemplate where forgid = ? and fsourcebill = 'ai_dapbill'", org).get(0).split(" ", 2);
		VCHTemplate template = VCHTemplate.deserializeFromString(tpl[1], null);
		VchTplAcctItemMap item = new VchTplAcctItemMap();
		item.setItemClass(String.valueOf(dim));
		// A constant String value X1 for the dimension, added to the debit entry's auxiliary
		// items.
		item.setConstType(String.class.getName());
		item.setConstName("X1");
		template.getBizGroups().get(0).getVchEntrys().get(0).getAsst().getItemClassMaps().add(item);
		sql("update t_ai_vchtemplate set fxml = ? where fid = ?", template.serializeToString().get("json"), tpl[0]);
		String preview = shell("list ai_vchtemplateedit", "filter org.id " + org, "node billtree ai_dapbill", "link fbillno 0", "item previewvoucher",
				"close", "close", "close");
		// The assist group row holding X1, which the previewed voucher has to show.
		String group = rows("select fid from t_gl_assist where fvalue like '%X1%'").get(0);
		assertTrue(preview, preview.contains("opened ai_previewvoucher") && preview.contains(", assgrp = " + group + ","));
	}

	@Test
	public void businessVouchersOfAuditedBillsGenerateOneSummedVoucherWhoseDeletionClearsTheirLinks() {
		long org = org(GLVoucherUnionType.UnionAll);
		long sold = bill("im_saloutbill", org, "B", 200), sold2 = bill("im_saloutbill", org, "B", 300);
		// Auditing both bills gives business vouchers of 200 and 300, neither yet linked to a GL
		// voucher.
		shell("op im_saloutbill audit " + sold + " " + sold2);
		assertEquals(List.of("0 200", "0 300"), rows("select fglvoucherid, cast(fdebitlocamount as int) from t_ai_bizvoucher where forgid = ? order by fsourcebillid", org));
		String list = shell("list ai_bizvoucher", "filter org.name Org" + org, "select 0 1", "do bizgeneratevoucher");
		String number = rows("select fnumber from t_gl_voucher where forgid = ?", org).get(0);
		// The voucher number appears twice in the list, so splitting on it gives three pieces.
		assertTrue(list, list.contains("list ai_bizvoucher: 2 rows") && list.split("glbillno=" + number).length == 3);
		assertEquals(List.of("500"), rows("select cast(fdebitlocamount as int) from t_gl_voucher where forgid = ?", org));
		assertTrue(shell("dblclick 0").contains("label glbillnolabel: " + number));
		// Deleting the voucher from the form empties the label and clears both links and trackers.
		assertTrue(shell("item bizdeletevoucher", "show").contains("label glbillnolabel: \n"));
		assertEquals(List.of("0 0", "0 0"), rows("select b.fglvoucherid, (select count(*) from t_ai_daptracker t where t.fsourcebillid = b.fsourcebillid)"
				+ " from t_ai_bizvoucher b where forgid = ?", org));
		// the unlinked business vouchers generate again, and deleting them takes their voucher with them
		shell("close", "select 0 1", "do bizgeneratevoucher");
		assertEquals(List.of("500"), rows("select cast(fdebitlocamount as int) from t_gl_voucher where forgid = ?", org));
		assertTrue(shell("select 0 1", "do delete", "close").contains("list ai_bizvoucher: 0 rows"));
		// No voucher and no trackers are left for the two bills.
		assertEquals(List.of("0 0"), rows("select count(*), (select count(*) from t_ai_daptracker where fsourcebillid in (?, ?))"
				+ " from t_gl_voucher where forgid = ?", sold, sold2, org));
	}

	@Test
	public void auditBuildsThroughTheQueueUnauditRemovesAndLinksCopiedToTheBillsMadeBeforeGoToo() {
		long org = org(GLVoucherUnionType.Single);
		long sample = bill("ai_dapbill", org, "B", 100), refused = bill("ai_dapbill", org, "B", 80), sold = bill("im_saloutbill", org, "C", 100);
		// Both audits report success, yet only the sample bill gets a business voucher.
		assertTrue(shell("op ai_dapbill audit " + sample + " " + refused).contains("success"));
		// the sample bill's voucher operation refuses every second bill
		assertEquals(List.of(sample + " 0"), rows("select fsourcebillid, fglvoucherid from t_ai_bizvoucher where forgid = ?", org));
		// Generates the sample bill's voucher, then the recheck form pairs the sample bill with
		// the sales bill by number.
		shell("op ai_dapbill generatevoucher " + sample, "open ai_checkrebilldaptracker", "set main ai_dapbill", "set reloper im_saloutbill",
				"newrow entryentity", "set entryentity[0].mainno N" + sample, "set entryentity[0].reloperno N" + sold);
		assertTrue(shell("click check", "close").contains("success!   size:1"));
		String voucher = rows("select fid from t_gl_voucher where forgid = ?", org).get(0);
		// After the check, both bills are tracked to the one voucher.
		assertEquals(List.of("ai_dapbill " + voucher, "im_saloutbill " + voucher), rows("select fbilltype, fvoucherid from t_ai_daptracker"
				+ " where fsourcebillid in (?, ?) order by fbilltype", sample, sold));
		shell("op ai_dapbill unaudit " + sample);
		// The three counts are joined into one string; 0 0 0 means no voucher, no business voucher
		// and no tracker is left.
		assertEquals(List.of("0 0 0"), rows("select (select count(*) from t_gl_voucher where forgid = ?) || ' ' || (select count(*) from"
				+ " t_ai_bizvoucher where forgid = ?) || ' ' || count(*) from t_ai_daptracker where fsourcebillid in (?, ?)", org, org, sample, sold));
	}

	/**
	 * With manual choice on in the sales out bills' DAP config, a bill that two templates take opens the choice of
	 * templates from its generate-voucher operation, which offers both; the voucher is built by the one chosen there.
	 */
	@Test
	public void generateVoucherOfABillThatTwoTemplatesTakeBuildsByTheTemplateChosen() {
		long org = org(GLVoucherUnionType.Single);
		// A second sales out template of the same org, so that each sales bill is taken by two
		// templates.
		template(org, Long.parseLong(rows("select fdefaultvouchertypeid from t_bd_accountbooks where forgid = ?", org).get(0)), "im_saloutbill",
				"bizorg", "biztime", GLVoucherUnionType.Single);
		// Ordered by id, so index 0 is the first template and index 1 the one just added.
		List<String> templates = rows("select fid from t_ai_vchtemplate where forgid = ? and fsourcebill = 'im_saloutbill' order by fid", org);
		sql("update t_ai_dapconfig set fisselecttemp = '1' where fid = 8104");
		long sold = bill("im_saloutbill", org, "C", 200), sold2 = bill("im_saloutbill", org, "C", 300);
		String offered = shell("open im_saloutbill " + sold, "do generatevoucher");
		assertTrue(offered, offered.contains("list billlistap: 2 rows") && offered.contains("[1] id=" + templates.get(1) + ", number="));
		// The first bill takes the template at row 1 and the second the one at row 0; the trackers
		// record which.
		shell("select 1", "click affirm", "close", "open im_saloutbill " + sold2, "do generatevoucher", "select 0", "click affirm", "close");
		assertEquals(List.of(sold + " " + templates.get(1), sold2 + " " + templates.get(0)), rows("select fsourcebillid, fvchtemplateid"
				+ " from t_ai_daptracker where fsourcebillid in (?, ?) order by fsourcebillid", sold, sold2));
	}

	/**
	 * An event whose class an operation rule sets for on-time accounting goes from its save through the queue to its business
	 * voucher (by its lines); the voucher is generated from that in the list.
	 */
	@Test
	public void eventSavedForOnTimeAccountingGetsItsBusinessVoucherThroughTheQueue() {
		// The event's amount sums its lines, so 100 and 50 give 150.
		long org = org(GLVoucherUnionType.Single), eventClass = eventClass(org, null, "lines.amount", "1122", "6001");
		// A rule set whose object type is the class's number makes the class one for on-time
		// accounting.
		sql("insert into t_meta_opbizruleset (fid, fobjecttypeid) values (?, ?)", DB.genLongId("t_meta_opbizruleset"), "E" + eventClass);
		long event = event(eventClass, org, ",\"lines\":[{\"amount\":100},{\"amount\":50}]");
		// The save alone gives a business voucher of 150, with no GL voucher yet.
		assertEquals(List.of("150 0"), rows("select cast(fdebitlocamount as int), fglvoucherid from t_ai_bizvoucher where fsourcebillid = ?", event));
		shell("list ai_bizvoucher", "filter org.name " + org, "select 0", "do bizgeneratevoucher", "close");
		assertEquals(List.of("150 " + event), rows("select cast(fdebitlocamount as int), fsourcebillid from t_gl_voucher where forgid = ?", org));
	}

	/**
	 * Events built by the service's event entry: the payment takes the total of the earlier sale of its order number (GetAccEvent)
	 * and the account of the sale's voucher (GetAccEventVoucher); an event of a class not set for on-time accounting waits for it.
	 */
	@Test
	public void eventsBuiltByTheServiceTakeValuesOfEarlierEventsThroughTheEventFunctions() {
		long org = org(GLVoucherUnionType.Single), sale = eventClass(org, null, "lines.amount", "1122", "6001");
		// Leading arguments shared by both functions: match on orderno against the sale class.
		String earlier = "'orderno', orderno, " + sale + ", ";
		// The payment's amount comes from the sale's total and its credit account from the sale's
		// voucher entries, with 6001 as the debit.
		long pay = eventClass(org, sale, "GetAccEvent(" + earlier + "'total', '', '')", "6001",
				"GetAccEventVoucher(" + earlier + "'\"entries.account\"', '', '', " + TestData.BOOK_TYPE + ")");
		long sold = event(sale, org, ",\"total\":150,\"lines\":[{\"amount\":100},{\"amount\":50}]"), paid = event(pay, org, "");
		// The sale class has no rule set, so saving its event made no business voucher.
		assertEquals(List.of(), rows("select fid from t_ai_bizvoucher where fsourcebillid = ?", sold));
		// The sale is built first, because the payment's credit account is read from the sale's
		// voucher.
		shell("service BuildVoucherService eventBuildVoucher [\"ai_event\",[" + sold + "],null," + sale + "]",
				"service BuildVoucherService eventBuildVoucher [\"ai_event\",[" + paid + "],null," + pay + "]");
		// The payment debits 6001 by 150 and credits 1122, the account of the sale's first voucher
		// entry, by 150.
		assertEquals(List.of("6001 150", "1122 -150"), rows("select a.fnumber, cast(e.fdebitlocal - e.fcreditlocal as int) from t_gl_voucher v"
				+ " join t_gl_voucherentry e on e.fid = v.fid join t_bd_accountview a on a.fid = e.faccountid where v.fsourcebillid = ? order by e.fseq", paid));
	}
}
