package kd.fi.ai.enums;

/**
 * Where the rows of a standard event come from: a bill or an event class (getValue is what the
 * rows store, getName what the user sees), and the roots of the tree they are picked from.
 */
public enum BillTypeEnum {
	/**
	 * The rows store the code string, not the ordinal, so the constants may be reordered as long
	 * as each keeps its code.
	 */
	BILL("1", "单据"), EVENT("2", "事件"), BILLLIST("3", "单据列表"), EVENTCLASS("4", "事件类型");

	private final String value;
	private final String name;

	BillTypeEnum(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}
}
