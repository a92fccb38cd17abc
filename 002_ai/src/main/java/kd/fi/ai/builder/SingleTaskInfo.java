package kd.fi.ai.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One batch of a build: a book, a source bill type and a template with the bill ids (or, when
 * only general-ledger vouchers are built, the business voucher ids) it covers. Kept in the
 * progress cache as JSON.
 */
public class SingleTaskInfo {

    private String taskId;

    private long bookId;

    private String entityNumber;

    /**
     * Blank for a task that merges business vouchers built before.
     */
    private String templateId;

    /**
     * srcBillIds, histBizVoucherIds and entryIds have no setters; callers fill the lists the
     * getters return.
     */
    private List<Object> srcBillIds = new ArrayList<>();

    /**
     * The earlier business vouchers a merge task covers; such a task leaves templateId blank.
     */
    private List<Long> histBizVoucherIds = new ArrayList<>();

    /**
     * Entry of the source bill the template is bound to; null when the task is split by bill.
     */
    private String groupEntryName;

    private List<Long> entryIds = new ArrayList<>();

    /**
     * Attachment count per source bill id.
     */
    private Map<Object, Integer> attachs;

    /**
     * For an event class: the event and entry of this task (a PkEntryPkPair), or another item of
     * the event batch.
     */
    private Object eventInfo;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * 0 until setBookId is called.
     */
    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public List<Object> getSrcBillIds() {
        return srcBillIds;
    }

    public List<Long> getHistBizVoucherIds() {
        return histBizVoucherIds;
    }

    public String getGroupEntryName() {
        return groupEntryName;
    }

    public void setGroupEntryName(String groupEntryName) {
        this.groupEntryName = groupEntryName;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }

    /**
     * Null until setAttachs is called, unlike the lists, which start empty.
     */
    public Map<Object, Integer> getAttachs() {
        return attachs;
    }

    public void setAttachs(Map<Object, Integer> attachs) {
        this.attachs = attachs;
    }

    /**
     * Null for a task of a source bill that is not an event class.
     */
    public Object getEventInfo() {
        return eventInfo;
    }

    public void setEventInfo(Object eventInfo) {
        this.eventInfo = eventInfo;
    }
}
