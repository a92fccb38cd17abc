// Stand-in for the platform class kd.fi.bd.rate.RateType: how a rate is quoted, direct (local = original * rate) or indirect (local = original / rate).
package kd.fi.bd.rate;

public enum RateType {

	DIRECT_RATE("0", new RateCalculator(true)),
	INDIRECT_RATE("1", new RateCalculator(false));

	private final String strValue;
	private final RateCalculator rateCalculator;

	RateType(String strValue, RateCalculator rateCalculator) {
		this.strValue = strValue;
		this.rateCalculator = rateCalculator;
	}

	public String getStrValue() {
		return strValue;
	}

	public RateCalculator getRateCalculator() {
		return rateCalculator;
	}

	public static RateType of(String strValue) {
		return INDIRECT_RATE.strValue.equals(strValue) ? INDIRECT_RATE : DIRECT_RATE;
	}

	public RateType reverse() {
		return this == DIRECT_RATE ? INDIRECT_RATE : DIRECT_RATE;
	}
}
