/*
 * Sorts a voucher's entry rows in place by ascending template entry sequence alone, so
 * debit/credit direction, bill number and getSeq play no part in the order.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.Comparator;
import java.util.List;

import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

public class TemplateOrderEntrySortImpl implements IVoucherEntrySort {
    @Override
    public void SortVchEntryRows(IVoucher<?> voucher) {
        List<? extends IVoucherEntry> entryRows = voucher.getEntryRows();
            entryRows.sort(new Comparator<IVoucherEntry>() {
                @Override
                public int compare(IVoucherEntry x, IVoucherEntry y) {
                    // Example: sequences 2, 1, 2 become 1, 2, 2, and the two rows with sequence 2
                    // keep their original relative order because List.sort is stable.
                    int xSeq = x.getTplEntrySeq();
                    int ySeq = y.getTplEntrySeq();
                    if (xSeq > ySeq) {
                        return 1;
                    } else if (xSeq < ySeq) {
                        return -1;
                    }
                    return 0;
                }
            });
    }
}
