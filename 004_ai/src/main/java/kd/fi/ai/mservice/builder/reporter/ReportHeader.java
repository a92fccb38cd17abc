/*
 * Holds one build-report header as a plain bean whose getters carry framework annotations that map
 * each property to a column of table T_AI_BuildReport, with "gl" as the database route key. Each
 * field has a getter and a setter that simply read or replace it, so nothing here validates or
 * derives values. The id getter is marked as the primary key, and getEntryRows is marked as a
 * collection property whose items are ReportEntry rows. Numeric fields left unset stay 0, and text
 * and date fields stay null.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Table and route key apply to the whole class, while every column below is declared on its getter
 * rather than on the field, so a new mapped property follows the same pattern and carries its
 * annotation on the getter.
 */
@DataEntityTypeAttribute(tableName = "T_AI_BuildReport", dbRouteKey = "gl")
public class ReportHeader {
    private long id;
    private String transId;
    private long creatorId;
    private Date createTime;
    private String sourceSys;
    private String sourceBill;
    private String sourceBillNo;
    /**
     * The source bill id is kept twice, as a number here and as text in strSourceBillId, in
     * separate columns; each is filled only through its own setter, so nothing in this class keeps
     * the two in step.
     */
    private long sourceBillId;
    private String strSourceBillId;
    private long bizVoucherId;
    private long glVoucherId;
    private String glVoucherNo;
    private String bizVoucherNo;
    private long bookId;
    private long periodId;
    private String buildState;
    private String vchTemplateID;
    private String buildType;
    private String buildVouchertype;

    /**
     * Starts as an empty ArrayList so entries can be added through getEntryRows without first
     * calling the setter; only setEntryRows(null) can make it null.
     */
    private List<ReportEntry> entryRows = new ArrayList<>();

    /**
     * FId is declared the primary key; a header on which setId was never called carries 0 here.
     */
    @SimplePropertyAttribute(alias = "FId", dbType = java.sql.Types.BIGINT, isPrimaryKey = true)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FTransId", dbType = java.sql.Types.VARCHAR)
    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    @SimplePropertyAttribute(alias = "FCreatorId", dbType = java.sql.Types.BIGINT)
    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    @SimplePropertyAttribute(alias = "FCreateTime", dbType = java.sql.Types.DATE)
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @SimplePropertyAttribute(alias = "FSourceSys", dbType = java.sql.Types.VARCHAR)
    public String getSourceSys() {
        return sourceSys;
    }

    public void setSourceSys(String sourceSys) {
        this.sourceSys = sourceSys;
    }

    @SimplePropertyAttribute(alias = "FSourceBill", dbType = java.sql.Types.VARCHAR)
    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    @SimplePropertyAttribute(alias = "FSourceBillNo", dbType = java.sql.Types.VARCHAR)
    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    @SimplePropertyAttribute(alias = "FSourceBillId", dbType = java.sql.Types.BIGINT)
    public long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    @SimplePropertyAttribute(alias = "FStrSourceBillId", dbType = java.sql.Types.VARCHAR)
    public String getStrSourceBillId() {
        return strSourceBillId;
    }

    public void setStrSourceBillId(String strSourceBillId) {
        this.strSourceBillId = strSourceBillId;
    }

    @SimplePropertyAttribute(alias = "FBizVoucherId", dbType = java.sql.Types.BIGINT)
    public long getBizVoucherId() {
        return bizVoucherId;
    }

    public void setBizVoucherId(long bizVoucherId) {
        this.bizVoucherId = bizVoucherId;
    }

    @SimplePropertyAttribute(alias = "FGLVoucherId", dbType = java.sql.Types.BIGINT)
    public long getGlVoucherId() {
        return glVoucherId;
    }

    public void setGlVoucherId(long glVoucherId) {
        this.glVoucherId = glVoucherId;
    }

    @SimplePropertyAttribute(alias = "fglvoucherno", dbType = java.sql.Types.VARCHAR)
    public String getGlVoucherNo() {
        return glVoucherNo;
    }

    public void setGlVoucherNo(String glVoucherNo) {
        this.glVoucherNo = glVoucherNo;
    }

    @SimplePropertyAttribute(alias = "fbizvoucherno", dbType = java.sql.Types.VARCHAR)
    public String getBizVoucherNo() {
        return bizVoucherNo;
    }

    public void setBizVoucherNo(String bizVoucherNo) {
        this.bizVoucherNo = bizVoucherNo;
    }

    @SimplePropertyAttribute(alias = "FBookId", dbType = java.sql.Types.BIGINT)
    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    @SimplePropertyAttribute(alias = "FPeriodId", dbType = java.sql.Types.BIGINT)
    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    /**
     * Returns the live list, not a copy, so adding to the returned list changes this header's
     * entries directly.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = ReportEntry.class)
    public List<ReportEntry> getEntryRows() {
        return entryRows;
    }

    /**
     * Replaces the list reference itself; a list fetched earlier through getEntryRows is no longer
     * linked to this header afterwards.
     */
    public void setEntryRows(List<ReportEntry> entryRows) {
        this.entryRows = entryRows;
    }

    @SimplePropertyAttribute(alias = "FBuildState", dbType = java.sql.Types.VARCHAR)
    public String getBuildState() {
        return buildState;
    }

    public void setBuildState(String buildState) {
        this.buildState = buildState;
    }

    @SimplePropertyAttribute(alias = "FTemplateId", dbType = java.sql.Types.BIGINT)
    public String getVchTemplateID() {
        return vchTemplateID;
    }

    public void setVchTemplateID(String vchTemplateID) {
        this.vchTemplateID = vchTemplateID;
    }

    @SimplePropertyAttribute(alias = "FBuildType", dbType = java.sql.Types.VARCHAR)
    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    @SimplePropertyAttribute(alias = "FBuildvoucherType", dbType = java.sql.Types.VARCHAR)
    public String getBuildVouchertype() {
        return buildVouchertype;
    }

    public void setBuildVouchertype(String buildVouchertype) {
        this.buildVouchertype = buildVouchertype;
    }
}
