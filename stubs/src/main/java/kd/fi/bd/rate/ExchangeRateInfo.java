// Stand-in for the platform class kd.fi.bd.rate.ExchangeRateInfo: an exchange rate found in a rate table: the rate, its precision and how it is quoted.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public class ExchangeRateInfo {

	private final BigDecimal rate;
	private final int precision;
	private final RateType rateType;

	public ExchangeRateInfo(BigDecimal rate, int precision, RateType rateType) {
		this.rate = rate;
		this.precision = precision;
		this.rateType = rateType;
	}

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
