// Stand-in for the platform class kd.bos.ext.fi.ai.DapVoucherUtil: writes failed voucher builds into the build reports (ai_buildreport) and the vouchers built or deleted back into the source bill's write table.
package kd.bos.ext.fi.ai;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

public class DapVoucherUtil {

	/** Limits a query of voucher links (ai_daptracker) to the bill type. */
	public static void addBillTypeFilter(String billType, List<QFilter> filters) {
		filters.add(new QFilter("billtype", "=", billType));
	}

	/** A failed report for each bill, with the message and the exception's trace. */
	public static void generateExceptionReport(Exception e, String billType, List<?> billIds, String message, Object templateId,
			Object bookId, Boolean isEvent, Object exceptionStack, Date start) {
		for (Object billId : billIds)
			saveReport(billType, billId, message, templateId, bookId, exceptionStack != null ? String.valueOf(exceptionStack) : trace(e));
	}

	/** A failed report of a build that no bill is known for. */
	public static void generateNewExceptionReport(Exception e, String billType, String message, Object templateId) {
		saveReport(billType, 0L, message, templateId, null, trace(e));
	}

	public static void generateNewExceptionReport(Exception e, String billType, String message, Object templateId, Object bookId) {
		saveReport(billType, 0L, message, templateId, bookId, trace(e));
	}

	private static String trace(Exception e) {
		return e == null ? null : ExceptionUtils.getExceptionStackTraceMessage(e);
	}

	private static void saveReport(String billType, Object billId, String message, Object templateId, Object bookId, String detail) {
		DynamicObject report = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
		report.set("sourcebill", billType);
		report.set("fsourcebillid", billId == null ? 0L : Long.valueOf(billId.toString()));
		report.set("buildstate", "1");
		report.set("createtime", new Date());
		report.set("creator", Long.valueOf(RequestContext.get().getUserId()));
		if (templateId != null)
			report.set("templateid", Long.valueOf(templateId.toString()));
		if (bookId != null)
			report.set("book", Long.valueOf(bookId.toString()));
		DynamicObject row = report.getDynamicObjectCollection("entryentity").addNew();
		row.set("seq", 1);
		row.set("checkitem", "0");
		row.set("errlevel", "2");
		row.set("message", detail == null ? message : message + "\n" + detail);
		SaveServiceHelper.save(new DynamicObject[] { report });
	}

	/**
	 * Records the vouchers of the bills in the bill's write table (when it has one): a build records
	 * bill, operation and voucher, replacing the bill's earlier record for that operation; a delete
	 * removes the records of the vouchers.
	 */
	public static void writeBackBizBill(VoucherOperation operation, String billType, Map<Long, Voucher> billVouchers) {
		if (billVouchers == null || billVouchers.isEmpty() || !DapBuildVoucherCommonUtil.getDistributeHasDapWBill(billType))
			return;
		DBRoute route = DBRoute.of(DapBuildVoucherCommonUtil.getDBRouteKey(billType));
		String table = DapBuildVoucherCommonUtil.getWriteTableName(billType);
		for (Map.Entry<Long, Voucher> item : billVouchers.entrySet()) {
			Voucher voucher = item.getValue();
			if (operation == VoucherOperation.Delete) {
				DB.execute(route, "delete from " + table + " where fbilltype = ? and fsourcebillid = ? and fvoucherid = ?",
						new Object[] { billType, item.getKey(), voucher.getId() });
			} else if (operation == VoucherOperation.Create || operation == VoucherOperation.Submit
					|| operation == VoucherOperation.AddSubmit) {
				String oper = voucher.getReoper() == null ? "" : voucher.getReoper();
				DB.execute(route, "delete from " + table + " where fbilltype = ? and fsourcebillid = ? and foper = ?",
						new Object[] { billType, item.getKey(), oper });
				DB.execute(route, "insert into " + table + " (fbilltype, fsourcebillid, foper, fvoucherid, fvoucherno) values (?, ?, ?, ?, ?)",
						new Object[] { billType, item.getKey(), oper, voucher.getId(), voucher.getVoucherNo() });
			}
		}
	}

	/** Removes the records of deleted vouchers, bill type by bill type. */
	public static void dapWriteBackFromDelete(VoucherOperation operation, Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher) {
		for (Map.Entry<String, List<Map<Long, Voucher>>> item : billtypeAndVoucher.entrySet())
			for (Map<Long, Voucher> vouchers : item.getValue() == null ? Collections.<Map<Long, Voucher>>emptyList() : item.getValue())
				writeBackBizBill(operation, item.getKey(), vouchers);
	}
}
