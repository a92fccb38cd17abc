/*
 * Orders a list of vouchers in place by source bill number, using the sign of the shared
 * comparison helper's result, while a null or empty list is left untouched.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.Comparator;
import java.util.List;

import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

public class OriginalOrderSortImpl implements IVoucherSort {
    @Override
    public void SortVchRows(List<IVoucher<? extends IVoucherEntry>> vouchers) {
        if (vouchers == null || vouchers.isEmpty()) {
            return;
        }
        vouchers.sort(new Comparator<IVoucher>() {
            @Override
            public int compare(IVoucher xVch, IVoucher yVch) {
                // Vouchers with equal bill numbers keep their relative order, because List.sort is
                // stable.
                return BaseSortCompareUtil.getCompareResult(xVch.getSourceBillNo(), yVch.getSourceBillNo());
            }
        });
    }
}
