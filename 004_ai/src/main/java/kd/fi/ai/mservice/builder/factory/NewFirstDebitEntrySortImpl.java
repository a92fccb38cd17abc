/*
 * Sorts a voucher's entry rows in place with positive-direction (debit) rows ahead of the rest.
 * Within each side, rows are then ordered by the option's second-order flag: original order,
 * account number, or template entry seq. The same tie-break applies on both sides. With a null
 * option or no matching flag, rows on the same side compare equal and keep their order, because
 * List.sort is stable.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.AccountView;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * sort voucherentry by first debit, then by the second order of the option
 *
 */
public class NewFirstDebitEntrySortImpl implements IVoucherEntrySort{

	public ISingleTaskContext taskContext;
	/**
	 * The constructor overwrites this default instance, so op can end up null; each branch checks
	 * it before use.
	 */
	public VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();

	/**
	 * construction
	 *
	 * @param taskContext
	 * @param op
	 */
	public NewFirstDebitEntrySortImpl(ISingleTaskContext taskContext, VchTplEntryNewSortOption op){
		 this.taskContext = taskContext;
		 this.op = op;
	}

	@Override
	public void SortVchEntryRows(IVoucher<?> voucher){
		List<? extends IVoucherEntry> entryRows = voucher.getEntryRows();
		entryRows.sort(new Comparator<IVoucherEntry>() {
			@Override
			public int compare(IVoucherEntry x, IVoucherEntry y) {
				int xDc = x.getDcDirectory();
				int yDc = y.getDcDirectory();
				
				// With op set but none of flags 2, 3 or 4 set, a pair of debit rows drops out of
				// this branch into the credit block below, which tests the same flags and ends at
				// return 0.
				if (xDc > 0 && yDc>0){
					// both debit, compare by second order
					if(op != null){
						if(op.isSecondOrder2()){
							// Source bill numbers are compared only when both rows are GL entries;
							// otherwise seq decides.
							if(x instanceof GLVoucherEntry && y instanceof GLVoucherEntry) {
								return compareByOriginalNoByGL((GLVoucherEntry)x,(GLVoucherEntry)y);
							}else {
								return compareByOriginalNo(x,y);
							}
						} else if(op.isSecondOrder3()){
							return compareByAcctNumber(x,y,taskContext);
						} else if(op.isSecondOrder4()){
							return compareByTemplateOrder(x,y);
						}
					} else {
						return 0;
					}
				} else if (xDc > 0){
					return -1;
				} else if (yDc > 0){
					return 1;
				}

				// both credit, compare by second order
				if(op != null){
					if(op.isSecondOrder2()){
						if(x instanceof GLVoucherEntry && y instanceof GLVoucherEntry) {
							return compareByOriginalNoByGL((GLVoucherEntry)x,(GLVoucherEntry)y);
						}else {
							return compareByOriginalNo(x,y);
						}
					} else if(op.isSecondOrder3()){
						return compareByAcctNumber(x,y,taskContext);
					} else if(op.isSecondOrder4()){
						return compareByTemplateOrder(x,y);
					}
				} else {
					return 0;
				}
				return 0;
			}
		});
	}
	
	/** compare by account code
	 * @param x
	 * @param y
	 * @param taskContext
	 * @return int
	 */
	private int compareByAcctNumber(IVoucherEntry x,IVoucherEntry y,ISingleTaskContext taskContext){
        boolean flag = false;
        Long xId = x.getAccountId();
        Long yId = y.getAccountId();

        // Both accounts are loaded on every comparison, and each id must resolve to an AccountView
        // whose getNumber can be read.
        AccountView xObject = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(),xId);
        AccountView yObject = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(),yId);

        String xNo = xObject.getNumber();
        String yNo = yObject.getNumber();
        // 此处逻辑重要，目的是使前端null的按科目的分录其总排在后面
        if(StringUtils.isBlank(xNo)){
        	xNo = "";
        	flag = true;
        }
        if(StringUtils.isBlank(yNo)){
        	yNo = "";
        	flag = true;
        }
        // If either number is blank it becomes "" and the order is reversed, so blank rows sort
        // after numbered ones: x "1122" and y blank gives "".compareTo("1122") < 0, so x comes
        // first.
        if(flag){
        	return yNo.compareTo(xNo);
        } else {
        	return xNo.compareTo(yNo);
        }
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
	
	/**
	 * String.compareTo is called on the source bill numbers, so they must be non-null; the result
	 * is folded to -1, 0 or 1.
	 */
	private int compareByOriginalNoByGL(GLVoucherEntry x, GLVoucherEntry y) {
		int compareRet = BaseSortCompareUtil.getCompareResult(x.getSourceBillNo(), y.getSourceBillNo());
		if(compareRet == 0){
			return 0;
		} else if(compareRet < 0){
			return -1;
		} else {
			return 1;
		}
	}
	
	private int compareByTemplateOrder(IVoucherEntry x, IVoucherEntry y) {
		int xSeq = x.getTplEntrySeq();
		int ySeq = y.getTplEntrySeq();
		if(xSeq > ySeq){
			return 1;
		} else if(xSeq < ySeq){
			return -1;
		} else {
			return 0;
		}
	}
}
