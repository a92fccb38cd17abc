/*
 * Holds one business voucher's header values and entry rows, maps the header to table
 * T_AI_BizVoucher through getter annotations, and turns the whole voucher into a platform
 * DynamicObject. toDynamicObjectVoucher builds the header from a per-thread cached copy of the
 * ai_bizvoucher type whose entries gain a parentid field. Entries are filled only when the task
 * context enables business vouchers for the org or the source bill's DAP config saves entries.
 * Assist sub-entries are added only in the first case. Expand field values are applied to the
 * header and to each entry after their fixed fields.
 */
package kd.fi.ai.mservice.builder.buildresult;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.BizAssit;
import kd.fi.ai.BizAssitEntry;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.SetExpandFieldValueUtil;

/**
 * Columns come only from getters carrying SimplePropertyAttribute; getters without it, such as
 * source type, template group, cashier or check status, are not mapped by these annotations.
 */
@DataEntityTypeAttribute(tableName = "T_AI_BizVoucher", dbRouteKey = "gl")
public class BizVoucher implements IVoucher<BizVoucherEntry> {

	private static Log logger = LogFactory.getLog(BizVoucher.class);
	/**
	 * Primary key FId; genVoucherEntry also writes it as parentid on every generated entry.
	 */
	private long id;
	private String tmpGuid;
	private String number;
	private Long creatorId;
	private java.util.Date createTime;
	private Long modifierId;
	private java.util.Date modifyTime;
	private String sourceType;
	private String sourceSys;
	private String sourceBill;
	private String sourceBillNo;
	private long sourceBillId;
	/**
	 * Kept apart from the numeric sourceBillId and mapped to its own VARCHAR column
	 * FStrSourceBillId.
	 */
	private String strSourceBillId;
	private String templateId;
	private String tplGroupId;
	private boolean buildGlVoucher;
	private long glVoucherId;
	private boolean update;
	private boolean error;
	private long bookId;
	private long localCurrencyId;
	private long orgId;
	private long periodId;
	private long vchTypeId;
	private String description;
	/**
	 * Distinct from description; written to the vdescription property and mapped to Fvdescription.
	 */
	private String vdescription;
	private Date bizDate;
	private Date bookedDate;
	private int attachment;
	private String attachmentType;
	
	/**
	 * Boxed and defaults to false, but setIssubmit stores whatever it is given, including null.
	 */
	private Boolean issubmit = false;

	private Long bookCyId;//核算主体币别
	
	/**
	 * Starts as an empty list, so setDescription and genVoucherEntry can iterate it before any
	 * rows are added.
	 */
	private List<BizVoucherEntry> entryRows = new ArrayList<BizVoucherEntry>();

	/**
	 * 扩展转换后的转换字段 SrcEntryPropertyName->ObjectValue
	 */
	private Map<String, Object> expandFieldValue = new HashMap<>();

	// 本位币借方金额
	private BigDecimal debitlocamount = BigDecimal.ZERO;
	// 本位币贷方金额
	private BigDecimal creditlocamount = BigDecimal.ZERO;

	/**
	 * Marked as the primary key with BIGINT column FId.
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
	
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FCreatorId")
	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	@SimplePropertyAttribute(dbType = Types.DATE, alias = "FCreateTime")
	public java.util.Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(java.util.Date createTime) {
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
	public java.util.Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(java.util.Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	@Override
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
	@SimplePropertyAttribute(dbType = Types.VARCHAR, alias = "FSourceBill")
	public String getSourceBill() {
		return sourceBill;
	}

	@Override
	public void setSourceBill(String sourceBill) {
		this.sourceBill = sourceBill;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.VARCHAR, alias = "FSourceBillNo")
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
	
	@SimplePropertyAttribute(dbType = Types.VARCHAR, alias = "FStrSourceBillId")
	public String getStrSourceBillId() {
		return strSourceBillId;
	}
	
	public void setStrSourceBillId(String strSourceBillId) {
		this.strSourceBillId = strSourceBillId;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.VARCHAR, alias = "FTemplateID")
	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	@Override
	public String getTplGroupId() {
		return tplGroupId;
	}

	public void setTplGroupId(String tplGroupId) {
		this.tplGroupId = tplGroupId;
	}

	/**
	 * Boolean columns such as this one, FIsUpdate and FIsError are declared with CHAR type.
	 */
	@SimplePropertyAttribute(dbType = Types.CHAR, alias = "FBuildGLVoucher")
	public boolean isBuildGlVoucher() {
		return buildGlVoucher;
	}

