package kd.fi.ai.function;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.fi.ai.util.DapUtil;

/**
 * The target base data a base data mapping (ai_basedatamapping) gives for source values, as the
 * cash flow item handles call it: GetMappingBaseData(factor, value, '', 'id', mappingId[, factor,
 * value]...). A factor is the source entity of one of the mapping's fields ("" for its first); the
 * target field asked for is its id. Null when no mapping row holds the values.
 */
public class GetMappingBaseData implements BOSUDFunction {

    private ExpressionContext expContext;

    public GetMappingBaseData() {
    }

    public GetMappingBaseData(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new GetMappingBaseData(expContext);
    }

    @Override
    public Object call(Object... args) {
        Map<String, Object> factorValues = new LinkedHashMap<>();
        // Example: with nine arguments, args[0]/args[1], then (5,6) and (7,8) become factor-value
        // pairs. A repeated factor keeps its last value.
        factorValues.put(String.valueOf(args[0]), args[1]);
        // Pairs after the mapping id start at index 5; a trailing factor with no value is ignored.
        for (int i = 5; i + 1 < args.length; i += 2)
            factorValues.put(String.valueOf(args[i]), args[i + 1]);
        // args[4] is the mapping id; fewer than five arguments throw
        // ArrayIndexOutOfBoundsException, a non-numeric id NumberFormatException.
        return DapUtil.getBaseDataMappingDataID(Long.valueOf(String.valueOf(args[4])), factorValues);
    }

    @Override
    public String getName() {
        return "GetMappingBaseData";
    }

    @Override
    public ExpressionContext getExpContext() {
        return expContext;
    }
}
