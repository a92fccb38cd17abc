package kd.fi.ai;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.util.GLUtil;

/**
 * The account of a voucher entry as the deficit check needs it: number, balance direction
 * ("1" debit, "-1" credit), whether it is a cash account (cash, bank or cash equivalent) and
 * whether it is checked as a current account.
 */
public class EntryAccountInfo {

	private String number;
	private String dc;
	private boolean cash;
	private boolean accheck;

	/**
	 * The account (bd_accountview) of the id.
	 */
	public static EntryAccountInfo load(long acctId) {
		// The selected fields must cover every property read below, including those
		// GLUtil.isCashAcct reads to decide cash, bank or cash equivalent.
		DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountview",
				"number,dc,iscash,isbank,iscashequivalent,accheck");
		EntryAccountInfo info = new EntryAccountInfo();
		info.number = acct.getString("number");
		// Kept as the stored text ("1" or "-1"), not turned into a number.
		info.dc = acct.getString("dc");
		info.cash = GLUtil.isCashAcct(acct);
		info.accheck = acct.getBoolean("accheck");
		return info;
	}

	public String getNumber() {
		return number;
	}

	public String getDc() {
		return dc;
	}

	public boolean isCash() {
		return cash;
	}

	public boolean isAccheck() {
		return accheck;
	}
}
