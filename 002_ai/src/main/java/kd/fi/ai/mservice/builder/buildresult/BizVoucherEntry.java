package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;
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
public class BizVoucherEntry implements IVoucherEntry {
	private long entryId;
	/**
	 * Id of the business voucher the entry belongs to.
	 */
	private long id;
	/**
	 * Empty for a row that may be merged, so such rows share one merge key; a row kept apart gets
	 * its own guid.
	 */
	private String tmpGuid = "";
	private int seq;
	private long accountId;
	private long oriCurrencyId;
	/**
	 * 1 for debit, -1 for credit; 99 until the sign of the amount decides it.
	 */
	private int dcDirectory;
	private long rateType;
	private BigDecimal localExchangeRate;
	private long unitId;
	private long assgrpId;
	private BigDecimal oriDebit = BigDecimal.ZERO;
	private BigDecimal oriCredit = BigDecimal.ZERO;
	private BigDecimal localDebit = BigDecimal.ZERO;
	private BigDecimal localCredit = BigDecimal.ZERO;
	private BigDecimal qty = BigDecimal.ZERO;
	private BigDecimal price = BigDecimal.ZERO;
	private String description;
	private boolean canChargeAgainst;
	private long maincfitemID;
	private BigDecimal maincfamount = BigDecimal.ZERO;
	/**
	 * Dimension group of the main cash-flow item.
	 */
	private long maincfassgrp;
	private long supcfitemID;
	private BigDecimal supcfamount = BigDecimal.ZERO;
	private Date expireDate;
	private String businessNum;
	/**
	 * Entry of the source bill the row was built from.
	 */
	private Long sourceBillEntryID;
	private int tplEntrySeq;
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
	/**
	 * The account is a cash, bank or cash-equivalent account.
	 */
	private boolean cashAcct;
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
	 * Extra fields of the entry, field name to value.
	 */
	private Map<String, Object> expandFieldValue = new HashMap<>();

	/**
	 * Values of the account's dimensions by flex property.
	 */
	private Map<String, Object> flexData = new HashMap<>();

	@Override
	@SimplePropertyAttribute(isPrimaryKey = true, dbType = Types.BIGINT, alias = "FEntryId")
	public long getEntryId() {
		return entryId;
	}

	@Override
	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getTmpGuid() {
		return tmpGuid;
	}

	@Override
	public void setTmpGuid(String tmpGuid) {
		this.tmpGuid = tmpGuid;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.INTEGER, alias = "FSeq")
	public int getSeq() {
		return seq;
	}

	@Override
	public void setSeq(int seq) {
		this.seq = seq;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FAccountId")
	public long getAccountId() {
		return accountId;
	}

	@Override
	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FCurrencyId")
	public long getOriCurrencyId() {
		return oriCurrencyId;
	}

	@Override
	public void setOriCurrencyId(long oriCurrencyId) {
		this.oriCurrencyId = oriCurrencyId;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.INTEGER, alias = "FEntryDC")
	public int getDcDirectory() {
		return dcDirectory;
	}

	@Override
	public void setDcDirectory(int dcDirectory) {
		this.dcDirectory = dcDirectory;
	}

	@Override
	public long getRateType() {
		return rateType;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FLocalRate")
	public BigDecimal getLocalExchangeRate() {
		return localExchangeRate;
	}

	@Override
	public void setLocalExchangeRate(BigDecimal localExchangeRate) {
		this.localExchangeRate = localExchangeRate;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FMeasureUnitId")
	public long getUnitId() {
		return unitId;
	}

	@Override
	public void setUnitId(long unitId) {
		this.unitId = unitId;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FAssgrpId")
	public long getAssgrpId() {
		return assgrpId;
	}

	@Override
	public void setAssgrpId(long assgrpId) {
		this.assgrpId = assgrpId;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FDebitOri")
	public BigDecimal getOriDebit() {
		return oriDebit;
	}

	@Override
	public void setOriDebit(BigDecimal oriDebit) {
		this.oriDebit = oriDebit;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FCreditOri")
	public BigDecimal getOriCredit() {
		return oriCredit;
	}

	@Override
	public void setOriCredit(BigDecimal oriCredit) {
		this.oriCredit = oriCredit;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FDebitLocal")
	public BigDecimal getLocalDebit() {
		return localDebit;
	}

	@Override
	public void setLocalDebit(BigDecimal localDebit) {
		this.localDebit = localDebit;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FCreditLocal")
	public BigDecimal getLocalCredit() {
		return localCredit;
	}

	@Override
	public void setLocalCredit(BigDecimal localCredit) {
		this.localCredit = localCredit;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FQuantity")
	public BigDecimal getQty() {
		return qty;
	}

	@Override
	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FPrice")
	public BigDecimal getPrice() {
		return price;
	}

	@Override
	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.NVARCHAR, alias = "FEDescription")
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean isCanChargeAgainst() {
		return canChargeAgainst;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FMainCfItemId")
	public long getMaincfitemID() {
		return maincfitemID;
	}

	@Override
	public void setMaincfitemID(long maincfitemID) {
		this.maincfitemID = maincfitemID;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FMainCfAmount")
	public BigDecimal getMaincfamount() {
		return maincfamount;
	}

	@Override
	public void setMaincfamount(BigDecimal maincfamount) {
		this.maincfamount = maincfamount;
	}

	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FMainCfAssgrpId")
	public long getMaincfassgrp() {
		return maincfassgrp;
	}

	public void setMaincfassgrp(long maincfassgrp) {
		this.maincfassgrp = maincfassgrp;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FSupCfItemId")
	public long getSupcfitemID() {
		return supcfitemID;
	}

	@Override
	public void setSupcfitemID(long supcfitemID) {
		this.supcfitemID = supcfitemID;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FSupfAmount")
	public BigDecimal getSupcfamount() {
		return supcfamount;
	}

	@Override
	public void setSupcfamount(BigDecimal supcfamount) {
		this.supcfamount = supcfamount;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.DATE, alias = "FExpireDate")
	public Date getExpireDate() {
		return expireDate;
	}

	@Override
	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.VARCHAR, alias = "FBusinessNum")
	public String getBusinessNum() {
		return businessNum;
	}

	@Override
	public void setBusinessNum(String businessNum) {
		this.businessNum = businessNum;
	}

	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FSourceBillEntry")
	public Long getSourceBillEntryID() {
		return sourceBillEntryID;
	}

	public void setSourceBillEntryID(Long sourceBillEntryID) {
		this.sourceBillEntryID = sourceBillEntryID;
	}

	@Override
	public int getTplEntrySeq() {
		return tplEntrySeq;
	}

	@Override
	public void setTplEntrySeq(int tplEntrySeq) {
		this.tplEntrySeq = tplEntrySeq;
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

	public boolean isCashAcct() {
		return cashAcct;
	}

	public void setCashAcct(boolean cashAcct) {
		this.cashAcct = cashAcct;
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

	@Override
	public Map<String, Object> getExpandFieldValue() {
		return expandFieldValue;
	}

	@Override
	public void setExpandFieldValue(String fieldName, Object fieldValue) {
		this.expandFieldValue.put(fieldName, fieldValue);
	}

	public Map<String, Object> getFlexData() {
		return flexData;
	}

	/**
	 * The key of the group this entry is added into when entries are merged.
	 */
	public BizVchEntryGroupKey getGroupRegion() {
		return new BizVchEntryGroupKey(this);
	}
}
