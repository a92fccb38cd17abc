/*
 * Strategy for reading the source bill id from a business voucher.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import kd.fi.ai.mservice.builder.buildresult.BizVoucher;

public interface IGetSourceBillId {
	Object GetBillId(BizVoucher vchInfo) ;
}
