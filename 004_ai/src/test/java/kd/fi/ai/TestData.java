package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

import host.Boot;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;

/**
 * Base data of the voucher build, put in once per run: currency, book type, account table, the
 * periods of January and February 2024, voucher type JZ, accounts 1122 (kept by department) and
 * 6001 and 2221, the department dimension, the sales out bill's DAP config and build plug-in, and the number rules of ledger and business vouchers.
 * Each test takes its own accounting organisation (with its book) so its templates see no other.
 */
public class TestData {

	public static final long CNY = 2001, BOOK_TYPE = 3001, ACCOUNT_TABLE = 4001, JANUARY = 5001, VOUCHER_TYPE = 6001;
	public static final long AR = 7001, REVENUE = 7002, TAX = 7003, DEPT_TYPE = 4201, SALES_DEPT = 1201;
	public static final String BILL = "im_saloutbill";
	private static boolean done;

	/**
	 * Synchronized and guarded by done, so the shared rows go in once per JVM however many tests
	 * call org(). done is set before the inserts run.
	 */
	private static synchronized void base() {
		if (done)
			return;
		done = true;
		Boot.start();
		sql("insert into t_org_view (fid, fnumber, ftreetype) values (10, '10', '10')");
		sql("insert into t_bd_currency (fid, fnumber, famtprecision, fpriceprecision) values (?, 'CNY', 2, 4)", CNY);
		sql("insert into t_bd_accountbookstype (fid, fnumber, faccounttype) values (?, 'ZZ', '1')", BOOK_TYPE);
		sql("insert into t_bd_accounttable (fid, fnumber, fenable) values (?, 'T01', '1')", ACCOUNT_TABLE);
		sql("insert into t_bd_periodtype (fid, fnumber) values (5000, 'PT')");
		// January is 5001 and February 5002, both of period type 5000, which every book made in
		// org() uses. Bills dated 2024-01-15 fall in January.
		sql("insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodquarter, fperiodnumber, fbegindate, fenddate)"
				+ " values (?, '202401', 5000, 2024, 1, 1, '2024-01-01', '2024-01-31'), (5002, '202402', 5000, 2024, 1, 2, '2024-02-01', '2024-02-29')", JANUARY);
		sql("insert into t_gl_vouchertype (fid, fnumber, fenable) values (?, 'JZ', '1')", VOUCHER_TYPE);
		sql("insert into t_bd_accounttype (fid, fnumber, faccounttype) values (4101, 'ZC', '1'), (4104, 'SY', '4')");
		// Each account is its own master (fid equals fmasterid). fdc 1 is debit and -1 credit, the
		// same codes that entry() takes as direction.
		sql("insert into t_bd_accountview (fid, fnumber, flongnumber, fmasterid, flevel, fisleaf, fenable, faccounttableid,"
				+ " faccounttypeid, fdc, fstartdate, fenddate) values (?, '1122', '1122', ?, 1, '1', '1', ?, 4101, '1', '2000-01-01', '2999-12-31'),"
				+ " (?, '6001', '6001', ?, 1, '1', '1', ?, 4104, '-1', '2000-01-01', '2999-12-31'),"
				+ " (?, '2221', '2221', ?, 1, '1', '1', ?, 4101, '-1', '2000-01-01', '2999-12-31')", AR, AR, ACCOUNT_TABLE, REVENUE, REVENUE,
				ACCOUNT_TABLE, TAX, TAX, ACCOUNT_TABLE);
		sql("insert into t_bd_asstacttype (fid, fnumber, fvaluetype, fvaluesourceid, fflexfield, fenable) values (?, 'BM', '1', 'bos_adminorg', 'f000001', '1')", DEPT_TYPE);
		// Only 1122 carries the department dimension, stored under flex field f000001, which is
		// the form the t_gl_assist assertions expect.
		sql("insert into t_bd_accountcheckitem (fentryid, fid, fseq, fasstactitemid) values (7011, ?, 1, ?)", AR, DEPT_TYPE);
		sql("insert into t_org_org (fid, fnumber, fmasterid, fenable) values (?, 'D01', ?, '1')", SALES_DEPT, SALES_DEPT);
		sql("insert into t_meta_bizapp (fid, fnumber) values ('im', 'im')");
		sql("insert into t_ai_dapconfig (fid, fbillentity, fisdap) values (9101, ?, '1')", BILL);
		sql("insert into t_ai_buildvchplugin (fid, fsourcebill, fplugin, fenabled) values (9102, ?, 'kd.fi.ai.mservice.builder.plugin.InOutStockBVPlugin', '1')", BILL);
		// Ledger vouchers are numbered JZ- and business vouchers YW-, each followed by a
		// four-digit serial. BuildVoucherServiceTest checks the JZ- form.
		sql("insert into t_cr_coderule (fid, fnumber, fbizobjectid, fenable) values (9301, 'GLV', 'gl_voucher', '1'), (9311, 'BIZV', 'ai_bizvoucher', '1')");
		sql("insert into t_cr_coderuleentry (fentryid, fid, fseq, fattributetype, fvalue, flength) values (9302, 9301, 1, '1', 'JZ-', 0), (9303, 9301, 2, '4', null, 4),"
				+ " (9312, 9311, 1, '1', 'YW-', 0), (9313, 9311, 2, '4', null, 4)");
	}

