/*
 * Exercises the refusals of the business voucher operations save, delete, bizdeletevoucher and
 * bizgeneratevoucher. Base data for one organisation is inserted once, with the general-ledger
 * parameters checkdeficit and qtymustinput switched on. Each test inserts vouchers of two entries
 * directly, runs an operation on their ids and compares the error messages in order.
 */
package kd.fi.ai.bizvoucher.opplugin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import host.Boot;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The refusals of the business voucher operations, on vouchers of an organisation that checks cash deficits and quantities. */
public class BizVoucherValidatorsTest {

	/**
	 * Ids of the organisation and its three accounts. 1001 is a cash account with debit direction,
	 * 6001 has credit direction and takes quantities, and 1122 has debit direction.
	 */
	private static final long ORG = 9101, CASH = 9111, REVENUE = 9112, AR = 9113;

	private static void sql(String sql, Object... params) {
		DB.update(DBRoute.of("sys"), sql, params);
	}

	@BeforeClass
	public static void base() {
		Boot.start();
		sql("insert into t_org_org (fid, fnumber, fenable) values (?, 'VO', '1')", ORG);
		sql("insert into t_bd_currency (fid, fnumber, famtprecision, fpriceprecision) values (9102, 'CNY', 2, 2)");
		sql("insert into t_bd_accountbookstype (fid, fnumber, faccounttype) values (9103, 'ZB', '1')");
		sql("insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (9104, '202401', 2024, 1, '2024-01-01', '2024-01-31')");
		sql("insert into t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fcurperiodid, fenable) values (9105, 'B', ?, 9103, 9106, 9104, '1')", ORG);
		sql("insert into t_bd_accountview (fid, fnumber, faccounttableid, fdc, fiscash, fisqty, fisleaf, fenable) values (?, '1001', 9106, '1', '1', '0', '1', '1'),"
				+ " (?, '6001', 9106, '-1', '0', '1', '1', '1'), (?, '1122', 9106, '1', '0', '0', '1', '1')", CASH, REVENUE, AR);
		// Both parameters are stored for the organisation with book id 0 as the boolean "true".
		for (String key : new String[] { "checkdeficit", "qtymustinput" })
			sql("insert into t_bas_appparameter (fappid, fviewtype, forgid, fbookid, fkey, fvalue, fvaluetype) values ('gl', '10', ?, 0, ?, 'true', 'boolean')", ORG, key);
	}

	/** A business voucher of a bill: debit the first account 100, credit the second 100 with this quantity and price. */
	private static long voucher(String bill, long glVoucher, long debit, long credit, int qty, int price) {
		// The id also serves as the source bill id. A glVoucher of 0 marks a voucher that has no
		// general-ledger voucher.
		long id = DB.genLongId("t_ai_bizvoucher");
		sql("insert into t_ai_bizvoucher (fid, fnumber, forgid, fbooktypeid, fperiodid, flocalcurrencyid, fbizdate, fsourcebill, fsourcebillid, fglvoucherid)"
				+ " values (?, ?, ?, 9103, 9104, 9102, '2024-01-10', ?, ?, ?)", id, "BV" + id, ORG, bill, id, glVoucher);
		sql("insert into t_ai_bizvoucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitori, fdebitlocal, fedescription) values (?, ?, 1, ?, 9102, 100, 100, 'd')",
				DB.genLongId("t_ai_bizvoucherentry"), id, debit);
		sql("insert into t_ai_bizvoucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fcreditori, fcreditlocal, fquantity, fprice, fedescription)"
				+ " values (?, ?, 2, ?, 9102, 100, 100, ?, ?, 'c')", DB.genLongId("t_ai_bizvoucherentry"), id, credit, qty, price);
		return id;
	}

	private static long glVoucher(String status) {
		long id = DB.genLongId("t_gl_voucher");
		sql("insert into t_gl_voucher (fid, fnumber, fbillstatus, forgid) values (?, ?, ?, ?)", id, "V" + id, status, ORG);
		return id;
	}

	private static List<String> errors(String operation, Object... vouchers) {
		List<String> errors = new ArrayList<>();
		for (OperateErrorInfo error : OperationServiceHelper.executeOperate(operation, "ai_bizvoucher", vouchers, OperateOption.create()).getAllErrorInfo())
			errors.add(error.getMessage());
		return errors;
	}

	@Test
	public void savingRefusesACashDeficitAndQuantitiesOrPricesThatDoNotMakeTheAmount() {
		// 2 × 50 = 100 matches the credit amount, and neither account is cash, so the save passes.
		assertEquals(List.of(), errors("save", voucher("b", 0, AR, REVENUE, 2, 50)));
		// Crediting 100 to a cash account with no balance leaves it at -100, so row 2 fails the
		// deficit check. 1001 takes no quantity, so the zero quantity raises nothing else.
		assertEquals(List.of("第2行，科目1001：现金类科目对应核算维度余额 < 0。"), errors("save", voucher("b", 0, AR, CASH, 0, 0)));
		// 2 × 40 = 80 does not match the amount of 100.
		assertEquals(List.of("第2行，科目 6001：单价、数量与实际发生额不一致。"), errors("save", voucher("b", 0, AR, REVENUE, 2, 40)));
		// A quantity of 0 on the quantity account 6001 counts as not entered.
		assertEquals(List.of("第2条未录数量和单价。"), errors("save", voucher("b", 0, AR, REVENUE, 0, 50)));
	}

	@Test
	public void aVoucherInTwoCurrenciesSavesWithoutComparingItsOriginalAmounts() {
		sql("insert into t_bd_currency (fid, fnumber, famtprecision, fpriceprecision) values (9107, 'USD', 2, 2)");
		sql("insert into t_bas_appparameter (fappid, fviewtype, forgid, fbookid, fkey, fvalue, fvaluetype) values ('gl', '10', ?, 0, 'checkoriamount', 'true', 'boolean')", ORG);
		long twoCurrencies = voucher("b", 0, AR, REVENUE, 2, 50);
		// Entry 1 becomes USD with an original amount of 15 against the credit's 100 CNY. The
		// local amounts stay at 100 and 100, and the save still passes with checkoriamount on.
		sql("update t_ai_bizvoucherentry set fcurrencyid = 9107, fdebitori = 15 where fid = ? and fseq = 1", twoCurrencies);
		assertEquals(List.of(), errors("save", twoCurrencies));
	}

	@Test
	public void vouchersInUseOrMissingOrOfTwoBillTypesAreRefused() {
		// A general-ledger voucher with status "C" is the audited case here; the other voucher has
		// none.
		long audited = voucher("b", glVoucher("C"), AR, REVENUE, 2, 50), none = voucher("b", 0, AR, REVENUE, 2, 50);
		assertEquals(List.of("事件对应的凭证已审核。若需删除事件，请先反审核对应的凭证！"), errors("delete", audited));
		// Each voucher gets its own message, and the one for the voucher without a general-ledger
		// voucher is listed first.
		assertEquals(List.of("凭证未生成，删除失败。", "凭证已审核，删除失败。"), errors("bizdeletevoucher", audited, none));
		assertEquals(List.of("已存在对应的凭证，操作失败。"), errors("bizgeneratevoucher", audited));
		long other = voucher("c", 0, AR, REVENUE, 2, 50);
		// Mixing bill types "b" and "c" gives the message once for each voucher.
		assertEquals(List.of("生成凭证不允许存在多种单据类型。", "生成凭证不允许存在多种单据类型。"), errors("bizgeneratevoucher", none, other));
	}
}
