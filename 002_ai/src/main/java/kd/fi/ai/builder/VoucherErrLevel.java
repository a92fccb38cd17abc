package kd.fi.ai.builder;

/**
 * Level of a build report row. getValue gives the code stored with the report row.
 */
public enum VoucherErrLevel {
    /**
     * Error has the higher code; no level uses 0.
     */
    Warning(1), Error(2);

    /**
     * The 0 is overwritten by every constructor call.
     */
    private int value = 0;

    private VoucherErrLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
