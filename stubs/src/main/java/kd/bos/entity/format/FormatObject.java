// Stand-in for the platform class kd.bos.entity.format.FormatObject: a user's format settings (the currency format: symbol and decimals).
package kd.bos.entity.format;

public class FormatObject {
	private final CurrencyFormat currencyFormat = new CurrencyFormat();

	/** How amounts are shown. */
	public static class CurrencyFormat {
		private String currencySymbols = "";
		private int minimumFractionDigits = 2;

		public String getCurrencySymbols() {
			return currencySymbols;
		}

		public void setCurrencySymbols(String currencySymbols) {
			this.currencySymbols = currencySymbols;
		}

		public int getMinimumFractionDigits() {
			return minimumFractionDigits;
		}

		public void setMinimumFractionDigits(int minimumFractionDigits) {
			this.minimumFractionDigits = minimumFractionDigits;
		}
	}

	public CurrencyFormat getCurrencyFormat() {
		return currencyFormat;
	}
}
