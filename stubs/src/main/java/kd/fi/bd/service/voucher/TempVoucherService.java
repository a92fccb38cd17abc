// Stand-in for the platform class kd.fi.bd.service.voucher.TempVoucherService: the general ledger's temporary (staged) vouchers kept in gl_tempvoucher; deletes those of the given vouchers.
package kd.fi.bd.service.voucher;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class TempVoucherService {

	public static int deleteByIds(Long[] voucherIds) {
		if (voucherIds == null || voucherIds.length == 0)
			return 0;
		return DeleteServiceHelper.delete("gl_tempvoucher", new QFilter[] { new QFilter("voucherid", "in", voucherIds) });
	}
}
