package kd.fi.ai;

import java.math.BigDecimal;

/**
 * What the save check of a business voucher gathers over its entries: the debit and credit totals
 * ([0] debit, [1] credit; [..][0] original, [..][1] local currency), the cash-flow totals (cash
 * accounts, main items, operating main items, profit and loss, supplementary items) and flags on
 * the kinds of accounts and items met.
 */
public class BizVoucherValidatorParam {

	private boolean checkOriAmount;
	private boolean includeBWAccount;
	private boolean mainCF;
	private boolean suppCF;
	private boolean hashCash;
	private boolean hasPL;
	private boolean notC_NotPL;
	private boolean needDesign;
	private boolean plMainCf;
	/**
	 * [0] debit, [1] credit; inner [0] original, [1] local currency. All start at zero so totals
	 * can be added without null checks.
	 */
	private BigDecimal[][] amounts = {{BigDecimal.ZERO, BigDecimal.ZERO}, {BigDecimal.ZERO, BigDecimal.ZERO}};
	/**
	 * One slot per cash-flow total, each starting at zero.
	 */
	private BigDecimal[] cashAmt = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};

	public boolean isCheckOriAmount() {
		return checkOriAmount;
	}

	public void setCheckOriAmount(boolean checkOriAmount) {
		this.checkOriAmount = checkOriAmount;
	}

	public boolean isIncludeBWAccount() {
		return includeBWAccount;
	}

	public void setIncludeBWAccount(boolean includeBWAccount) {
		this.includeBWAccount = includeBWAccount;
	}

	public boolean isMainCF() {
		return mainCF;
	}

	public void setMainCF(boolean mainCF) {
		this.mainCF = mainCF;
	}

	public boolean isSuppCF() {
		return suppCF;
	}

	public void setSuppCF(boolean suppCF) {
		this.suppCF = suppCF;
	}

	public boolean isHashCash() {
		return hashCash;
	}

	public void setHashCash(boolean hashCash) {
		this.hashCash = hashCash;
	}

	public boolean isHasPL() {
		return hasPL;
	}

	public void setHasPL(boolean hasPL) {
		this.hasPL = hasPL;
	}

	public boolean isNotC_NotPL() {
		return notC_NotPL;
	}

	public void setNotC_NotPL(boolean notC_NotPL) {
		this.notC_NotPL = notC_NotPL;
	}

	public boolean isNeedDesign() {
		return needDesign;
	}

	public void setNeedDesign(boolean needDesign) {
		this.needDesign = needDesign;
	}

	public boolean isPlMainCf() {
		return plMainCf;
	}

	public void setPlMainCf(boolean plMainCf) {
		this.plMainCf = plMainCf;
	}

	public BigDecimal[][] getAmounts() {
		// The array itself, not a copy, so callers add into it in place.
		return amounts;
	}

	public BigDecimal[] getCashAmt() {
		// The array itself, so callers update the totals in place.
		return cashAmt;
	}
}
