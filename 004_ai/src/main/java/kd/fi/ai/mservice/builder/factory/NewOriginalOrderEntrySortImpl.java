/*
 * Sorts a voucher's entry rows in place by their original order and breaks ties with the option's
 * second-order flag. A GLVoucher's rows are ordered by source bill number, and the rows of any
 * other voucher by seq. Rows with equal keys are then ordered by debit first, by account number or
 * by template entry seq. A null option, or no matching flag, leaves tied rows in their current
 * order, because List.sort is stable.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.AccountView;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * sort voucherentry by original order: source bill number for GL vouchers,
 * otherwise entry seq, then by the second order of the option
 * 
 */
public class NewOriginalOrderEntrySortImpl implements IVoucherEntrySort{

	public ISingleTaskContext taskContext;
	/**
	 * The constructor overwrites this with its argument, which may be null; each comparator checks
	 * for null before using it.
	 */
	public VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();

	/**
	 * construction
	 *
	 * @param taskContext
	 * @param op
	 */
	public NewOriginalOrderEntrySortImpl(ISingleTaskContext taskContext, VchTplEntryNewSortOption op){
		this.taskContext = taskContext;
		this.op = op;
	}

	@Override
	public void SortVchEntryRows(IVoucher<?> voucher){
		List<? extends IVoucherEntry> entryRows = voucher.getEntryRows();
		if(voucher instanceof GLVoucher){
			// The cast is unchecked, so a GLVoucher's entry list must hold only GLVoucherEntry
			// rows, or the comparator throws ClassCastException.
			List<GLVoucherEntry> glEntryRows = (List<GLVoucherEntry>)entryRows;
			glEntryRows.sort(new Comparator<GLVoucherEntry>() {
				@Override
				public int compare(GLVoucherEntry x, GLVoucherEntry y) {
					// The comparison uses String.compareTo, so source bill numbers must be
					// non-null and are ordered by character: "B-10" sorts before "B-9".
					int compareRet = BaseSortCompareUtil.getCompareResult(x.getSourceBillNo(), y.getSourceBillNo());
					if(compareRet == 0){
						if(op != null){
							// Flag 2 has no branch here: when it is the only flag set, a tie
							// returns 0.
							if(op.isSecondOrder1()){
								return compareByFirstDebit(x,y);
							} else if(op.isSecondOrder3()){
								return compareByAcctNumber(x,y,taskContext);
							} else if(op.isSecondOrder4()){
								return compareByTemplateOrder(x,y);
							}
						} else {
							return 0;
						}
						return 0;
					} else if(compareRet < 0){
						return -1;
					} else {
						return 1;
					}
				}
			});
		}else{
			entryRows.sort(new Comparator<IVoucherEntry>() {
				@Override
				public int compare(IVoucherEntry x, IVoucherEntry y) {
					// Rows of non-GL vouchers are ordered by seq, and equal seq values go to the
					// same tie-break as the GL path.
					int xSeq = x.getSeq();
					int ySeq = y.getSeq();
					if(xSeq == ySeq){
						if(op != null){
							if(op.isSecondOrder1()){
								return compareByFirstDebit(x,y);
							} else if(op.isSecondOrder3()){
								return compareByAcctNumber(x,y,taskContext);
							} else if(op.isSecondOrder4()){
								return compareByTemplateOrder(x,y);
							}
						} else {
							return 0;
						}
						return 0;
					} else if(xSeq < ySeq){
						return -1;
					} else {
						return 1;
					}
				}
			});
		}
	}
	
	/**
	 * A positive direction sorts first; two rows on the same side compare 0.
	 */
	public int compareByFirstDebit(IVoucherEntry x, IVoucherEntry y){
		int xDc = x.getDcDirectory();
		int yDc = y.getDcDirectory();
		// both debit, treat as equal
		if (xDc > 0 && yDc>0){
			return 0;
		} else if (xDc > 0){
			return -1;
		} else if (yDc > 0){
			return 1;
		}

		// both credit, treat as equal
		return 0;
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

        // Both accounts are reloaded on every comparison made during the tie-break.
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
        // A blank number on either side becomes "" and flips the comparison, placing the blank row
        // after the numbered one.
        if(flag){
        	return yNo.compareTo(xNo);
        } else {
        	return xNo.compareTo(yNo);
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
