// Stand-in for the platform class kd.bos.entity.format.FormatFactory: makes the java.text.Format of a format kind from a user's settings.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.Format;

public class FormatFactory {
	private final FormatTypes type;

	private FormatFactory(FormatTypes type) {
		this.type = type;
	}

	public static FormatFactory get(FormatTypes type) {
		return new FormatFactory(type);
	}

	/** Amounts with the currency symbol, thousands separators and the set decimals, e.g. ¥1,234.50. */
	public Format getFormat(FormatObject settings) {
		FormatObject.CurrencyFormat currency = settings.getCurrencyFormat();
		int digits = currency.getMinimumFractionDigits();
		String symbol = currency.getCurrencySymbols() == null ? "" : currency.getCurrencySymbols().replace("'", "''");
		DecimalFormat format = new DecimalFormat((symbol.isEmpty() ? "" : "'" + symbol + "'") + "#,##0" + (digits > 0 ? "." + "0".repeat(digits) : ""));
		return format;
	}
}
