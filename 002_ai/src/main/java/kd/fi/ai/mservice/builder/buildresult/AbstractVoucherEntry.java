/*
 * Holds the fields of one voucher line, with getters and setters and no logic. A getter marked
 * with SimplePropertyAttribute maps its field to a column by alias. The other getters are not
 * mapped here, though a subclass may annotate an override, as BizVoucherEntry does for the
 * supplementary cash-flow item and amount. Amounts, quantity and price start at zero, ids at 0,
 * and objects at null. The extra-field map starts empty and is filled by key.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * What a business voucher line and a general-ledger voucher line both hold: the columns both
 * tables share, the template entry it came from and whether its account is a cash account. The
 * supplementary cash-flow columns are named apart in each table, so each subclass names them.
 */
public abstract class AbstractVoucherEntry implements IVoucherEntry, Serializable {

	/**
	 * Fixed version for Java serialization; changing it makes entries written with the old value
	 * fail to read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key of the entry row, column FEntryId; GLVoucher writes it as the entry object's id.
	 */
	private long entryId;
	/**
	 * Id of the voucher the entry belongs to.
	 */
	private long id;
	/**
	 * Empty for a row that may be merged, so such rows share one merge key; a row kept apart gets
	 * its own guid.
	 */
	private String tmpGuid;
	/**
	 * Row number within the voucher, column FSeq; GLVoucher copies it into the entry's seq.
	 */
	private int seq;
	private long accountId;
	/**
	 * Currency of the original-currency amounts, column FCurrencyId; GLVoucher turns it into a
	 * bd_currency reference.
	 */
	private long oriCurrencyId;
	/**
	 * 1 for debit, -1 for credit; 99 until the sign of the amount decides it.
	 */
	private int dcDirectory;
	/**
	 * Has a getter but no setter or column here.
	 */
	private long rateType;
	/**
	 * Has no default, so it stays null until set, unlike the amounts below.
	 */
	private BigDecimal localExchangeRate;
	private long unitId;
	private long assgrpId;
	/**
	 * Each debit and credit starts at zero, so a line that fills only one side still carries a
	 * non-null value on the other.
	 */
	private BigDecimal oriDebit = BigDecimal.ZERO;
	private BigDecimal oriCredit = BigDecimal.ZERO;
	private BigDecimal localDebit = BigDecimal.ZERO;
	private BigDecimal localCredit = BigDecimal.ZERO;
	private BigDecimal qty = BigDecimal.ZERO;
	private BigDecimal price = BigDecimal.ZERO;
	private String description;
	private boolean canChargeAgainst;
	/**
	 * Main cash-flow item id and its amount, columns FMainCfItemId and FMainCfAmount.
	 */
	private long maincfitemID;
	private BigDecimal maincfamount = BigDecimal.ZERO;
	/**
	 * Dimension group of the main cash-flow item.
	 */
	private long maincfassgrp;
	private long supcfitemID;
	private BigDecimal supcfamount = BigDecimal.ZERO;
	/**
	 * Sequence of the template entry the line came from; not mapped to a column here.
	 */
	private int tplEntrySeq;
	private Date expireDate;
	private String businessNum;
	/**
	 * The account is a cash, bank or cash-equivalent account.
	 */
	private boolean cashAcct;
	/**
	 * Extra fields of the entry, field name to value.
	 */
	private Map<String, Object> expandFieldValue = new HashMap<>();

	/**
	 * The only getter marked as primary key.
	 */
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

	/**
	 * Stored as given in FEntryDC; nothing here checks that it is 1, -1 or 99.
	 */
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
	@SimplePropertyAttribute(dbType = Types.VARCHAR, alias = "FEDescription")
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

	/**
	 * Column FMainCfAssgrpId; GLVoucher writes the raw id as maincfassgrp_id.
	 */
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FMainCfAssgrpId")
	public long getMaincfassgrp() {
		return maincfassgrp;
	}

	public void setMaincfassgrp(long maincfassgrp) {
		this.maincfassgrp = maincfassgrp;
	}

	/**
	 * Not annotated here because the column name differs per table; BizVoucherEntry's override
	 * maps it to FSupCfItemId.
	 */
	@Override
	public long getSupcfitemID() {
		return supcfitemID;
	}

	@Override
	public void setSupcfitemID(long supcfitemID) {
		this.supcfitemID = supcfitemID;
	}

	/**
	 * Same as the item id: BizVoucherEntry's override maps it to FSupfAmount.
	 */
	@Override
	public BigDecimal getSupcfamount() {
		return supcfamount;
	}

	@Override
	public void setSupcfamount(BigDecimal supcfamount) {
		this.supcfamount = supcfamount;
	}

	@Override
	public int getTplEntrySeq() {
		return tplEntrySeq;
	}

	@Override
	public void setTplEntrySeq(int tplEntrySeq) {
		this.tplEntrySeq = tplEntrySeq;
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

	/**
	 * Not mapped to a column; held only for the build.
	 */
	public boolean isCashAcct() {
		return cashAcct;
	}

	public void setCashAcct(boolean cashAcct) {
		this.cashAcct = cashAcct;
	}

	/**
	 * Returns the map itself, not a copy, so a caller's changes show in the entry.
	 */
	@Override
	public Map<String, Object> getExpandFieldValue() {
		return expandFieldValue;
	}

	/**
	 * Replaces the whole map; values put into the old map go with it.
	 */
	public void setExpandFieldValue(Map<String, Object> expandFieldValue) {
		this.expandFieldValue = expandFieldValue;
	}

	/**
	 * Writes into whichever map is current; a repeated field name overwrites the earlier value.
	 */
	@Override
	public void setExpandFieldValue(String fieldName, Object fieldValue) {
		this.expandFieldValue.put(fieldName, fieldValue);
	}
}
