/*
 * Holds the header of one general-ledger voucher and its entry lines as plain fields, and turns
 * them into a data object of gl_voucher or another given entity. SimplePropertyAttribute getters
 * map the saved columns by alias. The conversion takes a cloned entity type from ThreadCache,
 * whose entries gain a parentid property on column fid. It then fills the header and adds one
 * entry object per GLVoucherEntry in list order. The build reads and sets the merge flags and the
 * saved-amount pair; the conversion never writes them.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.SetExpandFieldValueUtil;

/**
 * A general-ledger voucher as the build merges it from business vouchers. Besides the saved
 * columns it carries the key it was merged under, the amounts of entries already saved ahead of the
 * header (preSaveEntry), and whether all of its entries are free of cash and of profit-and-loss
 * accounts.
 */
@DataEntityTypeAttribute(tableName = "T_GL_Voucher", dbRouteKey = "gl")
public class GLVoucher implements IVoucher<GLVoucherEntry>, Serializable {

	/**
	 * Fixed version for Java serialization; changing it breaks reading vouchers serialized with
	 * the old value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key, column FId; the conversion also copies it into every entry's parentid.
	 */
	private long id;
	/**
	 * Not mapped to a column and not written by the conversion.
	 */
	private String tmpGuid;
	private String number;
	/**
	 * Mapped as CHAR to FBillStatus and written to billstatus as given.
	 */
	private String billStatus;
	private Long creatorId;
	private Date createTime;
	private Long modifierId;
	private Date modifyTime;
	private String sourceType;
	private String sourceSys;
	private String sourceBill;
	private String sourceBillNo;
	/**
	 * The source bill's id, written to sourcebill; the type string sourceBill goes to
	 * sourcebilltype instead.
	 */
	private long sourceBillId;
	private String templateId;
	private long bookId;
	private long bookTypeId;
	private long orgId;
	private long periodId;
	private long vchTypeId;
	/**
	 * Local currency id; the conversion turns it into a bd_currency reference.
	 */
	private long localcur;
	/**
	 * Not mapped here and not written by the conversion.
	 */
	private Long bookCyId;
	private String description;
	private String vdescription;
	private Date bizDate;
	private Date bookedDate;
	private int attachment;
	private String attachmentType;
	/**
	 * Starts at 0, and its setter takes a primitive long, so it is never null and cashier_id
	 * always receives a number.
	 */
	private Long cashier = 0L;
	/**
	 * Default status; not mapped here and not written by the conversion.
	 */
	private String checkstatus = "a";
	/**
	 * Starts false; its setter takes a Boolean, so it can be set to null.
	 */
	private Boolean issubmit = false;
	/**
	 * Header totals start at zero and are written as they stand; the conversion does not add them
	 * up from the entries.
	 */
	private BigDecimal debitlocamount = BigDecimal.ZERO;
	private BigDecimal creditlocamount = BigDecimal.ZERO;
	/**
	 * Start at zero; held for the build and not written into the data object.
	 */
	private BigDecimal debitlocamount_saved = BigDecimal.ZERO;
	private BigDecimal creditlocamount_saved = BigDecimal.ZERO;
	private GLVoucherUnionType unionType;
	private GLVoucherGroupKey groupKey;
	private boolean preSaveEntry;
	/**
	 * Start true, so a voucher about which no caller records otherwise counts as free of cash and
	 * profit-and-loss accounts.
	 */
	private boolean allNotCash = true;
	private boolean allNotSunyi = true;
	/**
	 * Starts as an empty list, so a voucher with no lines converts with an empty entries
	 * collection.
	 */
	private List<GLVoucherEntry> entryRows = new ArrayList<>();
	/**
	 * Extra header fields by name; the conversion applies them after the fixed fields.
	 */
	private Map<String, Object> expandFieldValue = new HashMap<>();

	/**
	 * The only getter marked as primary key.
	 */
	@Override
	@SimplePropertyAttribute(isPrimaryKey = true, dbType = Types.BIGINT, alias = "FId")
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
	@SimplePropertyAttribute(dbType = Types.VARCHAR, alias = "FNumber")
	public String getNumber() {
		return number;
	}

	@Override
	public void setNumber(String number) {
		this.number = number;
	}

	@SimplePropertyAttribute(dbType = Types.CHAR, alias = "FBillStatus")
	public String getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FCreatorId")
	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	@SimplePropertyAttribute(dbType = Types.DATE, alias = "FCreateTime")
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FModifierId")
	public Long getModifierId() {
		return modifierId;
	}

