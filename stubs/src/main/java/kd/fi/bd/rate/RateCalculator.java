// Stand-in for the platform class kd.fi.bd.rate.RateCalculator: converts amounts by a rate as its rate type quotes it.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RateCalculator {

	private final boolean direct;

	RateCalculator(boolean direct) {
		this.direct = direct;
	}

	/** The rate that turns the original amount into the local one, or 0 when an amount is 0. */
	public BigDecimal calRate(BigDecimal oriAmount, BigDecimal localAmount, int precision) {
		BigDecimal divisor = direct ? oriAmount : localAmount;
		if (divisor == null || divisor.signum() == 0 || (direct ? localAmount : oriAmount) == null)
			return BigDecimal.ZERO;
		return (direct ? localAmount : oriAmount).divide(divisor, precision, RoundingMode.HALF_UP);
	}

	public BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int precision) {
		if (direct)
			return oriAmount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
		return rate.signum() == 0 ? BigDecimal.ZERO : oriAmount.divide(rate, precision, RoundingMode.HALF_UP);
	}

	public BigDecimal calOriAmount(BigDecimal rate, BigDecimal localAmount, int precision) {
		if (!direct)
			return localAmount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
		return rate.signum() == 0 ? BigDecimal.ZERO : localAmount.divide(rate, precision, RoundingMode.HALF_UP);
	}
}
