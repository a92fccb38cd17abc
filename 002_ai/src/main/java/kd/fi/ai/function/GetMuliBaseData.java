package kd.fi.ai.function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A property of a bill's multi-type base data, as its parameter form (GetMuliBaseDataPlugin) builds
 * the call: GetMuliBaseData(typeField, baseDataField, 'property'). The type field holds the entity of
 * the base data, the base data field its id; the property is a field of that entity ("name",
 * "createorg.number"). Null when the row names no type or no base data.
 */
public class GetMuliBaseData implements BOSUDFunction {

    private ExpressionContext expContext;

    public GetMuliBaseData() {
    }

    public GetMuliBaseData(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new GetMuliBaseData(expContext);
    }

    @Override
    public Object call(Object... args) {
        Object type = args[0];
        Object id = args[1];
        // An empty type name or a missing id cannot be loaded, so the call returns null without
        // querying.
        if (type == null || "".equals(type) || id == null)
            return null;
        // A null property argument becomes the text "null".
        String property = String.valueOf(args[2]);
        // Only the asked property is loaded, so the path in args[2] must be a field of the type's
        // entity.
        DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(id, String.valueOf(type), property);
        return data == null ? null : data.get(property);
    }

    @Override
    public String getName() {
        return "GetMuliBaseData";
    }

    @Override
    public ExpressionContext getExpContext() {
        return expContext;
    }
}
