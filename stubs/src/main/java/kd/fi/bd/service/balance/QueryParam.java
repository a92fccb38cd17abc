// Stand-in for the platform class kd.fi.bd.service.balance.QueryParam: which accounts, currencies and auxiliary groups a balance query covers.
package kd.fi.bd.service.balance;

import java.util.Set;

import kd.bos.orm.query.QFilter;

public class QueryParam {

	private boolean onlyLeafAcctBal;
	private QFilter accountFilter;
	private Long[] currencyIds;
	private Set<Long> assGrpIds;

	public boolean isOnlyLeafAcctBal() {
		return onlyLeafAcctBal;
	}

	public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
		this.onlyLeafAcctBal = onlyLeafAcctBal;
	}

	public QFilter getAccountFilter() {
		return accountFilter;
	}

	/** A filter on bd_accountview that the balances' accounts must pass. */
	public void setAccountFilter(QFilter accountFilter) {
		this.accountFilter = accountFilter;
	}

	public Long[] getCurrencyIds() {
		return currencyIds;
	}

	public void setCurrencyIds(Long[] currencyIds) {
		this.currencyIds = currencyIds;
	}

	public Set<Long> getAssGrpIds() {
		return assGrpIds;
	}

	public void setAssGrpIds(Set<Long> assGrpIds) {
		this.assGrpIds = assGrpIds;
	}
}
