package kd.fi.ai.accsys;

/**
 * An accounting book (gl_accountbook) of an accounting organisation as the accounting system
 * gives it: its book type, account table, current period and period type.
 */
public class AccountBookInfo {

	/**
	 * A plain holder filled from a gl_accountbook row; each id is 0 until its setter is called.
	 */
	private long bookTypeId;
	private long accountTableId;
	private long curPeriodId;
	private long periodTypeId;

	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}

	public long getCurPeriodId() {
		return curPeriodId;
	}

	public void setCurPeriodId(long curPeriodId) {
		this.curPeriodId = curPeriodId;
	}

	public long getPeriodTypeId() {
		return periodTypeId;
	}

	public void setPeriodTypeId(long periodTypeId) {
		this.periodTypeId = periodTypeId;
	}
}
