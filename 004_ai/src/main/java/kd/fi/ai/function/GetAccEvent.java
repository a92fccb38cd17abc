package kd.fi.ai.function;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.fi.ai.mservice.builder.singletaskaction.GetAccEventFun;

/**
 * Value of a property of an earlier accounting event. Arguments: field name and field value that
 * identify the earlier event in the event index, its event class, the property to read, and an
 * optional filter property with its value.
 * A voucher build computes many calls at once through GetAccEventFun; a single call is
 * computed the same way.
 */
public class GetAccEvent implements BOSUDFunction {

    private ExpressionContext expContext;

    public GetAccEvent() {
    }

    public GetAccEvent(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new GetAccEvent(expContext);
    }

    @Override
    public Object call(Object... args) {
        // The arguments become one Function named by getName, so a single call goes through the
        // same batch code as a whole voucher build.
        Function function = new Function(getName(), Arrays.asList(args));
        Map<Function, Object> values = new GetAccEventFun().execute(Collections.singleton(function));
        // An empty result gives null; otherwise the first entry's value, which with one function
        // asked is its value.
        return values.isEmpty() ? null : values.values().iterator().next();
    }

    @Override
    public String getName() {
        return "GetAccEvent";
    }

    @Override
    public ExpressionContext getExpContext() {
        return expContext;
    }
}
