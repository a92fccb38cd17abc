package kd.fi.ai.builder;

/**
 * What a build report row is about. getValue gives the code stored with the report row.
 */
public enum VoucherCheckItem {
    /**
     * Codes 0 to 10 are stored with report rows; a new item needs a new code, not a reused one.
     */
    Other(0), Template(1), Bill(2), AcctBook(3), VoucherType(4), Account(5), AcctItem(6), Currency(7),
    AccountAndCurrency(8), Rate(9), Amount(10);

    private int value = 0;

    private VoucherCheckItem(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