	public void setBuildGlVoucher(boolean buildGlVoucher) {
		this.buildGlVoucher = buildGlVoucher;
	}

	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FGLVoucherId")
	public long getGlVoucherId() {
		return glVoucherId;
	}

	public void setGlVoucherId(long glVoucherId) {
		this.glVoucherId = glVoucherId;
	}

	@SimplePropertyAttribute(dbType = Types.CHAR, alias = "FIsUpdate")
	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	@SimplePropertyAttribute(dbType = Types.CHAR, alias = "FIsError")
	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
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

	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FLocalCurrencyId")
	public long getLocalCurrencyId() {
		return localCurrencyId;
	}

	public void setLocalCurrencyId(long localCurrencyId) {
		this.localCurrencyId = localCurrencyId;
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

	@Override
	@SimplePropertyAttribute(dbType = Types.NVARCHAR, alias = "Fdescription")
	public String getDescription() {
		return description;
	}

	/**
	 * When entry rows exist the argument is ignored and the first row's description is stored;
	 * e.g. with a first row described "Sales", setDescription("X") stores "Sales". The argument is
	 * kept only while the list is empty, so rows must be in place before this call.
	 */
	@Override
	public void setDescription(String description) {
		List<BizVoucherEntry> entries = getEntryRows();
		if (!entries.isEmpty()) {
			description = entryRows.get(0).getDescription();
		}
		this.description = description;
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

	/**
	 * Returns the field itself, not a copy, so rows a caller adds here are the rows
	 * genVoucherEntry converts.
	 */
	@Override
	@CollectionPropertyAttribute(collectionItemPropertyType = BizVoucherEntry.class)
	public List<BizVoucherEntry> getEntryRows() {
		return entryRows;
	}

	/**
	 * Replacing the list does not recompute a description already stored by setDescription.
	 */
	public void setEntryRows(List<BizVoucherEntry> entryRows) {
		this.entryRows = entryRows;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.INTEGER, alias = "FATTACHMENTS")
	public int getAttachment() {
		return attachment;
	}

	@Override
	public void setAttachment(int attachment) {
		this.attachment = attachment;
	}
	@Override
	public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskCtx) {
		ORM orm = ORM.create();
		
		// The org-level switch both enables entry generation and decides whether assist
		// sub-entries are built.
		boolean isBizVoucher = taskCtx.isEnableBizVoucherByOrg();
		DapConfig dapConfig = DapCache.getDapConfigCache(taskCtx.getSourceBill().getEntityNumber());
		// A missing DAP config for the source bill's entity counts as not saving entries.
		boolean savebizvoucherentry = dapConfig != null ? dapConfig.isSavebizvoucherentry() : false;

		DynamicObject voucher = null;
		
		//增加分录父id字段，取0
		DynamicObjectType newType = (DynamicObjectType) ThreadCache.get("DynamicObjectType_ai_bizvoucher", ()->{
			DynamicObjectType newType1 = null;
			try {
				DynamicObject voucher1 = orm.newDynamicObject("ai_bizvoucher");
				newType1 = (DynamicObjectType) voucher1.getDynamicObjectType().clone();
			}catch (Exception e) {
				// On an exception the error is only logged, no parentid is registered, and the
				// supplier returns null.
				logger.error(e);
			}
			// parentid uses column alias fid and defaults to 0; genVoucherEntry overwrites it with
			// this voucher's id.
			BigIntProp pid = new BigIntProp();
			pid.setAlias("fid");
			pid.setName("parentid");
			pid.setDefaultValue(0L);
			if(newType1!=null) {
				EntryProp ep=(EntryProp)newType1.getProperty("entryentity");
				EntryType et=(EntryType)ep.getItemType();
				et.registerSimpleProperty(pid);
			}

			return newType1;
		});

		// Built from the extended type, so its entryentity collection accepts parentid.
		voucher = orm.newDynamicObject(newType);
		voucher.set("id", id);

		voucher.set("billno", number);
		voucher.set("templateid", templateId);
		voucher.set("sourcebillno", sourceBillNo);
		// The book comes from the task context; the bookId field is not written to the
		// DynamicObject.
		voucher.set("book", taskCtx.getBookInfo().getBookInfo());

		// Org, voucher type, local currency and source system are set as new objects that carry
		// only an id.
		DynamicObject org = orm.newDynamicObject("bos_org");
		org.set("id", orgId);
		voucher.set("org", org);
		voucher.set("booktype_id", taskCtx.getBookInfo().getBookTypeId());
		// The period is loaded through BaseDataLoader by periodId rather than set as an id-only
		// object.
		voucher.set("period",  BaseDataLoader.loadPeriod(taskCtx, periodId));
		DynamicObject vouchertype = orm.newDynamicObject("gl_vouchertype");
		vouchertype.set("id", vchTypeId);
		voucher.set("vouchertype", vouchertype);
		DynamicObject localcur = orm.newDynamicObject("bd_currency");
		localcur.set("id", localCurrencyId);
		voucher.set("localcur", localcur);
		voucher.set("vdescription", vdescription);
		voucher.set("debitlocamount", debitlocamount);
		voucher.set("creditlocamount", creditlocamount);
		voucher.set("bizdate", bizDate);
		voucher.set("bookeddate", bookedDate);
		voucher.set("creator_id", creatorId);
		voucher.set("createtime", createTime);
		voucher.set("modifier_id", modifierId);
		voucher.set("modifytime", modifyTime);

		DynamicObject sourcesys = orm.newDynamicObject("bos_devportal_bizapp");
		sourcesys.set("id", sourceSys);
		voucher.set("sourcesys", sourcesys);
		voucher.set("attachment", attachment);
		// The string sourceBill goes to sourcebill_id, while the numeric sourceBillId goes to
		// sourcebillid.
		voucher.set("sourcebill_id", sourceBill);
		voucher.set("sourcebillid", sourceBillId);
		voucher.set("glvoucherid", glVoucherId);
		voucher.set("description", description);
		voucher.set("buildglvoucher",buildGlVoucher);
		SetExpandFieldValueUtil.setExpandFieldValue(voucher, expandFieldValue, orgId);

		// With both switches off, the voucher carries header fields only. Otherwise isBizVoucher
		// is passed on to decide whether each entry gets assist sub-entries.
		if (isBizVoucher||savebizvoucherentry) {
			DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entryentity");
			DynamicObjectType entryType = entries.getDynamicObjectType();
			genVoucherEntry(entryType, entries,isBizVoucher);
		}

		return voucher;
	}
	
	/**
	 * Defaults to 0 and has no column annotation; toDynamicObjectVoucher does not write it.
	 */
	private Long cashier = 0L;
	
	/**
	 * Defaults to "a"; like cashier, it is not written by toDynamicObjectVoucher.
	 */
	private String checkstatus = "a";
	
	/**
	 * entityName is ignored; the result is the same as the one-argument form.
	 */
	@Override
	public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskCtx, String entityName) {
		return toDynamicObjectVoucher(taskCtx);
	}
	
