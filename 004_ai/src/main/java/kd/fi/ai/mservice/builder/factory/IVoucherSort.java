/*
 * Declares one operation for sorting a list of built vouchers, whose entries may be of any
 * IVoucherEntry type.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.List;

import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

/**
 * Interface for sorting voucher
 *
 */
public interface IVoucherSort {
	public void SortVchRows(List<IVoucher<? extends IVoucherEntry>> voucherRows);
}
