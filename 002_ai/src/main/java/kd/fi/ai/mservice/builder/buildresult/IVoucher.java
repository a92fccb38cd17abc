package kd.fi.ai.mservice.builder.buildresult;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * A voucher as produced by the build step: the business voucher and the general-ledger voucher
 * share this header and hold their entry lines of type T.
 */
public interface IVoucher<T extends IVoucherEntry> {

    /**
     * The persistent id; until it is given, the temporary guid identifies the voucher.
     */
    long getId();
    void setId(long id);

    /**
     * Temporary identifier for tracking the voucher before it has a persistent id.
     */
    String getTmpGuid();
    void setTmpGuid(String tmpGuid);

    String getNumber();
    void setNumber(String number);

    String getSourceType();
    void setSourceType(String sourceType);

    String getSourceSys();
    void setSourceSys(String sourceSys);

    String getSourceBill();
    void setSourceBill(String sourceBill);

    String getSourceBillNo();
    void setSourceBillNo(String sourceBillNo);

    long getSourceBillId();
    void setSourceBillId(long sourceBillId);

    /**
     * This is read-only here; implementations set it through their own setters.
     */
    String getTemplateId();

    /**
     * This may return null, since the general-ledger voucher belongs to no template group.
     */
    String getTplGroupId();

    long getBookId();
    void setBookId(long bookId);

    long getOrgId();
    void setOrgId(long orgId);

    long getPeriodId();
    void setPeriodId(long periodId);

    long getVchTypeId();
    void setVchTypeId(long vchTypeId);

    String getDescription();
    void setDescription(String description);

    String getVdescription();
    void setVdescription(String vdescription);

    Date getBizDate();
    void setBizDate(Date bizDate);

    Date getBookedDate();
    void setBookedDate(Date bookedDate);

    List<T> getEntryRows();

    int getAttachment();
    void setAttachment(int attachment);

    String getAttachmentType();
    void setAttachmentType(String attachmentType);

    /**
     * It is boxed on read but set from a primitive, so through this interface it is never set to
     * null.
     */
    Long getCashier();
    void setCashier(long cashier);

    String getCheckstatus();
    void setCheckstatus(String checkstatus);

    Boolean getIssubmit();
    void setIssubmit(Boolean issubmit);

    /**
     * Currency of the book's accounting org.
     */
    Long getBookCyId();
    void setBookCyId(Long bookCyId);

    /**
     * The voucher as a data object of its own entity, ready to save.
     */
    DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskCtx);
    /**
     * entityName picks the entity whose type the data object takes; the one-argument form uses the
     * implementation's default entity.
     */
    DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskCtx, String entityName);
}
