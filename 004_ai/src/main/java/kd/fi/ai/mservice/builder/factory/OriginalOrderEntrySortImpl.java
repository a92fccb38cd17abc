/*
 * Sorts a voucher's entry rows in place so that rows whose getDcDirectory value is positive come
 * before all other rows. Within each of those two groups, GL vouchers order their rows by source
 * bill number and then by template entry sequence, while every other voucher orders by getSeq
 * alone. The method returns nothing, so callers see the new order only through the list returned
 * by getEntryRows.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.Comparator;
import java.util.List;

import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

public class OriginalOrderEntrySortImpl implements IVoucherEntrySort {
    @Override
    public void SortVchEntryRows(IVoucher<?> voucher) {
        List<? extends IVoucherEntry> entryRows = voucher.getEntryRows();
        if (voucher instanceof GLVoucher) {
            // Unchecked cast: this relies on a GLVoucher holding only GLVoucherEntry rows, and a
            // row of another type would fail with ClassCastException when the comparator runs.
            List<GLVoucherEntry> glEntryRows = (List<GLVoucherEntry>) entryRows;
            glEntryRows.sort(new Comparator<GLVoucherEntry>() {
                @Override
                public int compare(GLVoucherEntry x, GLVoucherEntry y) {
                    int xDc = x.getDcDirectory();
                    int yDc = y.getDcDirectory();
                    // Example: direction values 1 and -1 give -1, so the positive row goes first;
                    // values 0 and -1 both count as non-positive and fall through to the number
                    // comparison.
                    if (xDc > 0 && yDc > 0) {
                        return compareByNumberByGL(x, y);
                    } else if (xDc > 0) {
                        return -1;
                    } else if (yDc > 0) {
                        return 1;
                    }
                    return compareByNumberByGL(x, y);
                }

                // The helper's result is reduced to -1 or 1, and a tie is broken by template entry
                // sequence; for example, the same bill number with sequences 3 and 5 gives -1.
                private int compareByNumberByGL(GLVoucherEntry x, GLVoucherEntry y) {
                    int compareRet = BaseSortCompareUtil.getCompareResult(x.getSourceBillNo(), y.getSourceBillNo());
                    if (compareRet == 0) {
                        int xSeq = x.getTplEntrySeq();
                        int ySeq = y.getTplEntrySeq();
                        if (xSeq == ySeq) {
                            return 0;
                        } else {
                            return xSeq < ySeq ? -1 : 1;
                        }
                    }
                    return compareRet < 0 ? -1 : 1;
                }
            });
        } else {
            entryRows.sort(new Comparator<IVoucherEntry>() {
                @Override
                public int compare(IVoucherEntry x, IVoucherEntry y) {
                    int xDc = x.getDcDirectory();
                    int yDc = y.getDcDirectory();
                    if (xDc > 0 && yDc > 0) {
                        return compareByNumberByIV(x, y);
                    } else if (xDc > 0) {
                        return -1;
                    } else if (yDc > 0) {
                        return 1;
                    }
                    return compareByNumberByIV(x, y);
                }

                // Rows with equal getSeq return 0 and keep their incoming order, because List.sort
                // is stable.
                private int compareByNumberByIV(IVoucherEntry x, IVoucherEntry y) {
                    int xSeq = x.getSeq();
                    int ySeq = y.getSeq();
                    if (xSeq == ySeq) {
                        return 0;
                    } else {
                        return xSeq < ySeq ? -1 : 1;
                    }
                }
            });
        }
    }
}
