/*
 * Serializable Param that DapService reads to write vouchers back to a single bill entity. It
 * holds the voucher operation, the bill entity number, a map from Long keys to Voucher, and a
 * bill-type-keyed map of lists of such maps. Setters store the references they are given.
 */
package kd.fi.ai.mservice.dtxservice.response;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.kdtx.common.Param;

/**
 * 
 * @name VoucherParam
 * @description DAP反写服务的参数对象
 */
public class VoucherParam implements Param
{
	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 6124511684079317207L;

	VoucherOperation voucherOperation;
	String billEntityNumber;
	/**
	 * Passed as-is to DapVoucherUtil.writeBackBizBill together with voucherOperation and
	 * billEntityNumber.
	 */
	Map<Long, Voucher> billVoucherMap;
	
	Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher;
 
	public VoucherOperation getVoucherOperation() {
		return voucherOperation;
	}

	public void setVoucherOperation(VoucherOperation voucherOperation) {
		this.voucherOperation = voucherOperation;
	}

	public String getBillEntityNumber() {
		return billEntityNumber;
	}

	public void setBillEntityNumber(String billEntityNumber) {
		this.billEntityNumber = billEntityNumber;
	}

	public Map<Long, Voucher> getBillVoucherMap() {
		return billVoucherMap;
	}

	public void setBillVoucherMap(Map<Long, Voucher> billVoucherMap) {
		this.billVoucherMap = billVoucherMap;
	}
 
	public Map<String, List<Map<Long, Voucher>>> getBilltypeAndVoucher() {
		return billtypeAndVoucher;
	}

	public void setBilltypeAndVoucher(
			Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher) {
		this.billtypeAndVoucher = billtypeAndVoucher;
	}

}