	@Override
	public Long getCashier() {
		return cashier;
	}
	
	@Override
	public void setCashier(long cashier) {
		this.cashier = cashier;
	}
	
	@Override
	public String getCheckstatus() {
		return checkstatus;
	}
	
	@Override
	public void setCheckstatus(String checkstatus) {
		this.checkstatus = checkstatus;
	}

	/**
	 * Returns the live map, so puts by callers reach the values applied in toDynamicObjectVoucher.
	 */
	public Map<String, Object> getExpandFieldValue() {
		return expandFieldValue;
	}

	private DynamicObject wrap(ORM orm,DynamicObjectType type) {
		return orm.newDynamicObject(type);
	}

	/**
	 * Adds one DynamicObject per row in entryRows order. Each one gets parentid set to this
	 * voucher's id, plus account and currency objects carrying only an id, created through
	 * BusinessDataServiceHelper rather than the local ORM.
	 */
	private void genVoucherEntry(DynamicObjectType entryType, List<DynamicObject> entries,boolean isBizVoucher) {
		ORM orm = ORM.create();
		for (BizVoucherEntry entry : entryRows) {
			DynamicObject entryDo = wrap(orm,entryType);
			entryDo.set("id", entry.getEntryId());
			DynamicObject account = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
			account.set("id", entry.getAccountId()); //科目
			entryDo.set("account", account);
			entryDo.set("parentid", id);
			entryDo.set("entrydc", entry.getDcDirectory());
			entryDo.set("edescription", entry.getDescription());
			entryDo.set("creditlocal", entry.getLocalCredit());
			entryDo.set("debitlocal", entry.getLocalDebit());
			entryDo.set("localrate", entry.getLocalExchangeRate());
			entryDo.set("maincfamount", entry.getMaincfamount());
			entryDo.set("maincfitem_id", entry.getMaincfitemID());
			entryDo.set("supfamount",entry.getSupcfamount());
			entryDo.set("supcfitem_id", entry.getSupcfitemID());
			entryDo.set("creditori", entry.getOriCredit());
			entryDo.set("sourcebillentry", entry.getSourceBillEntryID());
			DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
			currency.set("id", entry.getOriCurrencyId()); // 币别
			entryDo.set("currency", currency);
			entryDo.set("debitori", entry.getOriDebit());
			entryDo.set("price", entry.getPrice()); 
			entryDo.set("quantity", entry.getQty());
			entryDo.set("seq", entry.getSeq());
			entryDo.set("measureunit_id", entry.getUnitId());
			entryDo.set("expiredate", entry.getExpireDate()); 
			entryDo.set("businessnum", entry.getBusinessNum());
			entryDo.set("assgrp", entry.getAssgrpId());
			entryDo.set("maincfassgrp", entry.getMaincfassgrp()); //主余额辅助属性组
			    
			// Only when business vouchers are enabled for the org do entries get subentryentity
			// rows built from the row's assist data.
			if(isBizVoucher) {
			    DynamicObjectCollection subentries = entryDo.getDynamicObjectCollection("subentryentity");
			    DynamicObjectType subentryType = subentries.getDynamicObjectType();
			    genSubVoucherEntry(subentryType, entry.getBizAssitEntry(),subentries);
			}
			entries.add(entryDo);
			// Each entry takes expand values from its own row's map, not the header's map, along
			// with the header's orgId.
			SetExpandFieldValueUtil.setExpandFieldValue(entryDo, entry.getExpandFieldValue(),orgId);
		}
	}

