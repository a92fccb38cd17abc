package kd.fi.ai.builder;

import java.math.BigDecimal;

/**
 * Progress of a whole build as shown to the user: a percent value, a message and the finished
 * counts. Kept in the progress cache, so every property has a getter and a setter.
 */
public class BuildVchProgressInfo {

    /**
     * Starts at zero, so a fresh progress reads 0 percent rather than null.
     */
    private BigDecimal value = BigDecimal.ZERO;

    /**
     * Null until a message is set.
     */
    private String message;

    /**
     * The counts start at 0; each setter replaces the count and adds nothing to it.
     */
    private int finishedBookCount;

    private int finishedSrcBillCount;

    private int finishedTplCount;

    private int finishedBillIdCount;

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getFinishedBookCount() {
        return finishedBookCount;
    }

    public void setFinishedBookCount(int finishedBookCount) {
        this.finishedBookCount = finishedBookCount;
    }

    public int getFinishedSrcBillCount() {
        return finishedSrcBillCount;
    }

    public void setFinishedSrcBillCount(int finishedSrcBillCount) {
        this.finishedSrcBillCount = finishedSrcBillCount;
    }

    public int getFinishedTplCount() {
        return finishedTplCount;
    }

    public void setFinishedTplCount(int finishedTplCount) {
        this.finishedTplCount = finishedTplCount;
    }

    public int getFinishedBillIdCount() {
        return finishedBillIdCount;
    }

    public void setFinishedBillIdCount(int finishedBillIdCount) {
        this.finishedBillIdCount = finishedBillIdCount;
    }
}
