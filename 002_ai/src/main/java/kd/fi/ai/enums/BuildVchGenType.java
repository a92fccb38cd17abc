package kd.fi.ai.enums;

/**
 * 凭证生成时机，getValue 即模板上 buildvchgen 下拉的取值
 */
public enum BuildVchGenType {
	/**
	 * String values, as the buildvchgen combo stores text.
	 */
	NOW("1"), // 实时
	AFTER("2"); // 事后

	private String value;

	private BuildVchGenType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
