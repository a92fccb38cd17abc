package kd.fi.ai.builder.plugin.events;

import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;

/**
 * Asks the plugins to check one built business voucher. It stays valid unless a plugin says
 * otherwise; the message and level then go to the build report.
 */
public class ValidateVoucherEventArgs {
    private BizVoucher bizVoucher;
    /**
     * Starts true, so with no plugins, or plugins that leave it alone, the voucher passes.
     */
    private boolean valid = true;
    /**
     * Null until a plugin sets a message.
     */
    private String errorMsg;
    /**
     * Error unless a plugin lowers it to Warning.
     */
    private VoucherErrLevel errorLevel = VoucherErrLevel.Error;

    public ValidateVoucherEventArgs(BizVoucher bizVoucher) {
        this.bizVoucher = bizVoucher;
    }

    public BizVoucher getBizVoucher() {
        return bizVoucher;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public VoucherErrLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(VoucherErrLevel errorLevel) {
        this.errorLevel = errorLevel;
    }
}