	/** A new accounting organisation with its account book (current period January 2024) that uses the shared accounts. */
	public static long org() {
		base();
		// Fresh ids on every call keep each test's organisation, book and templates apart from
		// those of other tests.
		long org = DB.genLongId("t_org_org"), book = DB.genLongId("t_bd_accountbooks");
		sql("insert into t_org_org (fid, fnumber, fmasterid, fenable) values (?, ?, ?, '1')", org, "O" + org, org);
		sql("insert into t_org_structure (fid, forgid, fparentid, fviewid) values (?, ?, 0, 10)", DB.genLongId("t_org_structure"), org);
		sql("insert into t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid, fstartperiodid, fcurperiodid,"
				+ " fdefaultvouchertypeid, fbasecurrencyid, fisbizunit, fenable) values (?, ?, ?, ?, ?, 5000, ?, ?, ?, ?, '1', '1')",
				book, "B" + book, org, BOOK_TYPE, ACCOUNT_TABLE, JANUARY, JANUARY, VOUCHER_TYPE, CNY);
		// Assigns the shared accounts and the voucher type to the new organisation for use.
		sql("insert into t_bd_accountview_u (fdataid, fuseorgid) values (?, ?), (?, ?), (?, ?)", AR, org, REVENUE, org, TAX, org);
		sql("insert into t_gl_vouchertype_u (fdataid, fuseorgid) values (?, ?)", VOUCHER_TYPE, org);
		return org;
	}

	/**
	 * The template the tests start from: bills of the sales department; debit 1122 by department, credit
	 * 6001, each by line amount; voucher date the bill date.
	 */
	public static VCHTemplate template() {
		VCHTemplate tpl = new VCHTemplate();
		tpl.setSourceBill(BILL);
		tpl.setAcctTableId(ACCOUNT_TABLE);
		tpl.getBookTypeIds().add(BOOK_TYPE);
		VchTplVoucherType type = new VchTplVoucherType();
		type.setVchGrpId(VOUCHER_TYPE);
		tpl.getVchTypesSet().getItems().add(type);
		tpl.setAcctOrgSet("bizorg");
		tpl.setFilterSet(new VchTplExpression());
		// Only bills of the sales department match. Tests that clear this filter or change a
		// bill's fdeptid rely on it.
		tpl.getFilterSet().setExpression("dept = " + SALES_DEPT);
		tpl.setVchDateSet2(date("biztime"));
		tpl.setBizDateSet2(date("biztime"));
		tpl.getCreatorSet().setSourcetype("fix");
		tpl.getCreatorSet().setConstid(1L);
		tpl.setEntryOrder(VCHEntryOrder.TemplateOrder);
		tpl.setUnionType(GLVoucherUnionType.Single);
		VchTplBizGroup group = new VchTplBizGroup();
		group.setId(String.valueOf(DB.genLongId("tpl")));
		VchTplEntry debit = entry("1122", "1", "amount");
		VchTplAcctItemMap dept = new VchTplAcctItemMap();
		dept.setItemClass(String.valueOf(DEPT_TYPE));
		dept.setExp("dept");
		debit.getAsst().getItemClassMaps().add(dept);
		group.getVchEntrys().add(debit);
		group.getVchEntrys().add(entry("6001", "-1", "amount"));
		tpl.getBizGroups().add(group);
		return tpl;
	}

