// Stand-in for the platform class kd.fi.bd.rate.RateServiceHelper: exchange rates of a rate table (bd_exrate rows effective on a date), either way round.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RateServiceHelper {

	private static final int SAME_CURRENCY_PRECISION = 6;

	/**
	 * The rate from one currency to another in the rate table on the date; a rate stored the other
	 * way round serves with its quotation turned. Null when the table has none.
	 */
	public static ExchangeRateInfo getExchangeRate(long fromCurrencyId, long toCurrencyId, long rateTableId, Date date) {
		if (fromCurrencyId == toCurrencyId)
			return new ExchangeRateInfo(BigDecimal.ONE, SAME_CURRENCY_PRECISION, RateType.DIRECT_RATE);
		QFilter table = new QFilter("exratetable", "=", rateTableId);
		DynamicObject row = find(fromCurrencyId, toCurrencyId, date, table);
		if (row != null)
			return new ExchangeRateInfo(row.getBigDecimal("excval"), row.getInt("precision"), RateType.of(row.getString("quotation")));
		row = find(toCurrencyId, fromCurrencyId, date, table);
		if (row != null)
			return new ExchangeRateInfo(row.getBigDecimal("excval"), row.getInt("precision"), RateType.of(row.getString("quotation")).reverse());
		return null;
	}

	/** How rates from one currency to another are quoted, from any rate table; direct when none says. */
	public static RateType getRateType(long fromCurrencyId, long toCurrencyId, Date date) {
		DynamicObject row = find(fromCurrencyId, toCurrencyId, date, null);
		if (row != null)
			return RateType.of(row.getString("quotation"));
		row = find(toCurrencyId, fromCurrencyId, date, null);
		return row != null ? RateType.of(row.getString("quotation")).reverse() : RateType.DIRECT_RATE;
	}

	/** The latest rate row of the pair that took effect by the date and has not expired. */
	private static DynamicObject find(long fromCurrencyId, long toCurrencyId, Date date, QFilter table) {
		QFilter filter = new QFilter("orgcur", "=", fromCurrencyId).and(new QFilter("cur", "=", toCurrencyId))
				.and(new QFilter("effectdate", "<=", date));
		if (table != null)
			filter.and(table);
		DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "excval,precision,quotation,expirydate",
				new QFilter[] { filter }, "effectdate desc");
		for (DynamicObject row : rows) {
			Date expiry = row.getDate("expirydate");
			if (expiry == null || !expiry.before(date))
				return row;
		}
		return null;
	}
}
