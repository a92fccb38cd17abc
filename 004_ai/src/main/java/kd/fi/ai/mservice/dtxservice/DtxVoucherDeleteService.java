/*
 * Runs as an eventual-consistency step that undoes bill write-back after vouchers are deleted. It
 * casts the parameter to VoucherIdsParam and, inside a new transaction, passes its
 * bill-type-to-voucher map to DapVoucherUtil with VoucherOperation.Delete. Any failure marks the
 * transaction for rollback and is rethrown as NoRetryException.
 */
package kd.fi.ai.mservice.dtxservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DtxVoucherDeleteService extends EventualConsistencyService
{
	private static final Log LOG = LogFactory.getLog(DtxVoucherDeleteService.class);
	
	@Override
	public DtxResponse execute(Object param, Object lastReturn) throws Exception {

		VoucherIdsParam voucherParam = (VoucherIdsParam) param;
		// 执行本地事务
		try(TXHandle handle  =TX.requiresNew()) {
			try {
				LOG.info("BEGIN DtxVoucherDeleteService---");
				// 删除回写
				DapVoucherUtil.dapWriteBackFromDelete(VoucherOperation.Delete, voucherParam.getBilltypeAndVoucher());
				
			} catch (Throwable e) {
				LOG.error(e);
				handle.markRollback();
				throw new NoRetryException("invoke DtxVoucherDeleteService fail", e);
			}
		}
		// Reached only when the write-back returned normally; the method returns null in that
		// case.
		LOG.info("finish DtxVoucherDeleteService execute.");
		return null;
	}
}
