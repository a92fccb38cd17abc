/*
 * Holds one account choice, given by the account's id, number and name, together with the
 * condition expression that decides when the choice applies.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 按条件取科目的一行：科目及其取用条件
 */
public class VchTplAccount implements Serializable {
	private static final long serialVersionUID = 3391283625209612561L;
	/**
	 * Starts at 0, so a row with no account chosen reads as 0. The number and name stay null, and
	 * this class does not keep them in step with the id.
	 */
	private long accountid = 0;
	private String accountNumber;
	private String acctName;
	/**
	 * Starts as an empty expression, so getFilterSet is non-null unless null is set explicitly.
	 */
	private VchTplExpression filterSet = new VchTplExpression();// 条件

	@SimplePropertyAttribute
	public long getAccountid() {
		return accountid;
	}

	public void setAccountid(long accountid) {
		this.accountid = accountid;
	}

	@SimplePropertyAttribute
	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	@SimplePropertyAttribute
	public String getAcctName() {
		return acctName;
	}

	public void setAcctName(String acctName) {
		this.acctName = acctName;
	}

	@ComplexPropertyAttribute
	public VchTplExpression getFilterSet() {
		return filterSet;
	}

	public void setFilterSet(VchTplExpression filterSet) {
		this.filterSet = filterSet;
	}
}
