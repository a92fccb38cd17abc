package kd.fi.ai.mservice.builder.getvaluemode;

/**
 * 用于翻译模板标记
 * <li>Text : 模板文本，0</li>
 * <li>Variable : 单据字段变量名称，1</li>
 * <li>Escape : 转义文本，2</li>
 */
public enum Token {
	/**
	 * 模板文本，0
	 */
	Text(0),
	/**
	 * 单据字段变量名称，1
	 */
	Variable(1),
	/**
	 * 转义文本，2
	 */
	Escape(2);

	private int value;

	/**
	 * The numeric value matches the ordinal in each comment: Text 0, Variable 1, Escape 2.
	 */
	private Token(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

}
