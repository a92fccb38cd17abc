package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.flex.FlexEntireData;
import kd.fi.ai.BizAssitEntry;

/**
 * One line of a business voucher as the build makes it from a template entry and a source row.
 * Besides the saved columns it carries the working values of the build: the amount before it is
 * split into debit and credit, the auto-calculation flags and the dimension values.
 */
@DataEntityTypeAttribute(tableName = "T_AI_BizVoucherEntry", dbRouteKey = "gl")
public class BizVoucherEntry extends AbstractVoucherEntry {

	private static final long serialVersionUID = 1L;

	/**
	 * Entry of the source bill the row was built from.
	 */
	private Long sourceBillEntryID;
	/**
	 * This is the template entry the row comes from. It is part of the group key, so rows of
	 * different template entries never merge.
	 */
	private String tplEntryId;
	/**
	 * Source row of the entry (entry id, bill id or row number), so a row is not built twice.
	 */
	private String uniqueKey;
	/**
	 * Amount before it is put on the debit or credit side.
	 */
	private BigDecimal oriAmount;
	private BigDecimal localAmount;
	/**
	 * Whether the rate, the original amount and the local amount are worked out from the others
	 * instead of read from the bill.
	 */
	private boolean autoCalRate;
	private boolean autoCalOriAmount;
	private boolean autoCalLocalAmount;
	/**
	 * The entry takes the difference that balances the voucher.
	 */
	private boolean autoBal;
	private boolean needMerge;
	private long mainOrgCurrencyId;
	private BizAssitEntry bizAssitEntry;
	/**
	 * Values of the account's dimensions; saved as the assgrp.
	 */
	private FlexEntireData grpFlexData;
	/**
	 * Values of the main cash-flow item's dimensions; saved as the maincfassgrp.
	 */
	private FlexEntireData mainGrpFlexData;
	private String acctItemsContext;
	private boolean automatic;
	private long bookId;
	private long periodId;
	/**
	 * Profit or loss row flag.
	 */
	private long profit;
	private BigDecimal reportDebit;
	private BigDecimal reportCredit;
	private BigDecimal reportExchangeRate;

	/**
	 * Values of the account's dimensions by flex property.
	 */
	private Map<String, Object> flexData = new HashMap<>();

	public BizVoucherEntry() {
		// Every entry starts with a non-null tmp guid, which the group key copies and compares.
		setTmpGuid("");
	}

	/**
	 * This is overridden only to map the column: this table names it FSupCfItemId, and the
	 * general-ledger entry table names it FSuppCfItemId.
	 */
	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FSupCfItemId")
	public long getSupcfitemID() {
		return super.getSupcfitemID();
	}

	/**
	 * The column is FSupfAmount here; the general-ledger entry maps the same value to
	 * FSuppCfAmount.
	 */
	@Override
	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FSupfAmount")
	public BigDecimal getSupcfamount() {
		return super.getSupcfamount();
	}

	/**
	 * This may be null, unlike the primitive ids.
	 */
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FSourceBillEntry")
	public Long getSourceBillEntryID() {
		return sourceBillEntryID;
	}

	public void setSourceBillEntryID(Long sourceBillEntryID) {
		this.sourceBillEntryID = sourceBillEntryID;
	}

	public String getTplEntryId() {
		return tplEntryId;
	}

	public void setTplEntryId(String tplEntryId) {
		this.tplEntryId = tplEntryId;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	public BigDecimal getOriAmount() {
		return oriAmount;
	}

	public void setOriAmount(BigDecimal oriAmount) {
		this.oriAmount = oriAmount;
	}

	public BigDecimal getLocalAmount() {
		return localAmount;
	}

	public void setLocalAmount(BigDecimal localAmount) {
		this.localAmount = localAmount;
	}

	public boolean getAutoCalRate() {
		return autoCalRate;
	}

	public void setAutoCalRate(boolean autoCalRate) {
		this.autoCalRate = autoCalRate;
	}

	public boolean getAutoCalOriAmount() {
		return autoCalOriAmount;
	}

	public void setAutoCalOriAmount(boolean autoCalOriAmount) {
		this.autoCalOriAmount = autoCalOriAmount;
	}

	public boolean getAutoCalLocalAmount() {
		return autoCalLocalAmount;
	}

	public void setAutoCalLocalAmount(boolean autoCalLocalAmount) {
		this.autoCalLocalAmount = autoCalLocalAmount;
	}

	public boolean isAutoBal() {
		return autoBal;
	}

	public void setAutoBal(boolean autoBal) {
		this.autoBal = autoBal;
	}

	public boolean isNeedMerge() {
		return needMerge;
	}

	public void setNeedMerge(boolean needMerge) {
		this.needMerge = needMerge;
	}

	public long getMainOrgCurrencyId() {
		return mainOrgCurrencyId;
	}

	public void setMainOrgCurrencyId(long mainOrgCurrencyId) {
		this.mainOrgCurrencyId = mainOrgCurrencyId;
	}

	public BizAssitEntry getBizAssitEntry() {
		return bizAssitEntry;
	}

	public void setBizAssitEntry(BizAssitEntry bizAssitEntry) {
		this.bizAssitEntry = bizAssitEntry;
	}

	public FlexEntireData getGrpFlexData() {
		return grpFlexData;
	}

	public void setGrpFlexData(FlexEntireData grpFlexData) {
		this.grpFlexData = grpFlexData;
	}

	public FlexEntireData getMainGrpFlexData() {
		return mainGrpFlexData;
	}

	public void setMainGrpFlexData(FlexEntireData mainGrpFlexData) {
		this.mainGrpFlexData = mainGrpFlexData;
	}

	public void setAcctItemsContext(String acctItemsContext) {
		this.acctItemsContext = acctItemsContext;
	}

	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public void setProfit(long profit) {
		this.profit = profit;
	}

	public void setReportDebit(BigDecimal reportDebit) {
		this.reportDebit = reportDebit;
	}

	public void setReportCredit(BigDecimal reportCredit) {
		this.reportCredit = reportCredit;
	}

	public void setReportExchangeRate(BigDecimal reportExchangeRate) {
		this.reportExchangeRate = reportExchangeRate;
	}

	/**
	 * Returns the live map, which is never null; callers fill it in place.
	 */
	public Map<String, Object> getFlexData() {
		return flexData;
	}

	/**
	 * The key of the group this entry is added into when entries are merged.
	 */
	public BizVchEntryGroupKey getGroupRegion() {
		// Each call builds a new key from the entry's values at that moment, so take it only once
		// the entry is complete.
		return new BizVchEntryGroupKey(this);
	}
}
