/*
 * Maps a configured entry sort choice to an IVoucherEntrySort: getEntrySort matches an integer
 * against VCHEntryOrder values, and getEntryNewSort reads the first-order flags of a
 * VchTplEntryNewSortOption and hands that option to the chosen sorter for its tie-break.
 */
package kd.fi.ai.mservice.builder.factory;

import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VCHEntryOrder;

public class EntrySortFactory {
	public static IVoucherEntrySort getEntrySort(int sortType, ISingleTaskContext taskContext){
		if(VCHEntryOrder.FirstDebit.getValue() == sortType) {
            return new FirstDebitEntrySortImpl(taskContext);
        }
		else if(VCHEntryOrder.OriginalOrder.getValue() == sortType) {
            return new OriginalOrderEntrySortImpl();
        }
		else if(VCHEntryOrder.TemplateOrder.getValue() == sortType) {
            return new TemplateOrderEntrySortImpl();
        }
        return null;
	}
	
	public static IVoucherEntrySort getEntryNewSort(VchTplEntryNewSortOption op, ISingleTaskContext taskContext){
		// Flags are tested from 1 to 4, so the lowest set flag wins; with none set, or an
		// unmatched sortType above, null is returned and callers must check for it.
		if(op.isFirstOrder1()) {
            return new NewFirstDebitEntrySortImpl(taskContext,op);
        }
		else if(op.isFirstOrder2()) {
            return new NewOriginalOrderEntrySortImpl(taskContext,op);
        }
		else if(op.isFirstOrder3()) {
            return new NewAcctNoEntrySortImpl(taskContext,op);
        }
		else if(op.isFirstOrder4()) {
            return new NewTemplateOrderEntrySortImpl(taskContext,op);
        }
        return null;
	}
}
