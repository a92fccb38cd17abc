/*
 * Holds a currency id with the number of decimal places used for amounts and for prices. It is a
 * plain bean with no logic.
 */
package kd.fi.ai;

/**
 * A currency (bd_currency) with its amount and price precision.
 */
public class Currency {

	/**
	 * Starts at 0L rather than null, so getId returns 0 until an id is set.
	 */
	private Long id = 0L;
	private int amtprecision;
	private int priceprecision;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getAmtprecision() {
		return amtprecision;
	}

	public void setAmtprecision(int amtprecision) {
		this.amtprecision = amtprecision;
	}

	public int getPriceprecision() {
		return priceprecision;
	}

	public void setPriceprecision(int priceprecision) {
		this.priceprecision = priceprecision;
	}
}
