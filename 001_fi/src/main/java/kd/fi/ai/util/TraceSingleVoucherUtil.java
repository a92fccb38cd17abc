/*
 * Builds a gl_voucher show parameter keyed by the voucher id, passes the organisation as the "org"
 * custom parameter and has the calling view show it.
 */
package kd.fi.ai.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Opens one general-ledger voucher for viewing in a new tab.
 */
public class TraceSingleVoucherUtil {

	public static void showVoucher(long voucherId, long orgId, IFormView view) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("gl_voucher");
		showParameter.setPkId(voucherId);
		showParameter.setCustomParam("org", orgId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// VIEW status opens the voucher for reading rather than editing.
		showParameter.setStatus(OperationStatus.VIEW);
		view.showForm(showParameter);
	}
}
