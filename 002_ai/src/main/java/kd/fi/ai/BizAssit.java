package kd.fi.ai;

/**
 * One business assistant value of a business voucher entry: the flex field of its type and the value.
 */
public class BizAssit {

	private String asstype;
	/**
	 * The value is kept as text whatever the assistant's data type.
	 */
	private String assval;

	public String getAsstype() {
		return asstype;
	}

	public void setAsstype(String asstype) {
		this.asstype = asstype;
	}

	public String getAssval() {
		return assval;
	}

	public void setAssval(String assval) {
		this.assval = assval;
	}
}
