/*
 * Serializable Param read by DtxVoucherDeleteService. It holds a map from voucher id to bill
 * number, and a map from bill type to lists of id-to-Voucher maps; each setter stores the
 * reference it is given.
 */
package kd.fi.ai.mservice.dtxservice;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.kdtx.common.Param;

public class VoucherIdsParam implements Param
{
	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = -56340303212184960L; 
	
	Map<Long,String> vchID2BillNo;
	Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher;
	
	public Map<Long, String> getVchID2BillNo() {
		return vchID2BillNo;
	}
	public void setVchID2BillNo(Map<Long, String> vchID2BillNo) {
		this.vchID2BillNo = vchID2BillNo;
	}
	public Map<String, List<Map<Long, Voucher>>> getBilltypeAndVoucher() {
		return billtypeAndVoucher;
	}
	public void setBilltypeAndVoucher( 
			Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher) {
		this.billtypeAndVoucher = billtypeAndVoucher;
	}
	
}
