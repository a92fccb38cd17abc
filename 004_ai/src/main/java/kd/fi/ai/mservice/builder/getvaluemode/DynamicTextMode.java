/*
 * Renders a text template in which {name} placeholders are replaced by row values and "{{" yields
 * a literal brace. CompileFormula extracts the placeholder names and builds one variable mode per
 * name, adding the inner variables of formula variables. For each row, matchBatchFunction
 * registers the batch functions that placeholders call with the task context. GetValue collects a
 * value per variable. parse first swaps batch-function placeholders for values from
 * taskContext.getBatchFunValues() and then substitutes the remaining placeholders.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.function.Function;

/**
 *动态文本规则模式
 *
 */
public class DynamicTextMode extends FormulaMode<String> {
    public DynamicTextMode(ISingleTaskContext taskContext, String dynamicText) {
        super(taskContext, dynamicText);
    }

    @Override
    public String GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Values are collected for every entry in vars, including the inputs added from formula
        // variables; a null value is kept and renders as empty text.
        Map<String, Object> ctx = new HashMap<>(vars.size());
        for (IVariableMode var : vars) {
            Object value = GetSingleFieldValue(fldProperties, sourceRow, extRow, var);

            // 忽略单据标准字段动态文本值变成id的情况
            if (value != null && var instanceof SourceBillFieldMode) {
                SourceBillFieldMode varMode = (SourceBillFieldMode) var;
                IDataEntityProperty prop = varMode.getSourceField();
                // A combo field that is not an item-class type field passes its raw value through
                // getItemByName, so the text is built from the returned item's toString rather
                // than from the stored value.
                if (prop instanceof ComboProp && !(prop instanceof ItemClassTypeProp)) {
                    ComboProp comboProp = (ComboProp) prop;
                    value = comboProp.getItemByName(value.toString());
                }
            }

            // Keyed by the trimmed variable text, so parse can match it against the trimmed
            // name between braces.
            ctx.put(var.getVar(), value);
        }

