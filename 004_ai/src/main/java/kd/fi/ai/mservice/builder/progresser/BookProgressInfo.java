/*
 * Progress of one book's voucher build: its id and, per source bill entity number, a
 * SrcBillProgressInfo that callers add to through the map the getter returns.
 */
package kd.fi.ai.mservice.builder.progresser;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 账簿进度
 */
public class BookProgressInfo {

    private long bookId;

    /**
     * Keyed by source bill entity number.
     */
    private Map<String, SrcBillProgressInfo> sourceBills = new HashMap<>();

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public Map<String, SrcBillProgressInfo> getSourceBills() {
        return sourceBills;
    }
}