	private void genSubVoucherEntry(DynamicObjectType entryType, BizAssitEntry bizAssitEntry,DynamicObjectCollection subentries) {
		// A null BizAssitEntry, a null assist list or an empty one leaves subentryentity empty.
		if (bizAssitEntry == null || bizAssitEntry.getBizAssits() == null || bizAssitEntry.getBizAssits().size() <= 0) {
			return;
		}
		ORM orm = ORM.create();
		// One sub-entry per assist item in list order; flexfield receives the assist type and
		// value the assist value.
		for (BizAssit bizAssit : bizAssitEntry.getBizAssits()) {
			DynamicObject entryDo = wrap(orm,entryType);
			entryDo.set("flexfield", bizAssit.getAsstype());
			entryDo.set("value", bizAssit.getAssval());
			subentries.add(entryDo);
		}

	}

	/**
	 * Replaces the map reference, so later calls to the two-argument overload write into the new
	 * map.
	 */
	public void setExpandFieldValue(Map<String, Object> expandFieldValue) {
		this.expandFieldValue = expandFieldValue;
	}

	/**
	 * A second call with the same field name overwrites the earlier value.
	 */
	public void setExpandFieldValue(String fieldName, Object value) {
		this.expandFieldValue.put(fieldName, value);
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
     * The debit and credit local totals default to zero and are copied as they are to the header;
     * this class never sums them from the entry rows.
     */
    @SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FDEBITLOCAMOUNT")	
	public BigDecimal getDebitlocamount() {
		return debitlocamount;
	}

	public void setDebitlocamount(BigDecimal debitlocamount) {
		this.debitlocamount = debitlocamount;
	}
    @SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FCREDITLOCAMOUNT")	
	public BigDecimal getCreditlocamount() {
		return creditlocamount;
	}

	public void setCreditlocamount(BigDecimal creditlocamount) {
		this.creditlocamount = creditlocamount;
	}

	@Override
	@SimplePropertyAttribute(dbType = Types.NVARCHAR, alias = "Fvdescription")
	public String getVdescription() {
		return vdescription;
	}

	@Override
	public void setVdescription(String vdescription) {
		this.vdescription = vdescription;
	}
	
	@Override
	public Long getBookCyId() {
		return bookCyId;
	}

	@Override
	public void setBookCyId(Long bookCyId) {
		this.bookCyId = bookCyId;
	}

	@Override
	public String getAttachmentType() {
		return attachmentType;
	}

	@Override
	public void setAttachmentType(String attachmentType) {
		this.attachmentType = attachmentType;
	}

}
