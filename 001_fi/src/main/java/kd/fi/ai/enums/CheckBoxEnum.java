package kd.fi.ai.enums;

/**
 * The stored value of a checked check box.
 */
public enum CheckBoxEnum {
	/**
	 * Compare a stored value with getValue(); the constant's name is not what is stored.
	 */
	TRUE("1");

	private final String value;

	CheckBoxEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
