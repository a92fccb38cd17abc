package kd.fi.ai.mservice.builder.factory;

import kd.fi.ai.mservice.builder.buildresult.IVoucher;

/**
 * Interface for sorting voucher entry
 *
 */
public interface IVoucherEntrySort {
	/**
	 * Implementations reorder the voucher's entry rows in place and return nothing.
	 */
	public void SortVchEntryRows(IVoucher<?> voucher);
}
