package kd.fi.ai;

/**
 * The business book a source bill names: its accounting org, book type and book, with the org
 * field of the bill they were read through. toString is the key under which the general-ledger
 * books found for it are cached.
 */
public class BizBook {

    private long acctOrgID;

    private long bookTypeID;

    private long bookID;

    private String orgField;

    /**
     * The boxed ids are unboxed into long fields, so a null id throws NullPointerException.
     */
    public BizBook(Long acctOrgID, Long bookTypeID, Long bookID, String orgField) {
        this.acctOrgID = acctOrgID;
        this.bookTypeID = bookTypeID;
        this.bookID = bookID;
        this.orgField = orgField;
    }

    public long getAcctOrgID() {
        return acctOrgID;
    }

    public long getBookTypeID() {
        return bookTypeID;
    }

    public long getBookID() {
        return bookID;
    }

    @Override
    public String toString() {
        // orgField is part of the key, so the same book read through two org fields is cached
        // twice.
        return "AcctOrgID=" + acctOrgID + ";BookTypeID=" + bookTypeID + ";BookID=" + bookID + ";OrgField=" + orgField
                + ";";
    }
}
