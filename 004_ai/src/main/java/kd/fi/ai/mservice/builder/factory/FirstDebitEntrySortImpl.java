/*
 * Sorts a voucher's entry rows in place so that rows with a positive direction (debit) come first,
 * then orders rows within each side by account number. The account numbers are loaded through
 * BaseDataLoader on every comparison. Rows with a blank account number go to the end of their
 * side.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.AccountView;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * sort voucherentry by firstDebit
 *
 */
public class FirstDebitEntrySortImpl implements IVoucherEntrySort{

	public ISingleTaskContext taskContext;

	/**
	 * construction
	 *
	 * @param taskContext
	 */
	public FirstDebitEntrySortImpl(ISingleTaskContext taskContext){
		 this.taskContext = taskContext;
	}

	@Override
	public void SortVchEntryRows(IVoucher<?> voucher){
		List<? extends IVoucherEntry> entryRows = voucher.getEntryRows();
		// List.sort is stable, so rows whose keys compare equal keep their existing relative
		// order.
		entryRows.sort(new Comparator<IVoucherEntry>() {
			@Override
			public int compare(IVoucherEntry x, IVoucherEntry y) {
				int xDc = x.getDcDirectory();
				int yDc = y.getDcDirectory();
				// both debit, compare directly
				if (xDc > 0 && yDc>0){
					return compareByNumber(x,y,taskContext);
				} else if (xDc > 0){
					return -1;
				} else if (yDc > 0){
					return 1;
				}

				// both credit, compare directly
				return compareByNumber(x,y,taskContext);
			}

			/** compare by account code
			 * @param x
			 * @param y
			 * @param taskContext
			 * @return int
			 */
			public int compareByNumber(IVoucherEntry x,IVoucherEntry y,ISingleTaskContext taskContext){
                boolean flag = false;
                Long xId = x.getAccountId();
                Long yId = y.getAccountId();

                // Both accounts are loaded on each comparison, so a sort of n rows makes O(n log
                // n) lookups, and each id must resolve to an AccountView whose number can be read.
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
                // When either number is blank it becomes "" and the comparison is reversed, so the
                // blank row sorts last: x blank and y "1001" gives "1001".compareTo("") > 0, which
                // puts x after y.
                if(flag){
                	return yNo.compareTo(xNo);
                } else {
                	return xNo.compareTo(yNo);
                }
            }
		});
	}

}
