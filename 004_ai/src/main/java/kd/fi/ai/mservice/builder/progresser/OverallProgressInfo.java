/*
 * Holds the book tree built during setup together with the totals and per-item step that
 * EndInitialize derives from it; workers get this record through the cache in BeginTask and read
 * the totals and step from it.
 */
package kd.fi.ai.mservice.builder.progresser;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description 总进度
 */
public class OverallProgressInfo {

    private Date beginTime;

    private Date completeTime;

    private int bookCount;

    private int srcBillCount;

    private int tplCount;

    private int taskCount;

    /**
     * Counts source bill ids and business voucher ids together, as summed by EndInitialize.
     */
    private int srcBillIdCount;

    /**
     * Progress percentage added per finished item, set by EndInitialize to 10 decimals; it stays
     * unset when there are no items.
     */
    private BigDecimal billStep;

    /**
     * Keyed by book id; the getter returns this map itself, so the progresser adds nodes to it in
     * place.
     */
    private Map<Long, BookProgressInfo> books = new HashMap<>();

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(Date completeTime) {
        this.completeTime = completeTime;
    }

    public int getBookCount() {
        return bookCount;
    }

    public void setBookCount(int bookCount) {
        this.bookCount = bookCount;
    }

    public int getSrcBillCount() {
        return srcBillCount;
    }

    public void setSrcBillCount(int srcBillCount) {
        this.srcBillCount = srcBillCount;
    }

    public int getTplCount() {
        return tplCount;
    }

    public void setTplCount(int tplCount) {
        this.tplCount = tplCount;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getSrcBillIdCount() {
        return srcBillIdCount;
    }

    public void setSrcBillIdCount(int srcBillIdCount) {
        this.srcBillIdCount = srcBillIdCount;
    }

    public BigDecimal getBillStep() {
        return billStep;
    }

    public void setBillStep(BigDecimal billStep) {
        this.billStep = billStep;
    }

    public Map<Long, BookProgressInfo> getBooks() {
        return books;
    }

    public void setBooks(Map<Long, BookProgressInfo> books) {
        this.books = books;
    }
}
