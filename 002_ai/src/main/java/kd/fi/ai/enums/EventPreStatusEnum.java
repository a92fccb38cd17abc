package kd.fi.ai.enums;

/**
 * What a pre-event must have reached before an event may go on (prestatus of an event class's
 * pre-event row): the pre-event exists, or a voucher has been built from it.
 */
public enum EventPreStatusEnum {
	/**
	 * The strings are the values stored in prestatus, "1" and "2".
	 */
	EVENT("1"), VOUCHER("2");

	private final String value;

	EventPreStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
