/*
 * Chooses a dimension value ID from an ordered list of rules. Compile, run from the constructor,
 * turns each rule item into a pair of condition and ID. A blank filter expression becomes an
 * always-true constant; otherwise the expression becomes a ConditionMode. It also records a
 * readable description of every rule. GetVchFldValue evaluates the rules in order and returns the
 * first matching ID, or 0 when none match.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * <b>核算规则取值器</b>
 * <pre>
 * 使用条件进行取值，不接收复杂条件
 * </pre>
 */
public class AsstLongDirectoryGetHandle extends AbstractGetValueHandle<Long> {
    private VchTplAgrss vchTplAgrss;
    /**
     * Ordered pairs of condition and dimension value ID; the order decides which rule wins.
     */
    private List<Tuple<IGetValueMode<Boolean>, Long>> rules = new ArrayList<>();
    /**
     * 表达式变量列表
     */
    private List<IVariableMode> vars = new ArrayList<>();

    /**
     * This is a static concurrent map shared by all instances and threads, keyed by the ID's string form,
     * and it maps each ID to the same ID.
     */
    private static Map<String, Long> asstvalueCache = new ConcurrentHashMap<>(4);

    /**
     * Set by Compile to a fixed tab prefix and not changed afterwards.
     */
    private String info;

    public AsstLongDirectoryGetHandle(ISingleTaskContext taskContext, VchTplAgrss vchTplAgrss) {
        super(taskContext);
        this.vchTplAgrss = vchTplAgrss;
        this.preCompile();
    }

    /**
     * 获取表达式变量列表
     *
     * @return list 变量列表
     */
    @Override
    public List<IVariableMode> getVars() {
        return this.vars;
    }

    /**
     * 编译核算规则取值条件；<br/>
     * 遍历每条核算规则条件，并将条件转换为查询变量，填入变量表
     */
    @Override
    public void Compile() {
        StringBuilder sBuilder = new StringBuilder();
        // Rule numbers are 1-based, so the second item is logged as rule 2.
        int seq = 1;// 规则列号
        for (VchTplAgrs item : vchTplAgrss.getItems()) {
            String dcStr = item.getAsstName();
            // A filter condition is turned into a full formula against the source entity type,
            // then cleared on the template item itself. A later Compile then uses the stored
            // expression directly.
            if (item.getFilterSet().getFilterCondition() != null) {
                item.getFilterSet().setExpression(item.getFilterSet().buildFullFormula(taskContext.getSrcEntityType()));
                item.getFilterSet().setFilterCondition(null);
            }
            IGetValueMode<Boolean> condition;
            // No expression means the rule always matches, so any rules after it are never
            // reached.
            if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
                condition = new ConstMode<>(true);
                String logMessage = ResManager.loadKDString("第{0}条规则，无条件取核算维度值{1}", "AsstLongDirectoryGetHandle_0",
                        "fi-ai-mservice");
                logMessage = MessageFormat.format(logMessage, seq, dcStr);
                sBuilder.append(logMessage).append("; ");
            } else {
                condition = new ConditionMode(taskContext, item.getFilterSet().getExpression());
                String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取核算维度值：{2}",
                        "AsstLongDirectoryGetHandle_1", "fi-ai-mservice");
                logMessage = MessageFormat.format(logMessage, seq, item.getFilterSet().getExpression(), dcStr);
                sBuilder.append(logMessage).append("; ");
            }
            // asstid is turned into text and parsed. Its text must be a decimal long, or
            // construction fails with NumberFormatException.
            Tuple<IGetValueMode<Boolean>, Long> rule = new Tuple(condition,
                    Long.parseLong(item.getAsstid() + ""));
            rules.add(rule);
            // Condition variables are gathered so callers know which source fields to load.
            vars.addAll(condition.getVars()); // 取核算大类会用到
            seq++;
        }
        // Each rule's message ends with "; ".
        this.description = sBuilder.toString();
        this.info = "\t | \t\t";// 用于返回核算大类的错误信息的合并
    }

    /**
     * 获取核算规则取值
     * <pre>
     *     按顺序返回第一条满足条件的规则的值
     * </pre>
     *
     * @param userProps 用户属性集合
     * @param srcEntity 凭证源对象数据行
     * @param rowData   其它数据行对象，如分录条件使用分录行对象；默认为null
     * @return 计算结果
     */
    @Override
    public Long GetVchFldValue(Map<String, DynamicProperty> userProps, DynamicObject srcEntity, DynamicObject rowData) {
        // Result when there are no rules or none match.
        Long asst = (long) 0;
        for (Tuple<IGetValueMode<Boolean>, Long> ruleItem : rules) {
            // Evaluation stops at the first true condition; later conditions are not evaluated for
            // this row.
            if (ruleItem.item1.GetValue(userProps, srcEntity, rowData)) {
                // The cache maps each ID's text to that same ID. Rule ID 1001 thus returns 1001
                // whether or not it was cached.
                if (asstvalueCache.containsKey(ruleItem.item2.toString())) {
                    return asstvalueCache.get(ruleItem.item2.toString());
                } else {
                    asst = ruleItem.item2;
                    asstvalueCache.put(ruleItem.item2.toString(),asst);
                    return asst;
                }
            }

        }
        return asst;
    }

    /**
     * 预编译
     */
    private void preCompile() {
        this.Compile();
    }

    /**
     * 获取info
     *
     * @return String
     */
    public String getInfo() {
        return info;
    }


}
