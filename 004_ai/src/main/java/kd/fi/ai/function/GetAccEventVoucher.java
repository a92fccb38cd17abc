package kd.fi.ai.function;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.fi.ai.mservice.builder.singletaskaction.GetAccEventVoucherFun;

/**
 * Value of a field of the voucher built for an earlier accounting event, with the entry's
 * assistant group. Arguments as GetAccEvent, then the book type of the voucher.
 * A voucher build computes many calls at once through GetAccEventVoucherFun; a single call is
 * computed the same way.
 */
public class GetAccEventVoucher implements BOSUDFunction {

    private ExpressionContext expContext;

    public GetAccEventVoucher() {
    }

    public GetAccEventVoucher(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new GetAccEventVoucher(expContext);
    }

    @Override
    public Object call(Object... args) {
        // Wrapped as one Function under getName, so the batch code used by voucher builds computes
        // this single call as well.
        Function function = new Function(getName(), Arrays.asList(args));
        Map<Function, Object> values = new GetAccEventVoucherFun().execute(Collections.singleton(function));
        // No result gives null; with only one function asked, the first entry is its value.
        return values.isEmpty() ? null : values.values().iterator().next();
    }

    @Override
    public String getName() {
        return "GetAccEventVoucher";
    }

    @Override
    public ExpressionContext getExpContext() {
        return expContext;
    }
}