	/** A template entry on the account of this number, in this direction, with this amount. */
	public static VchTplEntry entry(String account, String dc, String amount) {
		VchTplEntry entry = new VchTplEntry();
		entry.setId(String.valueOf(DB.genLongId("tpl")));
		entry.getAcctsSet().setSourcetype("fix");
		entry.getAcctsSet().setHandinput("1");
		entry.getAcctsSet().setAcctNumber(account);
		VchTplDc vchDc = new VchTplDc();
		vchDc.setDc(dc);
		entry.getDcs().getItems().add(vchDc);
		entry.setOriCurrencySet("currency");
		entry.setOriAmountSet(amount);
		entry.setLocalAmountSet(amount);
		// {billno} puts the bill number into each entry's description, which the tests see as SO
		// followed by the bill id.
		entry.setExplanationSet("{billno}");
		return entry;
	}

	private static VchExpireDate date(String field) {
		VchExpireDate date = new VchExpireDate();
		date.getItems().add(new VchFormulaFilterSetRow());
		date.getItems().get(0).getFieldExp().setExpression(field);
		return date;
	}

	/** Saves the template as the organisation's (fxml is its JSON) and returns its id. */
	public static long save(VCHTemplate tpl, long org) {
		long id = DB.genLongId("t_ai_vchtemplate");
		tpl.setId(String.valueOf(id));
		tpl.setBillNo("T" + id);
		// fxml holds the template's JSON as it stands now, so changes made to tpl after save do
		// not reach the database.
		sql("insert into t_ai_vchtemplate (fid, fnumber, fname, fstatus, fenable, fcreateorgid, forgid, fuseorgid, fsourcebill,"
				+ " faccttableid, fmodifytime, fxml) values (?, ?, ?, 'C', '1', ?, ?, ?, ?, ?, current_timestamp, ?)",
				id, tpl.getBillNo(), tpl.getBillNo(), org, org, org, BILL, ACCOUNT_TABLE, tpl.serializeToString().get("json"));
		sql("insert into t_ai_vchtemplate_u (fdataid, fuseorgid) values (?, ?)", id, org);
		for (Long bookType : tpl.getBookTypeIds())
			sql("insert into t_ai_vchbooktypes (fpkid, fid, fbasedataid) values (?, ?, ?)", DB.genLongId("t_ai_vchbooktypes"), id, bookType);
		return id;
	}

	/** A sales out bill of the organisation's sales department on 15 January 2024, in this status, with lines of these amounts. */
	public static long bill(long org, String status, int... amounts) {
		long id = DB.genLongId("t_im_saloutbill");
		sql("insert into t_im_saloutbill (fid, fbillno, fbillstatus, fbizorgid, fbiztime, fcurrencyid, fdeptid) values (?, ?, ?, ?, '2024-01-15', ?, ?)",
				id, "SO" + id, status, org, CNY, SALES_DEPT);
		// Lines are numbered from 1 in the order of amounts, each with quantity 1.
		for (int i = 0; i < amounts.length; i++)
			sql("insert into t_im_saloutbillentry (fentryid, fid, fseq, fmaterial, fqty, famount) values (?, ?, ?, 'M', 1, ?)",
					DB.genLongId("t_im_saloutbillentry"), id, i + 1, amounts[i]);
		return id;
	}

	public static void sql(String sql, Object... params) {
		DB.update(DBRoute.of("sys"), sql, params);
	}

	/** The rows of a query, each as its columns' texts joined by spaces. */
	public static List<String> rows(String sql, Object... params) {
		// Every column is read as a string, so tests cast amounts in SQL to get a fixed textual
		// form.
		return DB.query(DBRoute.of("sys"), sql, params, rs -> {
			List<String> rows = new ArrayList<>();
			while (rs.next()) {
				List<String> values = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					values.add(rs.getString(i));
				rows.add(String.join(" ", values));
			}
			return rows;
		});
	}
}
