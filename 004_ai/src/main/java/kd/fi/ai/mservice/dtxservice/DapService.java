/*
 * Runs as an eventual-consistency step that writes voucher results back to one kind of business
 * bill. It casts the parameter to VoucherParam and, inside a new transaction, passes the
 * operation, bill entity number and bill-to-voucher map to DapVoucherUtil. Any failure rolls that
 * transaction back and is rethrown as NoRetryException.
 */
package kd.fi.ai.mservice.dtxservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;

/**
 * 
 * @name DapService
 * @description DAP反写业务单据的最终一致性服务
 */
public class DapService extends EventualConsistencyService
{
	/**
	 * 日志对象
	 */
	private static Log logger = LogFactory.getLog(DapService.class);

	@Override
	public DtxResponse execute(Object param, Object lastReturn) throws Exception {

		logger.info("enter DapService execute.. .");
		  
		// A parameter of another type fails here with ClassCastException, before the transaction
		// opens, so it is not wrapped or rolled back.
		VoucherParam voucherParam = (VoucherParam) param;
		
		//执行本地事务
		try(TXHandle handle  =TX.requiresNew()) {
			try { 
				//反写
				DapVoucherUtil.writeBackBizBill(voucherParam.getVoucherOperation(), voucherParam.getBillEntityNumber(), voucherParam.getBillVoucherMap()); 
			} catch (Throwable e) {
				logger.error("#" + voucherParam.getBillEntityNumber() + "#调用DAP反写失败###"); 
				logger.error(e);
				// Marking rollback before rethrowing makes the requiresNew block undo any partial
				// write-back when the handle closes.
				handle.markRollback();
				throw new NoRetryException("invoke DapService fail", e);
			}
		}
		logger.info("finish DapService execute.");
		return null;
		
	}

	
}