	public void setModifierId(Long modifierId) {
		this.modifierId = modifierId;
	}

	@SimplePropertyAttribute(dbType = Types.DATE, alias = "FModifyTime")
	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.VARCHAR, alias = "FSourceType")
	public String getSourceType() {
		return sourceType;
	}

	@Override
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.VARCHAR, alias = "FSourceSys")
	public String getSourceSys() {
		return sourceSys;
	}

	@Override
	public void setSourceSys(String sourceSys) {
		this.sourceSys = sourceSys;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.VARCHAR, alias = "FSourceBillType")
	public String getSourceBill() {
		return sourceBill;
	}

	@Override
	public void setSourceBill(String sourceBill) {
		this.sourceBill = sourceBill;
	}

	/**
	 * Not mapped to a column and not written by the conversion.
	 */
	@Override
	public String getSourceBillNo() {
		return sourceBillNo;
	}

	@Override
	public void setSourceBillNo(String sourceBillNo) {
		this.sourceBillNo = sourceBillNo;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FSourceBillId")
	public long getSourceBillId() {
		return sourceBillId;
	}

	@Override
	public void setSourceBillId(long sourceBillId) {
		this.sourceBillId = sourceBillId;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.VARCHAR, alias = "FTemplateId")
	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	/** GL vouchers are merged across template groups, so they belong to none. */
	@Override
	public String getTplGroupId() {
		return null;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FBookId")
	public long getBookId() {
		return bookId;
	}

	@Override
	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FBookTypeId")
	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FOrgId")
	public long getOrgId() {
		return orgId;
	}

	@Override
	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FPeriodId")
	public long getPeriodId() {
		return periodId;
	}

	@Override
	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FTypeId")
	public long getVchTypeId() {
		return vchTypeId;
	}

	@Override
	public void setVchTypeId(long vchTypeId) {
		this.vchTypeId = vchTypeId;
	}

	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FLocalCurId")
	public long getLocalcur() {
		return localcur;
	}

	public void setLocalcur(long localcur) {
		this.localcur = localcur;
	}

	/**
	 * Not mapped to a column and not written by the conversion.
	 */
	@Override
	public Long getBookCyId() {
		return bookCyId;
	}

	@Override
	public void setBookCyId(Long bookCyId) {
		this.bookCyId = bookCyId;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.NVARCHAR, alias = "FDescription")
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.NVARCHAR, alias = "FVDescription")
	public String getVdescription() {
		return vdescription;
	}

	@Override
	public void setVdescription(String vdescription) {
		this.vdescription = vdescription;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.DATE, alias = "FBizDate")
	public Date getBizDate() {
		return bizDate;
	}

	@Override
	public void setBizDate(Date bizDate) {
		this.bizDate = bizDate;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.DATE, alias = "FBookedDate")
	public Date getBookedDate() {
		return bookedDate;
	}

	@Override
	public void setBookedDate(Date bookedDate) {
		this.bookedDate = bookedDate;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.INTEGER, alias = "FAttachments")
	public int getAttachment() {
		return attachment;
	}

	@Override
	public void setAttachment(int attachment) {
		this.attachment = attachment;
	}

	/**
	 * Not mapped to a column and not written by the conversion.
	 */
	@Override
	public String getAttachmentType() {
		return attachmentType;
	}

	@Override
	public void setAttachmentType(String attachmentType) {
		this.attachmentType = attachmentType;
	}

	/**
	 * Column FCashierId; the conversion writes it as cashier_id.
	 */
	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FCashierId")
	public Long getCashier() {
		return cashier;
	}

	@Override
	public void setCashier(long cashier) {
		this.cashier = cashier;
	}

	/**
	 * Not mapped to a column and not written by the conversion.
	 */
	@Override
	public String getCheckstatus() {
		return checkstatus;
	}

	@Override
	public void setCheckstatus(String checkstatus) {
		this.checkstatus = checkstatus;
	}

	@Override
	public Boolean getIssubmit() {
		return issubmit;
	}

	@Override
	public void setIssubmit(Boolean issubmit) {
		this.issubmit = issubmit;
	}

	/**
	 * Column FDebitLocAmount; the conversion writes it as debitlocamount.
	 */
	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FDebitLocAmount")
	public BigDecimal getDebitlocamount() {
		return debitlocamount;
	}

	public void setDebitlocamount(BigDecimal debitlocamount) {
		this.debitlocamount = debitlocamount;
	}

	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FCreditLocAmount")
	public BigDecimal getCreditlocamount() {
		return creditlocamount;
	}

	public void setCreditlocamount(BigDecimal creditlocamount) {
		this.creditlocamount = creditlocamount;
	}

	/** Local debit of the entries already saved ahead of the header. */
	public BigDecimal getDebitlocamount_saved() {
		return debitlocamount_saved;
	}

	public void setDebitlocamount_saved(BigDecimal debitlocamount_saved) {
		this.debitlocamount_saved = debitlocamount_saved;
	}

	/**
	 * Credit counterpart of the saved debit above.
	 */
	public BigDecimal getCreditlocamount_saved() {
		return creditlocamount_saved;
	}

	public void setCreditlocamount_saved(BigDecimal creditlocamount_saved) {
		this.creditlocamount_saved = creditlocamount_saved;
	}

	public GLVoucherUnionType getUnionType() {
		return unionType;
	}

	public void setUnionType(GLVoucherUnionType unionType) {
		this.unionType = unionType;
	}

	public GLVoucherGroupKey getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(GLVoucherGroupKey groupKey) {
		this.groupKey = groupKey;
	}

	public boolean isPreSaveEntry() {
		return preSaveEntry;
	}

	public void setPreSaveEntry(boolean preSaveEntry) {
		this.preSaveEntry = preSaveEntry;
	}

	public boolean isAllNotCash() {
		return allNotCash;
	}

	public void setAllNotCash(boolean allNotCash) {
		this.allNotCash = allNotCash;
	}

	public boolean isAllNotSunyi() {
		return allNotSunyi;
	}

	public void setAllNotSunyi(boolean allNotSunyi) {
		this.allNotSunyi = allNotSunyi;
	}

	/**
	 * Maps the list as a collection of GLVoucherEntry; returns the list itself, so a caller's
	 * additions become entries of this voucher.
	 */
	@Override
	@CollectionPropertyAttribute(collectionItemPropertyType = GLVoucherEntry.class)
	public List<GLVoucherEntry> getEntryRows() {
		return entryRows;
	}

	public void setEntryRows(List<GLVoucherEntry> entryRows) {
		this.entryRows = entryRows;
	}

	public Map<String, Object> getExpandFieldValue() {
		return expandFieldValue;
	}

	public void setExpandFieldValue(Map<String, Object> expandFieldValue) {
		this.expandFieldValue = expandFieldValue;
	}

	/**
	 * Uses the gl_voucher entity.
	 */
	@Override
	public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskCtx) {
		return toDynamicObjectVoucher(taskCtx, "gl_voucher");
	}

	/**
	 * The voucher as a data object of the entity: reference fields carry only their id; each entry
	 * gets a parentid (column fid) with this voucher's id, so entries can be saved apart from the
	 * header.
	 */
	@Override
	public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskCtx, String entityName) {
		ORM orm = ORM.create();
		// The key holds the entity name, so each entity gets its own cached type. The supplier
		// runs only when the cache has no entry, so the clone and parentid registration happen
		// once while the cache holds the type.
		DynamicObjectType type = (DynamicObjectType) ThreadCache.get("DynamicObjectType_" + entityName, () -> {
			DynamicObjectType newType;
			try {
				// Works on a clone, so the added property lands on the copy and not on the type
				// the new object was made from.
				newType = (DynamicObjectType) orm.newDynamicObject(entityName).getDynamicObjectType().clone();
			} catch (CloneNotSupportedException e) {
				// The supplier cannot throw a checked exception, so a failed clone is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
			// parentid maps to column fid and defaults to 0, so an entry object that is never
			// given a parent carries 0.
			BigIntProp pid = new BigIntProp();
			pid.setAlias("fid");
			pid.setName("parentid");
			pid.setDefaultValue(0L);
			// Requires the entity to have an entries property whose item type is an EntryType;
			// otherwise the casts throw ClassCastException.
			EntryType entryType = (EntryType) ((EntryProp) newType.getProperty("entries")).getItemType();
			entryType.registerSimpleProperty(pid);
			return newType;
		});
		// Built from the cached type, so its entries collection already knows parentid.
		DynamicObject voucher = orm.newDynamicObject(type);
		voucher.set("id", id);
		voucher.set("billno", number);
		voucher.set("billstatus", billStatus);
		// Reference fields get a bare object with only an id; org 0, for example, yields a
		// reference with id 0 and no other data.
		voucher.set("org", ref(orm, "bos_org", orgId));
		voucher.set("book", ref(orm, "gl_accountbook", bookId));
		voucher.set("booktype", ref(orm, "bd_accountbookstype", bookTypeId));
		// Unlike the other references, the period is loaded through the task context rather than
		// built from its id.
		voucher.set("period", BaseDataLoader.loadPeriod(taskCtx, periodId));
		voucher.set("vouchertype", ref(orm, "gl_vouchertype", vchTypeId));
		voucher.set("localcur", ref(orm, "bd_currency", localcur));
		voucher.set("sourcetype", sourceType);
		voucher.set("sourcesys", sourceSys);
		voucher.set("sourcebilltype", sourceBill);
		// Writes the id; the source bill number is not written.
		voucher.set("sourcebill", sourceBillId);
		voucher.set("templateid", templateId);
		voucher.set("attachment", attachment);
		voucher.set("bizdate", bizDate);
		voucher.set("bookeddate", bookedDate);
		voucher.set("description", description);
		voucher.set("vdescription", vdescription);
		// Totals go in as held; entries added below do not change them.
		voucher.set("debitlocamount", debitlocamount);
		voucher.set("creditlocamount", creditlocamount);
		voucher.set("creator_id", creatorId);
		voucher.set("createtime", createTime);
		voucher.set("modifier_id", modifierId);
		voucher.set("modifytime", modifyTime);
		voucher.set("cashier_id", cashier);
		// Applied after the fixed header fields, with this voucher's org.
		SetExpandFieldValueUtil.setExpandFieldValue(voucher, expandFieldValue, orgId);

		// Entry objects must be made from this collection's type, the cloned one that includes
		// parentid.
		DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
		DynamicObjectType entryType = entries.getDynamicObjectType();
		// Entries are added in list order; the seq written is each entry's own, not its position.
		for (GLVoucherEntry entry : entryRows) {
			DynamicObject entryDo = orm.newDynamicObject(entryType);
			entryDo.set("id", entry.getEntryId());
			// Links the entry to the header by this voucher's id, not by the entry's own id field,
			// so entries can be saved apart from the header.
			entryDo.set("parentid", id);
			entryDo.set("seq", entry.getSeq());
			// Account and currency get reference objects; unit, dimension groups and cash-flow
			// items below go in as raw ids through their _id fields.
			entryDo.set("account", ref(orm, "bd_accountview", entry.getAccountId()));
			entryDo.set("currency", ref(orm, "bd_currency", entry.getOriCurrencyId()));
			entryDo.set("entrydc", entry.getDcDirectory());
			entryDo.set("edescription", entry.getDescription());
			entryDo.set("localrate", entry.getLocalExchangeRate());
			entryDo.set("debitori", entry.getOriDebit());
			entryDo.set("creditori", entry.getOriCredit());
			entryDo.set("debitlocal", entry.getLocalDebit());
			entryDo.set("creditlocal", entry.getLocalCredit());
			entryDo.set("quantity", entry.getQty());
			entryDo.set("price", entry.getPrice());
			entryDo.set("measureunit_id", entry.getUnitId());
			entryDo.set("assgrp_id", entry.getAssgrpId());
			entryDo.set("maincfitem_id", entry.getMaincfitemID());
			entryDo.set("maincfamount", entry.getMaincfamount());
			entryDo.set("maincfassgrp_id", entry.getMaincfassgrp());
			// The supplementary item and amount come from getters whose column aliases differ per
			// entry class, but here they always go to suppcfitem_id and suppcfamount.
			entryDo.set("suppcfitem_id", entry.getSupcfitemID());
			entryDo.set("suppcfamount", entry.getSupcfamount());
			entryDo.set("expiredate", entry.getExpireDate());
			entryDo.set("businessnum", entry.getBusinessNum());
			entries.add(entryDo);
			// Extra entry fields are applied after the entry joins the collection, using the
			// voucher's org.
			SetExpandFieldValueUtil.setExpandFieldValue(entryDo, entry.getExpandFieldValue(), orgId);
		}
		return voucher;
	}

	/**
	 * Builds a new object of the entity with only its id set; nothing is loaded, so other fields
	 * stay empty.
	 */
	private static DynamicObject ref(ORM orm, String entity, long id) {
		DynamicObject ref = orm.newDynamicObject(entity);
		ref.set("id", id);
		return ref;
	}
}
