package kd.fi.ai.exception;

/**
 * A voucher build failure. It carries the short text for the build report (getMassage), the
 * bills, book and template it concerns and the stack text of the original error. The exception
 * message itself is the message of the cause, empty without one, so that report text and cause
 * are put together once.
 */
public class DapException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String massage;

    private Object[] billids;

    private Long bookid;

    private String templateid;

    private String exceptionstack;

    public DapException(String massage) {
        // Without a cause the exception message is empty, and only getMassage holds the text.
        this(massage, null);
    }

    public DapException(String massage, Throwable cause) {
        this(massage, null, null, null, cause);
    }

    /**
     * billids is kept as the given array, not copied; bookid and templateid may be null.
     */
    public DapException(String massage, Object[] billids, Long bookid, String templateid, Throwable cause) {
        // getMessage gives the cause's text, so report code must call getMassage for the build's
        // own text.
        super(cause == null || cause.getMessage() == null ? "" : cause.getMessage(), cause);
        this.massage = massage;
        this.billids = billids;
        this.bookid = bookid;
        this.templateid = templateid;
    }

    public String getMassage() {
        return massage;
    }

    public Object[] getBillids() {
        return billids;
    }

    public Long getBookid() {
        return bookid;
    }

    public String getTemplateid() {
        return templateid;
    }

    public String getExceptionstack() {
        return exceptionstack;
    }

    /**
     * No constructor sets it; it stays null until set here.
     */
    public void setExceptionstack(String exceptionstack) {
        this.exceptionstack = exceptionstack;
    }
}
