/*
 * Evaluates the configured function: given a current-bill value, a source entity number, a
 * relation property and a target property, it finds the source record whose relation property
 * equals the value and returns its target property. call handles one invocation through
 * queryResult, which loads a single record from cache. execute handles a batch by grouping
 * invocations by target, relation and source entity, running one load per group with an in filter,
 * and mapping each invocation back to its result through a concatenated key. getInstance returns a
 * new instance bound to the given expression context.
 */
package kd.fi.ai.function;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 获取未下推源单据字段值
 */
public class GetNotBotpSourcePropValue implements BOSUDFunction, IBatchFunctionHandler {

    private ExpressionContext expContext;
    public GetNotBotpSourcePropValue() {
        super();
    }

    public GetNotBotpSourcePropValue(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new GetNotBotpSourcePropValue(expContext);
    }

    @Override
    public Object call(Object... arg) {
        // Argument order follows the setting text: current bill value, source entity number,
        // relation property, target property; a null relation or target aborts with an error,
        // while the first two are not checked here.
        String currentbillValue = (String) arg[0];
        String sourceentityname = (String) arg[1];
        if (arg[2] == null)
            throw new RuntimeException(ResManager.loadKDString("单据属性不能为空！", "GetNotBotpSourcePropValue_0", "fi-ai-common", new Object[0]));
        String relationprop =  (String) arg[2];
        if (arg[3] == null)
            throw new RuntimeException(ResManager.loadKDString("单据属性不能为空！", "GetNotBotpSourcePropValue_1", "fi-ai-common", new Object[0]));
        String propertyname = (String) arg[3];
        return queryResult(sourceentityname,relationprop, currentbillValue, propertyname, arg);
    }

    @Override
    public String getName() {
        return "GetNotBotpSourcePropValue";
    }

    @Override
    public ExpressionContext getExpContext() {
        return expContext;
    }

    /**
     * 获取值
     */
    private Object queryResult(String sourceType,String sourceName, String sourceValue, String targetName, Object... arg) {

        // Loads only the target field of a record whose relation property equals the given value.
        DynamicObject data =  BusinessDataServiceHelper.loadSingleFromCache(sourceType, targetName, new QFilter(sourceName,"=",sourceValue).toArray());
        if (data != null) {
            Object result =  data.get(targetName);
            if(result != null){
                return result;
            }
            else{
                // A null target from the partial load triggers a full reload by primary key before
                // the field is read again.
                data = BusinessDataServiceHelper.loadSingleFromCache(data.getPkValue(), sourceType);
                return data.get(targetName);
            }
        }
        // No matching record yields null.
        return null;
    }

    @Override
    public Map<Function, Object> execute(Set<Function> args) {
        Map<String,Function> tempMap = new HashMap<>(args.size());
        Map<Function, Object> resultMap = new HashMap<>(args.size());
        // 以参数4(单据属性)为key分组
        Map<String, Map<String, Map<String, Set<String>>>> paramGroup = new HashMap<>(3);
        args.forEach(fun -> {
            List<Object> param = fun.getParams();
            String sourceValue = (String)param.get(0);
            String sourceType = (String) param.get(1);
            String sourceName = (String) param.get(2);
            String targetName = (String) param.get(3);
            // Builds target, then relation, then source entity, then a set of values, so each
            // distinct triple costs one query however many values it covers.
            Map<String, Map<String, Set<String>>> targetNameMap = paramGroup.computeIfAbsent(targetName, value -> new HashMap<>());
            Map<String, Set<String>> sourceNameMap = targetNameMap.computeIfAbsent(sourceName,value -> new HashMap<>());
            Set<String> ids = sourceNameMap.computeIfAbsent(sourceType,value -> new HashSet<>());
            ids.add(sourceValue);
            // The key joins value, entity, relation and target, e.g. 1001 + srcbill + billno +
            // amount gives 1001srcbillbillnoamount; queryMap uses the same layout.
            tempMap.put(sourceValue+sourceType+sourceName+targetName,fun);
        });
        Map<String,Object> queryMap = new HashMap<>();
        paramGroup.forEach((targetName,value) -> {
            Map<String, Map<String, Set<String>>> tMap1 = value;
            tMap1.forEach((sourceName,value2) -> {
                value2.forEach((sourceType,value3) -> {
                    // Loads the relation field along with the target because its value is needed
                    // to rebuild the lookup key.
                    DynamicObject[] dyns = BusinessDataServiceHelper.load(sourceType, targetName + "," + sourceName,
                            new QFilter(sourceName, "in", value3).toArray());
                    if (dyns.length > 0) {
                        for (DynamicObject dynamicObject : dyns) {
                            // A reference target is stored as its id string; a null value in
                            // either branch becomes an empty string.
                            if(dynamicObject.get(targetName) instanceof DynamicObject){
                                queryMap.put(dynamicObject.getString(sourceName)+sourceType+sourceName+targetName, dynamicObject.getString(targetName+".id")==null?"":dynamicObject.getString(targetName+".id"));
                            }
                            else{
                                queryMap.put(dynamicObject.getString(sourceName)+sourceType+sourceName+targetName, dynamicObject.getString(targetName)==null?"":dynamicObject.getString(targetName));
                            }
                        }
                    }
                });
            });
        });
        // 重新赋值
        tempMap.forEach((key,resultvalue) -> resultMap.put(resultvalue, queryMap.get(key)));
        // Invocations whose value matched no record map to null.
        return resultMap;
    }

}