        return parse(ctx);
    }

    /**
     * 获取变量需要的值
     *
     * @param fldProperties 字段列表
     * @param sourceRow     来源表
     * @param extRow        目标表
     * @return 变量值
     */
    protected Map<String, Object> getVarValues(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
                                               DynamicObject extRow) {
        // Builds the same name-to-value map as GetValue but without the combo-item conversion.
        Map<String, Object> ctx = new HashMap<>(vars.size());
        for (IVariableMode var : vars) {
            ctx.put(var.getVar(), GetSingleFieldValue(fldProperties, sourceRow, extRow, var));
        }
        return ctx;
    }

    @Override
    protected void CompileFormula(String formula) {
        // The field must be set first, because extractVariables scans this.formula rather than a
        // parameter.
        this.formula = formula;

        // 获取所有变量的名称
        String[] varStrings = extractVariables();
        MainEntityType mainEntityType = taskContext.getSrcEntityType();
        for (String varString : varStrings) {
            // The split runs on the untrimmed text and each segment is trimmed afterwards, so "{
            // entry . amount }" resolves as "entry" and "amount".
            String[] keyItems = StringUtils.split(varString, ".");

            // 去空格
            for (int i = 0; i < keyItems.length; i++) {
                if (keyItems[i] != null) {
                    keyItems[i] = keyItems[i].trim();
                }
            }

            IVariableMode var = buildVarMode(mainEntityType, varString.trim(), keyItems);
            vars.add(var);
            // A formula variable's own inputs are appended to vars as well, so GetValue and
            // getVarValues fetch them alongside it.
            if(var instanceof FormulaVariableMode){
                FormulaVariableMode<?> fv = (FormulaVariableMode<?>)var;
                vars.addAll(fv.getMode().getVars());
            }
        }
    }

    /**
     * 首先找所有批量（聚合）函数，用已取得的值替换它
     *
     * @param formula   动态文本内容
     * @param varValues 变量值
     * @return
     */
    private String toFormula(String formula, Map<String, Object> varValues) {
        // Uses the thread-cached placeholder list. Each placeholder that parses to a batch
        // function without inner functions is replaced at every occurrence of its exact "{text}",
        // using the stored value or empty text if none is stored. Example: if {f(a)} names a batch
        // function whose stored value is 100, "Total {f(a)}" becomes "Total 100".
        String[] varStrings = extractVariableFromCache(formula);
        for (String varStr : varStrings) {
            if (!StringUtils.isBlank(varStr)) {
                Expr expr = parseFormula(varStr);
                if (expr instanceof FunCall) {
                    FunCall fc = (FunCall) expr;
                    if (Function.isBatchFunction(fc.getName())) {
                        Function fun = toFunction(fc, varValues, true);
                        if (fun != null && !fun.isHasInnerFunction()) {// 如果有内嵌函数，则不能在前面读取到值
                            Object val = taskContext.getBatchFunValues().get(fun);
                            formula = formula.replace("{" + varStr + "}", (val == null ? "" : val.toString()));
                        }
                    }

                }
            }
        }

        return formula;
    }

    /**
     * 从线程缓存中获取公式中的变量字符串
     *
     * @param formula
     * @return
     */
    private String[] extractVariableFromCache(String formula) {
        // Keyed by the template text, so each distinct template is scanned once per thread. The
        // supplier scans this.formula, which matches the key because both callers pass that same
        // field.
        return (String[]) ThreadCache.get("FormulaVarStrings:" + formula, () -> {
            return extractVariables();
        });
    }

    /**
     * 收集当前行需要批量取值的函数
     *
     * @param fldProperties 字段列表
     * @param sourceRow     来源表
     */
    @Override
    public void matchBatchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // getFunctions hands expContext to getVarValues, so the active row and field map are set
        // on it first.
        expContext.setActiveRow(sourceRow);
        expContext.setFldProperties(fldProperties);
        taskContext.addBatchFunVars(getFunctions(fldProperties, sourceRow));
    }

    private Set<Function> getFunctions(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        String[] varStrings = extractVariableFromCache(formula);
        Map<String, Object> varValues = getVarValues(expContext);
        // Collected in a HashSet, so functions that are equal under Function's equals are
        // registered only once.
        Set<Function> funSet = new HashSet<Function>(varValues.size());

        for (String varStr : varStrings) {
            if (!StringUtils.isBlank(varStr)) {
                Expr expr = parseFormula(varStr);
                if (expr instanceof FunCall) {
                    funSet.addAll(getFunctions(expr, varValues));
                }
            }
        }
        return funSet;
    }

    // 解析字符串，取出每一个以{}包围的变量名
    private String[] extractVariables() {
        // Collects the raw text between each '{' and the next '}', untrimmed: "A{x}B{ y.z }" gives
        // "x" and " y.z ". A '{' immediately followed by another '{' opens no placeholder at that
        // position, and an unclosed '{' ends the scan.
        List<String> variables = new ArrayList<String>();

        int len = formula.length();

        Token token = Token.Text;
        for (int pos = 0; pos < len; pos++) {
            char c = formula.charAt(pos);

            switch (c) {
                case '{':
                    if ((pos + 1 < len) && (formula.charAt(pos + 1) == '{'))
                        token = Token.Escape;
                    else
                        token = Token.Variable;
                    break;
                default:
                    break;
            }

            if (token == Token.Variable) {
                // The first '}' after the brace closes the placeholder, so "{a{b}}" yields "a{b".
                int endIndex = formula.indexOf('}', pos + 1);
                if (endIndex == -1)
                    break;

                String variableName = formula.substring(pos + 1, endIndex);

                variables.add(variableName);

                pos = endIndex;
                token = Token.Text;
            }
        }

        return variables.toArray(new String[variables.size()]);
    }

    // 根据变量替换值
    private String parse(Map<String, Object> ctx) {
        // Batch-function placeholders are already replaced in this copy; the scan below handles
        // whatever placeholders remain.
        String formula = toFormula(this.formula, ctx);
        int len = formula.length();
        StringBuilder sb = new StringBuilder(len + len / 2);
        Token token = Token.Text;

        // Example: with billno mapped to "A01", the template "No.{billno} {{x}" renders as "No.A01
        // {x}".
        for (int pos = 0; pos < len; pos++) {
            char c = formula.charAt(pos);
            switch (c) {
                case '{':
                    if ((pos + 1 < len) && (formula.charAt(pos + 1) == '{'))
                        token = Token.Escape;
                    else
                        token = Token.Variable;
                    break;
                default:
                    break;
            }

            if (token == Token.Text) {
                sb.append(formula.charAt(pos));
            } else if (token == Token.Escape) {
                sb.append('{');
                token = Token.Text;
                // Skips the second brace of the pair so that only one '{' is emitted.
                ++pos;
            } else if (token == Token.Variable) {
                int endIndex = formula.indexOf('}', pos + 1);

                if (endIndex == -1) {
                    // An unclosed placeholder is copied as it stands and ends the output.
                    sb.append(formula.substring(pos));
                    break;
                }

                String variableName = formula.substring(pos + 1, endIndex);

                // The lookup uses the trimmed name, so "{ billno }" matches the key "billno".
                if (ctx.containsKey(variableName.trim())) {
                    Object variableValue = ctx.get(variableName.trim());
                    String sValue;
                    sValue = FormatValue(variableValue);
                    sb.append(sValue);
                } else {
                    // Unknown names are kept as written, while blank ones such as "{}" or "{ }"
                    // are dropped.
                    if (StringUtils.isNotBlank(variableName))
                        sb.append('{').append(variableName).append('}');
                }

                pos = endIndex;
                token = Token.Text;
            }
        }

        return sb.toString();
    }

    /**
     * null renders as empty text; every other value, BigDecimal included, renders through its
     * toString.
     */
    private  String FormatValue(Object variableValue) {
        if (variableValue == null)
            return "";
        String sValue;
        if (variableValue instanceof BigDecimal) {
            BigDecimal dValue = new BigDecimal(variableValue.toString());
            sValue = dValue.toString();
        } else
            sValue = variableValue.toString();
        return sValue;
    }

}
