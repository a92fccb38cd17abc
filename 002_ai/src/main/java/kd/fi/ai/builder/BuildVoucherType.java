/*
 * Three build modes, each holding an int code from getValue that here equals its declaration
 * position: 0, 1, 2.
 */
package kd.fi.ai.builder;

public enum BuildVoucherType {
    BizAndGLVoucher(0), OnlyBizVoucher(1), OnlyGLVoucher(2);

    private int value = 0;

    private BuildVoucherType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
