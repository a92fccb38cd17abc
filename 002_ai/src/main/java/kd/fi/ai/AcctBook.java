package kd.fi.ai;

import java.util.Objects;

/**
 * An accounting book a bill's vouchers go to: the accounting organisation, book type and book, and
 * the business organisation (and its field on the bill) it was found from. Zero means unknown.
 * Two books are equal when they are of the same class and all five values match.
 */
public class AcctBook {

	private long acctOrgID;
	private long bookTypeID;
	private long bookID;
	private long bizOrgID;
	private String bizOrgField;

	public AcctBook(long acctOrgID, long bookTypeID, long bookID, long bizOrgID, String bizOrgField) {
		this.acctOrgID = acctOrgID;
		this.bookTypeID = bookTypeID;
		this.bookID = bookID;
		this.bizOrgID = bizOrgID;
		this.bizOrgField = bizOrgField;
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

	public long getBizOrgID() {
		return bizOrgID;
	}

	public String getBizOrgField() {
		return bizOrgField;
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal books hash alike; a null field is allowed.
		return Objects.hash(acctOrgID, bookTypeID, bookID, bizOrgID, bizOrgField);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Matches on class rather than instanceof, so a subclass never equals an AcctBook and
		// equality stays symmetric.
		if (obj == null || obj.getClass() != getClass())
			return false;
		AcctBook other = (AcctBook) obj;
		return acctOrgID == other.acctOrgID && bookTypeID == other.bookTypeID && bookID == other.bookID
				&& bizOrgID == other.bizOrgID && Objects.equals(bizOrgField, other.bizOrgField);
	}

	@Override
	public String toString() {
		// Example: 1|2|3|4|bizorg. A null field prints as null.
		return acctOrgID + "|" + bookTypeID + "|" + bookID + "|" + bizOrgID + "|" + bizOrgField;
	}
}
