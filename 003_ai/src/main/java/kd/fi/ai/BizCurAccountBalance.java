package kd.fi.ai;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

/**
 * The change a business voucher makes to one account, dimension group and currency, signed by the
 * account's balance direction, with the entry rows it comes from and the checks it is subject to
 * ("checkdeficit" for a cash account, "currentdeficit" for a current account).
 */
public class BizCurAccountBalance {

	/**
	 * Id of the organisation.
	 */
	private long org;
	/**
	 * Account by number, not id.
	 */
	private String accNumber;
	private Long assgrp;
	private Long currency;
	/**
	 * Signed by the account's balance direction.
	 */
	private BigDecimal amount;
	private ExtendedDataEntity entity;
	/**
	 * Indexes of the entry rows this change comes from.
	 */
	private List<Integer> indexs;
	/**
	 * Check names, e.g. "checkdeficit" or "currentdeficit".
	 */
	private Set<String> type;

	public long getOrg() {
		return org;
	}

	public void setOrg(long org) {
		this.org = org;
	}

	public String getAccNumber() {
		return accNumber;
	}

	public void setAccNumber(String accNumber) {
		this.accNumber = accNumber;
	}

	public Long getAssgrp() {
		return assgrp;
	}

	public void setAssgrp(Long assgrp) {
		this.assgrp = assgrp;
	}

	public Long getCurrency() {
		return currency;
	}

	public void setCurrency(Long currency) {
		this.currency = currency;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public ExtendedDataEntity getEntity() {
		return entity;
	}

	public void setEntity(ExtendedDataEntity entity) {
		this.entity = entity;
	}

	public List<Integer> getIndexs() {
		return indexs;
	}

	public void setIndexs(List<Integer> indexs) {
		this.indexs = indexs;
	}

	public Set<String> getType() {
		return type;
	}

	public void setType(Set<String> type) {
		this.type = type;
	}
}
