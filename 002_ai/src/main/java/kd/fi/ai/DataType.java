package kd.fi.ai;

/**
 * 核算维度的数据类型，getValue 与核算维度类型的 datatype/valuetype 取值一致
 */
public enum DataType {
	/**
	 * The stored value is getValue. The ordinal of BASEDATA is 0, not "1".
	 */
	BASEDATA("1"), // 基础资料
	ASSISTANT("2"); // 辅助资料

	private String value;

	private DataType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
