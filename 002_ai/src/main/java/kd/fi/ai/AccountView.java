/*
 * Plain bean for one account as the voucher build reads it: identity, table and organisation, the
 * flags that classify it, its currency rule and allowed currencies, and the flex fields of its
 * assistant dimensions. The id starts at 0L. The flex field list and currency set start empty and
 * have no setters, so callers fill them through the live collections the getters return.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An account (bd_accountview) as the voucher build uses it. isleft tells a leaf account, issunyi a
 * profit-and-loss account; acctCurrency is the account's currency rule and acctCurrencySet the
 * currencies it allows; the flex fields are those of its assistant dimensions.
 */
public class AccountView {

	/**
	 * Boxed but set to 0L, so getId returns null only after setId(null).
	 */
	private Long id = 0L;
	private long orgid;
	private long acctTableId;
	private String number;
	private String longNumber;
	private boolean isbank;
	private boolean iscash;
	private boolean iscashequivalent;
	private boolean isqty;
	private boolean accheck;
	private boolean enable;
	private boolean isleft;
	private boolean issunyi;
	private String acctCurrency;
	/**
	 * Filled by callers through getAsstactitemFlexFields; the same list instance stays with the
	 * object.
	 */
	private List<String> asstactitemFlexFields = new ArrayList<>();
	/**
	 * A HashSet, so adding the same currency id twice keeps one entry.
	 */
	private Set<Long> acctCurrencySet = new HashSet<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public long getOrgid() {
		return orgid;
	}

	public void setOrgid(long orgid) {
		this.orgid = orgid;
	}

	public long getAcctTableId() {
		return acctTableId;
	}

	public void setAcctTableId(long acctTableId) {
		this.acctTableId = acctTableId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public boolean isIsbank() {
		return isbank;
	}

	public void setIsbank(boolean isbank) {
		this.isbank = isbank;
	}

	public boolean isIscash() {
		return iscash;
	}

	public void setIscash(boolean iscash) {
		this.iscash = iscash;
	}

	public boolean isIscashequivalent() {
		return iscashequivalent;
	}

	public void setIscashequivalent(boolean iscashequivalent) {
		this.iscashequivalent = iscashequivalent;
	}

	public boolean isIsqty() {
		return isqty;
	}

	public void setIsqty(boolean isqty) {
		this.isqty = isqty;
	}

	public boolean isAccheck() {
		return accheck;
	}

	public void setAccheck(boolean accheck) {
		this.accheck = accheck;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isIsleft() {
		return isleft;
	}

	public void setIsleft(boolean isleft) {
		this.isleft = isleft;
	}

	public boolean isIssunyi() {
		return issunyi;
	}

	public void setIssunyi(boolean issunyi) {
		this.issunyi = issunyi;
	}

	public String getAcctCurrency() {
		return acctCurrency;
	}

	public void setAcctCurrency(String acctCurrency) {
		this.acctCurrency = acctCurrency;
	}

	/**
	 * Returns the field itself, so additions made by the caller change this account.
	 */
	public List<String> getAsstactitemFlexFields() {
		return asstactitemFlexFields;
	}

	public Set<Long> getAcctCurrencySet() {
		return acctCurrencySet;
	}
}
