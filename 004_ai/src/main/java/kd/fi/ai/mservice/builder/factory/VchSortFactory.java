/*
 * Maps a merge-type code to a voucher sorter. Only the Single type yields OriginalOrderSortImpl,
 * while UnionAll, UnionByFields and every other value return null.
 */
package kd.fi.ai.mservice.builder.factory;

import kd.fi.ai.builder.GLVoucherUnionType;

public class VchSortFactory {
    public static IVoucherSort getVchSort(int sortType) {
        if (GLVoucherUnionType.Single.getValue() == sortType) {
            return new OriginalOrderSortImpl();
        } else if (GLVoucherUnionType.UnionAll.getValue() == sortType ||
                GLVoucherUnionType.UnionByFields.getValue() == sortType) {
        }
        return null;
    }
}
