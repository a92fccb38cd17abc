package kd.fi.ai.builder;

/**
 * How business vouchers are merged into general-ledger vouchers: one per bill, all together, by the
 * template's merge fields, or across bills. The value is what templates and build schemes store.
 */
public enum GLVoucherUnionType {
	/**
	 * These ints are what templates and schemes store; renumbering or reusing one changes the
	 * meaning of stored data.
	 */
	Single(0), UnionAll(1), UnionByFields(2), UnionSpanBill(3);

	private final int value;

	GLVoucherUnionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
