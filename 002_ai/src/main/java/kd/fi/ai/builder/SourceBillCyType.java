package kd.fi.ai.builder;

/**
 * Which currencies a source bill carries amounts in: both the original and the local currency,
 * only the original, only the local, or not known.
 */
public enum SourceBillCyType {
	/**
	 * UnKnown is what SourceBillInfo holds until the currency type is set for the bill.
	 */
	UnKnown, Both, OriCyOnly, LocalCyOnly
}
