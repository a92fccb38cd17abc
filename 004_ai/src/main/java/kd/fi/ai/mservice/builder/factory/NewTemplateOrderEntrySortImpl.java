/*
 * Sorts a voucher's entry rows in place by template entry seq, ascending. Rows with equal seq are
 * ordered by original order only when the option's second-order flag 2 is set. That order uses the
 * source bill number for two GL entries and seq otherwise. Any other case leaves tied rows in
 * their current order, because List.sort is stable.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.Comparator;
import java.util.List;

import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

/**
 * 分录排序规则：先按模板分录标识排序，再按数据源分录标识排序
 * 
 * sort voucherentry by templateorder
 * 
 */
public class NewTemplateOrderEntrySortImpl implements IVoucherEntrySort{

	public ISingleTaskContext taskContext;
	public VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();

	/**
	 * construction
	 *
	 * @param taskContext
	 * @param op
	 */
	public NewTemplateOrderEntrySortImpl(ISingleTaskContext taskContext, VchTplEntryNewSortOption op){
		this.taskContext = taskContext;
		this.op = op;
	}

	@Override
	public void SortVchEntryRows(IVoucher<?> voucher){
		List<? extends IVoucherEntry> entryRows = voucher.getEntryRows();
		entryRows.sort(new Comparator<IVoucherEntry>() {
			@Override
			public int compare(IVoucherEntry x, IVoucherEntry y) {
				int xSeq = x.getTplEntrySeq();
				int ySeq = y.getTplEntrySeq();
				if(xSeq > ySeq){
					return 1;
				} else if(xSeq < ySeq){
					return -1;
				} else {
					// A null option, or any flag other than 2, makes equal template seqs compare
					// 0.
					if(op != null){
						if(op.isSecondOrder2()){
							if(x instanceof GLVoucherEntry && y instanceof GLVoucherEntry) {
								return compareByOriginalNoByGL((GLVoucherEntry)x,(GLVoucherEntry)y);
							}else {
								return compareByOriginalNo(x,y);
							}
						}
					}
					return 0;
				}
			}
		});
	}
	
	private int compareByOriginalNo(IVoucherEntry x, IVoucherEntry y) {
		int xSeq = x.getSeq();
		int ySeq = y.getSeq();
		if(xSeq == ySeq){
			return 0;
		} else if(xSeq < ySeq){
			return -1;
		} else {
			return 1;
		}
	}
	
	private int compareByOriginalNoByGL(GLVoucherEntry x, GLVoucherEntry y) {
		// Source bill numbers are compared as strings and must be non-null: "A2" against "A10"
		// gives a positive result, so A10 comes first.
		int compareRet = BaseSortCompareUtil.getCompareResult(x.getSourceBillNo(), y.getSourceBillNo());
		if(compareRet == 0){
			return 0;
		} else if(compareRet < 0){
			return -1;
		} else {
			return 1;
		}
	}
}
