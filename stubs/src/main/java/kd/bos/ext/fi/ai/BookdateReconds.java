// Stand-in for the platform class kd.bos.ext.fi.ai.BookdateReconds: a source bill whose voucher booking date was moved: bill type, the old and new date and the move's index.
package kd.bos.ext.fi.ai;

import java.io.Serializable;
import java.util.Date;

public class BookdateReconds implements Serializable {

	private static final long serialVersionUID = 1L;

	private String billtype;
	private Date oldbookdate;
	private Date bookdate;
	private int index;

	public String getBilltype() {
		return billtype;
	}

	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}

	public Date getOldbookdate() {
		return oldbookdate;
	}

	public void setOldbookdate(Date oldbookdate) {
		this.oldbookdate = oldbookdate;
	}

	public Date getBookdate() {
		return bookdate;
	}

	public void setBookdate(Date bookdate) {
		this.bookdate = bookdate;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
