package kd.fi.ai;

import java.math.BigDecimal;

import kd.fi.bd.rate.RateType;

/**
 * The rate between two currencies on a date in a rate table: the rate, its precision and whether it
 * is quoted directly or indirectly. A null rate means none was found.
 */
public class ExchangeRate {

	private BigDecimal rate;
	private int precision;
	private RateType rateType;

	public ExchangeRate(BigDecimal rate, int precision, RateType rateType) {
		this.rate = rate;
		this.precision = precision;
		this.rateType = rateType;
	}

	/**
	 * May be null when no rate was found; check it before BigDecimal arithmetic, which would
	 * throw.
	 */
	public BigDecimal getRate() {
		return rate;
	}

	public int getPrecision() {
		return precision;
	}

	public RateType getRateType() {
		return rateType;
	}
}
