/*
 * Sorts a voucher's entry rows in place by account number, with blank numbers placed last. Account
 * numbers are loaded through BaseDataLoader on each comparison. When two rows share a number, the
 * option's second-order flag picks the tie-break: debit before credit, original order (source bill
 * number for two GL entries, otherwise seq), or template entry seq.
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
 * sort voucherentry by acctno
 *
 */
public class NewAcctNoEntrySortImpl implements IVoucherEntrySort{

	public ISingleTaskContext taskContext;
	/**
	 * The constructor replaces this default with its argument, which may be null; a null option
	 * makes rows with equal account numbers compare as 0.
	 */
	public VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();

	/**
	 * construction
	 *
	 * @param taskContext
	 * @param op
	 */
	public NewAcctNoEntrySortImpl (ISingleTaskContext taskContext, VchTplEntryNewSortOption op){
		this.taskContext = taskContext;
		this.op = op;
	}

	@Override
	public void SortVchEntryRows(IVoucher<?> voucher){
		List<? extends IVoucherEntry> entryRows = voucher.getEntryRows();
		entryRows.sort(new Comparator<IVoucherEntry>() {
			@Override
			public int compare(IVoucherEntry x, IVoucherEntry y) {
				boolean flag = false;
                Long xId = x.getAccountId();
                Long yId = y.getAccountId();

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
                // Two blank numbers are also equal here, so blank rows are tie-broken by the
                // second order too. If op is set but none of flags 1, 2 or 4 is set, control falls
                // through, and the final compare returns 0 for equal numbers.
                if(xNo.equals(yNo)) {
                	if(op != null){
                		if(op.isSecondOrder1()){
                			return compareByFirstDebit(x,y);
                		} else if(op.isSecondOrder2()){
                			// Source bill numbers are used only when both rows are GL entries; a
                			// mixed pair falls back to seq.
                			if(x instanceof GLVoucherEntry && y instanceof GLVoucherEntry) {
                				return compareByOriginalNoByGL((GLVoucherEntry)x,(GLVoucherEntry)y);
                			}else {
                				return compareByOriginalNo(x,y);
                			}
                		} else if(op.isSecondOrder4()){
                			return compareByTemplateOrder(x,y);
                		}
                	} else {
                		return 0;
                	}
                }
                // A blank number on either side reverses the comparison so that the blank row
                // lands after the other one: x "" and y "2201" yields a positive result, so x goes
                // last.
                if(flag){
                	return yNo.compareTo(xNo);
                } else {
                	return xNo.compareTo(yNo);
                }
			}
		});
	}
	
	/**
	 * A positive direction counts as debit and sorts first; rows on the same side compare equal,
	 * so the stable sort keeps their order.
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
