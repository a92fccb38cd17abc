/*
 * Evaluates an ordered list of rules, each pairing a condition with a formula, and returns the
 * formula value of the first rule whose condition holds. The constructor compiles at once: each
 * filter-set row becomes a condition mode (a constant true when it has no expression) and a
 * formula handle built against the source entity type, and a readable description is assembled.
 * Variables of all conditions and formulas are collected so callers can gather the fields they
 * need before GetVchFldValue runs per row.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchFormulaFilterset;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 基于子条件的公式取值
 */
public class VchFormulaConditionGetValueHandle<T> extends AbstractGetValueHandle<T>{
    //region Variables
    private VchFormulaFilterset vchFormulaFilterset;

    /**
     * Order follows the filter-set items; evaluation stops at the first match, so earlier rules
     * take priority.
     */
    private List<Tuple<IGetValueMode<Boolean>,FormulaGetHandle<T>>> rules = new ArrayList<>();
    private List<IVariableMode> vars = new ArrayList<>();
    //endregion

    //region Constructor

    public VchFormulaConditionGetValueHandle(ISingleTaskContext taskContext, VchFormulaFilterset vchFormulaFilterset) {
        super(taskContext);
        this.vchFormulaFilterset = vchFormulaFilterset;
        // Compile reads the filter set, so it must be stored first.
        this.preComplie();
    }
    //endregion

    //region Methods
    private void preComplie(){
        this.Compile();
    }


    @Override
    public List<IVariableMode> getVars(){
        return vars;
    }

    @Override
    public void Compile() {
        IGetValueMode<Boolean> condition;

        StringBuilder sBuilder = new StringBuilder();
        int seq = 1;
        for(VchFormulaFilterSetRow item : this.vchFormulaFilterset.getItems()) {
            VchTplExpression fieldExp = item.getFieldExp();
            String fieldExpFormula = fieldExp.buildFullFormula(this.taskContext.getSrcEntityType());
            FormulaGetHandle<T> fieldExpGetValueHandle = new FormulaGetHandle<>(taskContext, fieldExpFormula, null);

            String filterFormula = null;
            // A structured filter condition is turned into expression text, stored back and
            // cleared, so a later compile of the same item reuses the expression instead of
            // rebuilding it.
            if (item.getFilterSet().getFilterCondition() != null) {
                filterFormula = item.getFilterSet().buildFullFormula(this.taskContext.getSrcEntityType());
                item.getFilterSet().setExpression(filterFormula);
                item.getFilterSet().setFilterCondition(null);
            }

            if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
                // A blank expression means the rule always applies; placed first, it shadows every
                // rule after it.
                condition = new ConstMode<>(true);
                //无取值条件时，生成描述——第{0}条规则，无条件取值{1}
                String logMessage = ResManager.loadKDString("第{0}条规则，无条件取值{1}", "VchFormulaConditionGetValueHandle_0",
                        "fi-ai-mservice", new Object[]{});
                logMessage = MessageFormat.format(logMessage,seq, fieldExpFormula);
                sBuilder.append(logMessage).append("; ");
            }else{
                condition = new ConditionMode(taskContext, item.getFilterSet().getExpression());
                //有取值条件时，生成描述——第{0}条规则，取值条件：{1}，满足条件取凭证类型：{2}
                String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取凭证类型：{2}", "VchFormulaConditionGetValueHandle_1",
                        "fi-ai-mservice", new Object[]{});
                logMessage = MessageFormat.format(logMessage, seq,
                        item.getFilterSet().getExpression(), fieldExpFormula);
                sBuilder.append(logMessage).append("; ");
            }
            Tuple<IGetValueMode<Boolean>, FormulaGetHandle<T>> rule = new Tuple(condition, fieldExpGetValueHandle);
            rules.add(rule);
            // For each rule, formula variables are added before condition variables.
            vars.addAll(fieldExpGetValueHandle.getVars());
            vars.addAll(condition.getVars());
            seq ++;
        }

        // For two items, the first conditional and the second not, the text reads rule 1 with its
        // condition and formula, then rule 2 unconditional, each part ending with a semicolon and
        // a space.
        this.description = sBuilder.toString();
    }

    @Override
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow){
        T fieldExp = null;
        for(Tuple<IGetValueMode<Boolean>, FormulaGetHandle<T>> ruleItem : rules) {
            Boolean match = ruleItem.item1.GetValue(fldProperties, sourceRow, extRow);
            // If no rule matches, for example a single rule whose condition is false for this row,
            // the result stays null.
            if (match) {
                fieldExp = ruleItem.item2.GetVchFldValue(fldProperties, sourceRow, extRow);
                break;
            }
        }

        return fieldExp;
    }

    /**
     * Returns the conditions in rule order, without their formulas.
     */
    public List<IGetValueMode<Boolean>> getConditionModes(){
        return rules.stream()
                  .map(t->t.item1)
                  .collect(Collectors.toList());
    }
    //endregion
}
