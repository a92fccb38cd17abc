package kd.fi.ai.builder;

/**
 * 凭证分录排序（旧排序规则），getValue 即模板上 fentryorder 的取值
 */
public enum VCHEntryOrder {
	/**
	 * The value is what fentryorder stores; keep the existing numbers when adding an order.
	 */
	TemplateOrder(1), // 按模板分录
	FirstDebit(2), // 先借后贷
	OriginalOrder(3); // 按原单顺序

	private int value;

	private VCHEntryOrder(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
