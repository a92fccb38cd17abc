package kd.fi.ai.util;

import java.util.Date;

import kd.fi.ai.ExchangeRate;
import kd.fi.bd.rate.ExchangeRateInfo;
import kd.fi.bd.rate.RateServiceHelper;

/**
 * Reads exchange rates from the rate tables.
 */
public class ExchangeRateUtil {

	/** The precision kept when the table has no rate: the scale amounts and rates are stored with. */
	private static final int STORED_PRECISION = 10;

	/**
	 * The rate from one currency to another on the date in the rate table, with its precision and
	 * how it is quoted; the rate is null when the table has none.
	 */
	public static ExchangeRate getNewExchangeRateEntity(long exchangeTableID, long cyFromId, long cyToId, Date date) {
		// The service takes the currencies first, then the table, the reverse of this method's
		// parameters.
		ExchangeRateInfo info = RateServiceHelper.getExchangeRate(cyFromId, cyToId, exchangeTableID, date);
		// With no rate in the table the rate type is still looked up, from the currency pair and
		// date alone.
		if (info == null)
			return new ExchangeRate(null, STORED_PRECISION, RateServiceHelper.getRateType(cyFromId, cyToId, date));
		return new ExchangeRate(info.getRate(), info.getPrecision(), info.getRateType());
	}
}
