/*
 * Evaluates a spreadsheet-style formula that mixes source bill fields, custom fields and
 * functions, one source row at a time. Construction rewrites common field names, parses the text,
 * collects custom function names and builds a variable mode for each extracted variable. GetValue
 * binds the row into a shared expression context and reads the variable values. It then either
 * returns a result already held in the task context's batch function values or runs the formula
 * engine, first rewriting batch calls into constants where it can. matchBatchFunction collects
 * batch function keys for a row, and the parsed tree is shared across rows, so any parameters
 * swapped during evaluation are restored afterwards.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Literal;
import kd.bos.formula.excel.Paren;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.plugin.events.PlugCustField;
import kd.fi.ai.function.Function;
import kd.fi.ai.util.FieldReplaceUtil;

/**
 * 混合公式取值模式，用于源单字段和自定义字段混合运算公式
 */
public class FormulaMode<T> implements IGetValueMode<T> {
    private static final String GET_SUB_ENTRY_VERTICAL_ASS_DATA = "GetSubEntryVerticalAssData";
    /**
     * Exact text that the fourth parameter of a GetAccEventVoucher call must render as for that
     * call to count as a batch function, whether or not the thread flag checked in isBatchFunc is
     * set.
     */
    private static final String ENTRIES_ACCOUNT = "'\"entries.account\"'";
    private static final String GET_ACC_EVENT_VOUCHER = "GetAccEventVoucher";
    /**
     * 公式原始文本
     */
    protected String formula;

    /**
     * 公式中用到的字段取值模式
     */
    protected List<IVariableMode> vars = new ArrayList<>();

    /**
     * 函数库
     */
    protected FunctionManage funcLib;

    /**
     * 表达式取值上下文
     */
    protected CRExpressionContext expContext;

    /**
     * 自定义函数名称集合
     */
    protected Set<String> funcs = new HashSet<>();

    /**
     * 规则的整体表达式
     */
    protected Expr expr;


    /**
     * 任务上下文
     */
    protected ISingleTaskContext taskContext;

    /**
     * 构造函数，类实例化时，编译表达式，并寻找公式中的变量
     *
     * @param taskContext 生成凭证任务上下文
     * @param formula     字段取值公式
     */
    public FormulaMode(ISingleTaskContext taskContext, String formula) {
        // 替换单据公共字段
        if (taskContext.getTemplateEntityName() != null) {
            // Each key of the common-to-source map that occurs in the text is rewritten with
            // FieldReplaceUtil before compiling, so the parsed expression refers to source fields.
            Map<String, String> commonAndSourceFieldcol = taskContext.getCommonAndSourceFieldcol();
            for (Map.Entry<String, String> entry : commonAndSourceFieldcol.entrySet()) {
                String oldvalue = entry.getKey();
                String newValue = entry.getValue();
                if (formula.contains(oldvalue)) {
                    formula = FieldReplaceUtil.getReplacedFarmula(formula, oldvalue, newValue);
                }
            }
        }
        // taskContext and funcLib are assigned before compiling because CompileFormula reads the
        // template name, the source entity type and the reporter from the task context.
        this.taskContext = taskContext;
        this.funcLib = taskContext.getFuncLib();
        preSetFormula(formula);
        // The context starts with no row or field properties; GetValue and matchBatchFunction bind
        // them for each row before reading variables, so one context is reused and overwritten row
        // after row.
        expContext = new CRExpressionContext(null, null, null);
    }

    public void setFormula(String formula) {
        CompileFormula(formula);
    }

    public String getFormula() {
        return formula;
    }


    /**
     * Binds the row, reads its variable values and hands the task the key of each batch call in
     * the expression whose arguments resolve without non-batch nested calls; GetValue later looks
     * results up by keys built the same way in getBatchFunValues.
     */
    public void matchBatchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        expContext.setActiveRow(sourceRow);
        expContext.setFldProperties(fldProperties);
        Map<String, Object> varValues = getVarValues(expContext);
        taskContext.addBatchFunVars(getFunctions(expr, varValues));
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    public Set<String> getFuncs() {
        return funcs;
    }


    /**
     * 根据当前行取值对象的字段值执行取值操作
     *
     * @param fldProperties 字段索引对象属性
     * @param sourceRow     来源单据行对象
     * @param extRow        临时扩展行对象
     * @return 按本字段类型返回的字段值
     */
    @SuppressWarnings("unchecked")
    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        expContext.setActiveRow(sourceRow);
        expContext.setFldProperties(fldProperties);
        T t = null;
        if (this.expr instanceof FunCall) {
            FunCall fc = (FunCall) expr;
            if (GET_SUB_ENTRY_VERTICAL_ASS_DATA.equals(fc.getName())) {
            }
        }

        // Every extracted variable gets an entry, null when it is not found, before any evaluation
        // path runs.
        Map<String, Object> ctx = getVarValues(expContext); //取变量
        // Holds the original parameter expressions by index while they are swapped for literals in
        // the shared tree; a non-empty map signals that the tree must be restored.
        Map<Integer, Expr> paramCache = new HashMap<>(2);
        try {
            boolean hasInnerFunction = false;
            if (expr instanceof FunCall) {
                FunCall fc = (FunCall) expr;
                // Fast path: a top-level batch call whose key, built with nested non-batch calls
                // kept as raw calls, already has a value in the task's batch results returns that
                // value without running the engine.
                if (isBatchFunc(fc)) {
                    Function function = toFunction(fc, ctx, true);
                    if (function != null) {
                        Object result = taskContext.getBatchFunValues().get(function);
                        if (result != null) {
                            return (T) result;
                        }
                        if (function.isHasInnerFunction()) {
                            hasInnerFunction = true;
                        }
                    }
                }
                // 存在内嵌函数
                if (hasInnerFunction) {
                    // Each direct parameter that is a batch call without nested calls and has a
                    // cached value is replaced by a quoted string literal; for example, a cached
                    // value 100 becomes the literal '100'.
                    Expr[] params = fc.getParams();
                    for (int i = 0; i < params.length; i++) {
                        Expr epr = params[i];
                        if (epr instanceof FunCall) {
                            FunCall innerCall = (FunCall) epr;
                            Object funcResult = null;
                            if (isBatchFunc(innerCall)) {
                                Function function = toFunction(innerCall, ctx, true);
                                if (function != null && !function.isHasInnerFunction()) {
                                    funcResult = taskContext.getBatchFunValues().get(function);
                                }
                            }
                            if (funcResult != null) {
                                paramCache.put(i, params[i]);
                                ((Object[]) params)[i] = Literal.createString("'" + funcResult.toString() + "'");
                            }
                        }
                    }
                    // 有可以直接使用的内嵌的函数，则判断是否可以直接使用当前结果
                    if (paramCache.size() > 0) {
                        // With the inner results inlined, the outer key now carries literal
                        // arguments, so a result that an earlier row stored under the same inner
                        // values can be reused.
                        Function function = toFunction(fc, ctx, true);
                        if (function != null) {
                            Object cachedResult = taskContext.getBatchFunValues().get(function);
                            if (cachedResult != null) {
                                // Returning here still restores the swapped literals in the
                                // shared expression, through the finally block below.
                                return (T) cachedResult;
                            }
                        }
                    }
                }
            }
            Expr execExpr = expr;
            if (!hasInnerFunction) {
                // Whether the expression contains any batch call is computed once per formula text
                // and kept in the task's recompile cache.
                boolean reCompile = taskContext.getReCompileCache().computeIfAbsent(this.formula, k -> needReCompile(expr));
                if (reCompile && ThreadCache.exists("batchFunctionAvailable")) {
                    // The expression is rendered back to text with cached batch results in place
                    // of the calls; an empty rendering, or the '''' marker produced for a missing
                    // batch value, yields null without evaluating.
                    String formula = toFormula(expr, ctx);
                    if (Objects.isNull(formula) || formula.equals("") || formula.equals("''''")) {
                        return null;
                    }
                    // Collapses each doubled single quote into one, so ''abc'' becomes 'abc', then
                    // turns the word NULL into an empty string literal before parsing through the
                    // per-thread cache.
                    formula = formula.replaceAll("''", "'");
                    formula = formula.replaceAll("NULL", "''");
                    execExpr = parseFormula(formula);
                }
            }
            // Custom function instances are created anew for each evaluation and bound to the
            // context that now holds the current row.
            BOSUDFunction[] funcInstances = createUDFunctions(expContext);
            T v = (T) FormulaEngine.execExcelFormula(execExpr, ctx, funcInstances);
            // Stores the result under the outer key with inlined literal arguments, so later rows
            // with the same inner results hit the check above, then puts the original parameters
            // back.
            if (paramCache.size() > 0) {
                FunCall fc = (FunCall) expr;
                Function function = toFunction(fc, ctx, true);
                if (function != null) {
                    taskContext.getBatchFunValues().put(function, v);
                }
                Expr[] params = fc.getParams();
                for (Map.Entry<Integer, Expr> entry : paramCache.entrySet()) {
                    params[entry.getKey()] = entry.getValue();
                }
            }
            return v;
        } catch (Throwable exp) {
            // Any failure is reported as a warning with the formula text and the message, and the
            // method then returns null; if the task has no reporter, addErrorReport throws from
            // inside this catch block instead.
            StringBuilder sb = new StringBuilder();
            sb.append(this.formula);
            sb.append("  \r\n");
            sb.append(ResManager.loadKDString("表达式取值出错：", "FormulaMode_0", "fi-ai-mservice", new Object[0]));
            sb.append(exp.getMessage());
            addErrorReport(VoucherCheckItem.Other, sb.toString(), 0L);
        } finally {
            // Restores swapped parameters on every exit, including early returns and exceptions,
            // because the parsed tree is shared by all rows evaluated with this instance.
            if (paramCache.size() > 0) {
                Expr[] params = ((FunCall) expr).getParams();
                for (Map.Entry<Integer, Expr> entry : paramCache.entrySet()) {
                    params[entry.getKey()] = entry.getValue();
                }
            }
        }
        return t;
    }

    private boolean isBatchFunc(FunCall fc) {
        // A call counts as batch either through the GetAccEventVoucher special case or, only while
        // the thread cache holds batchFunctionAvailable, through Function.isBatchFunction.
        return (fc.getName().equals(GET_ACC_EVENT_VOUCHER) && ENTRIES_ACCOUNT.equals(fc.getParams()[3].toString())) || (ThreadCache.exists("batchFunctionAvailable") && Function.isBatchFunction(fc.getName()));
    }

    /**
     * 表达式解析，会加缓存规避重复解析
     */
    public Expr parseFormula(String formula) {
        // Parsed trees are cached per thread under the formula text, so identical rewritten
        // formulas produced for many rows are parsed once.
        Object cached = ThreadCache.get("FormulaEngine.parseFormula:" + formula);
        if (cached != null) {
            return (Expr) cached;
        } else {
            try {
                Expr parsed = FormulaEngine.parseFormula(formula);
                ThreadCache.put("FormulaEngine.parseFormula:" + formula, parsed);
                return parsed;
            } catch (Throwable exp) {
                // 如果解析出错，也往缓存里放一个，避免重复解析
                ThreadCache.put("FormulaEngine.parseFormula:" + formula, FormulaEngine.parseFormula("''"));
                throw exp;
            }
        }
    }

    /**
     * 当表达式中存在自定义取值函数时，创建自定义函数实例
     *
     * @return 自定义函数集合
     */
    private BOSUDFunction[] createUDFunctions(CRExpressionContext expContext) {
        // 判断是否有自定义函数名称集合
        if (getFuncs().isEmpty()) {
            // Null tells the formula engine that there are no custom functions to supply.
            return null;
        }

        List<BOSUDFunction> instances = new ArrayList<>();
        for (String funcName : getFuncs()) {
            // Names not registered in the function library are skipped, so the array can be
            // shorter than funcs.
            if (funcLib.getFuncMap().containsKey(funcName)) {
                BOSUDFunction instance = funcLib.getFuncMap().get(funcName).getInstance(expContext);
                instances.add(instance);
            }
        }
        return instances.toArray(new BOSUDFunction[instances.size()]);
    }

    /**
     * 获取公式中的变量值
     *
     * @return 公式变量
     */
    protected Map<String, Object> getVarValues(CRExpressionContext expContext) {
        // 获取公式所有变量集合
        Map<String, Object> ctx = new HashMap<>();
        for (IVariableMode var : getVars()) {
            OutValue<Object> value = new OutValue<>();
            // Values come from the bound context; when it has none, three date variables fall
            // back: Dapfield_newdate to the current time, and Dapfield_firstdate and
            // Dapfield_lastdate to the book's current period begin and end dates when book info
            // exists.
            if (!expContext.tryGetValue(var.getVar(), value)) {
                if ("Dapfield_newdate".equals(var.getVar())) {
                    ctx.put("Dapfield_newdate", new Date());
                } else if ("Dapfield_firstdate".equals(var.getVar()) && taskContext.getBookInfo() != null) {
                    ctx.put("Dapfield_firstdate", taskContext.getBookInfo().getCurrentPeriodBeginDate());
                } else if ("Dapfield_lastdate".equals(var.getVar()) && taskContext.getBookInfo() != null) {
                    ctx.put("Dapfield_lastdate", taskContext.getBookInfo().getCurrentPeriodEndDate());
                } else {
                    // Any other unresolved variable is still put with a null value, so the engine
                    // sees every extracted variable.
                    ctx.put(var.getVar(), null);
                }
            } else {
                Object item = value.get();
                ctx.put(var.getVar(), item);
            }
        }
        return ctx;
    }

    /**
     * 对单个字段取值
     *
     * @param fldProperties 字段属性名称
     * @param activeRow     当前行
     * @param var           变量取值类
     * @return 提取到的字段值
     */
    protected Object GetSingleFieldValue(Map<String, DynamicProperty> fldProperties, DynamicObject activeRow, DynamicObject extRow, IVariableMode var) {
        return var.GetValue(fldProperties, activeRow, extRow);
    }

    /**
     * 为公式对象设置原始表达式
     *
     * @param formula 原始公式文本
     */
    protected void CompileFormula(String formula) {
        // this.formula keeps the text exactly as passed in; GetValue uses it in error messages and
        // as the recompile cache key.
        this.formula = formula;

        // 替换单据公共字段
        if (taskContext.getTemplateEntityName() != null) {
            Map<String, String> commonAndSourceFieldcol = taskContext.getCommonAndSourceFieldcol();
            for (Map.Entry<String, String> entry : commonAndSourceFieldcol.entrySet()) {
                String oldvalue = entry.getKey();
                String newValue = entry.getValue();
                if (formula.contains(oldvalue)) {
                    formula = FieldReplaceUtil.getReplacedFarmula(formula, oldvalue, newValue);
                }
            }
        }

        // 编译表达式，找到所有字段
        String[] varStrings = new String[0];
        try {
            // If extraction fails, varStrings stays empty and no variable modes are built; if only
            // parsing fails, the extracted names still get modes while expr keeps its earlier
            // value. Each call adds to vars and funcs rather than replacing them.
            varStrings = FormulaEngine.extractVariables(this.formula);
            this.expr = FormulaEngine.parseFormula(this.formula);
            UDFunctionVisitor visitor = new UDFunctionVisitor();
            expr.accept(visitor);
            /* funcs 为公式中用到的自定义函数名称集合 */
            funcs.addAll(visitor.getFuncNames());
        } catch (Throwable exp) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.formula);
            sb.append("  \r\n");
            sb.append(ResManager.loadKDString("表达式解析出错：", "FormulaMode_1", "fi-ai-mservice", new Object[0]));
            sb.append(exp.getMessage());
            addErrorReport(VoucherCheckItem.Other, sb.toString(), 0L);
        }


        MainEntityType mainEntityType = taskContext.getSrcEntityType();
        for (String varString : varStrings) {
            // Each variable is split on dots, so entry.amount gives the key items entry and
            // amount; the first item decides how the value is resolved.
            String[] keyItems = StringUtils.split(varString, ".");
            IVariableMode var = buildVarMode(mainEntityType, varString, keyItems);
            vars.add(var);
        }

    }

    protected IVariableMode buildVarMode(MainEntityType mainEntityType, String varString, String[] keyItems) {
        IVariableMode var = null;
        if ((taskContext.getTemplateEntityName() != null)) {
            Map<String, String> commonAndSourceFieldcol = taskContext.getCommonAndSourceFieldcol();

            // A whole variable name found among the common fields is replaced by its mapped source
            // name, and that mapped name also becomes the first key item.
            if (commonAndSourceFieldcol.containsKey(varString)) {
                keyItems[0] = commonAndSourceFieldcol.get(varString);
                varString = commonAndSourceFieldcol.get(varString);
            }
        }
        // 尝试查找单据属性实体
        IDataEntityProperty property = mainEntityType.findProperty(keyItems[0].trim());
        if (property == null && keyItems.length > 0) {
            if (mainEntityType.getProperties().containsKey(keyItems[0])) {
                property = mainEntityType.getProperties().get(keyItems[0]);
            }
        }
        if (property != null) {
            var = new SourceBillFieldMode(varString, keyItems, property);
        } else if (taskContext.getCustFields().containsKey(keyItems[0])) {
            var = new CustFieldMode(varString, keyItems, taskContext.getCustFields().get(keyItems[0]));
        } else {
            // 如果还是没找到，要么是自定义字段取值，要么是公式键入不正确
            // 此处判断公式中有无函数，有就按自定义字段
            int funStartIndex = varString.indexOf("(");
            if (funStartIndex >= 0) {
                var = new FormulaVariableMode<>(taskContext, varString);
            } else {
                var = new UnknownVariableMode(varString, keyItems);
            }
        }
        return var;
    }


    /**
     * 追加生成凭证过程报告信息
     *
     * @param checkItem 检查项
     * @param msg       过程消息文本
     */
    protected void addErrorReport(VoucherCheckItem checkItem, String msg, Object sourcebillid) {
        // Without a build context or a reporter there is nowhere to record the message, so it is
        // thrown as a RuntimeException.
        if ((taskContext.getBuildVchContext() == null) || (taskContext.getBuildVchContext().getReporter() == null)) {
            throw new RuntimeException(msg);
        } else {
            String voucherType = "";
            // The voucher type is sent as the text of the book's build voucher type value, or as
            // an empty string when either is missing; every report is logged at warning level.
            if ((taskContext.getBookInfo() != null) && (taskContext.getBookInfo().getBuildVoucherType() != null)) {
                voucherType = taskContext.getBookInfo().getBuildVoucherType().getValue() + "";
            }
            taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(),
                    taskContext.getSourceBill(), sourcebillid, null,
                    (taskContext.getTemplate() == null) ? null : taskContext.getTemplate().getId(), checkItem,
                    VoucherErrLevel.Warning, msg, taskContext.getBuildType(), voucherType);
        }
    }


    /**
     * 设置并编译公式
     */
    private void preSetFormula(String formula) {
        setFormula(formula);
    }


    /**
     * Renders an expression back to formula text with cached batch results substituted, so
     * GetValue can re-parse a version in which batch calls are constants.
     */
    private String toFormula(Expr expr, Map<String, Object> varValues) {
        if (expr instanceof FunCall) {
            FunCall fc = (FunCall) expr;
            // 如果当前函数为批量函数，并且当前函数不存在嵌入函数，则直接把当前函数转换为常量即可
            if (Function.isBatchFunction(fc.getName())) {
                Function fun = toFunction(fc, varValues, true);
                if (fun != null && !fun.isHasInnerFunction()) {
                    Object val = taskContext.getBatchFunValues().get(fun);
                    if (val instanceof String) {
                        val = "'" + val + "'";
                    }
                    return val == null ? "''''" : val.toString();
                }
            }
            Expr[] params = fc.getParams();
            // The parameters are copied first and restored after rendering, because the swap below
            // writes into the shared parameter array of the parsed tree.
            Expr[] paramsBak = new Expr[fc.getParams().length];
            System.arraycopy(params, 0, paramsBak, 0, params.length);
            for (int i = 0; i < params.length; i++) {
                Expr p = params[i];
                if (p instanceof FunCall) {
                    FunCall fp = (FunCall) p;
                    // Only direct parameters are substituted here; a batch parameter that has
                    // nested calls is replaced only when it already has a cached value.
                    if (Function.isBatchFunction(fp.getName())) {
                        Function fun = toFunction(fp, varValues, true);
                        if (fun != null) {
                            Object val = taskContext.getBatchFunValues().get(fun);
                            if (val instanceof String) {
                                val = "'" + val + "'";
                            }
                            if (!fun.isHasInnerFunction()) {
                                ((Object[]) params)[i] = Literal.createString(val == null ? "" : val.toString());
                            } else if (val != null) {
                                ((Object[]) params)[i] = Literal.createString(val == null ? "" : val.toString());
                            }
                        }
                    }
                }
            }
            String ret = fc.toString();
            System.arraycopy(paramsBak, 0, params, 0, params.length);
            return ret;
        } else {
            StringBuilder sb = new StringBuilder();
            // Binary expressions are rebuilt from their rendered sides with the operator between
            // single spaces, and parentheses are kept, so batch calls anywhere beneath them are
            // substituted as well.
            if (expr instanceof BinaryExpr) {
                BinaryExpr bexpr = (BinaryExpr) expr;
                String leftVal = toFormula(bexpr.getLeft(), varValues);
                String rightVal = toFormula(bexpr.getRight(), varValues);
                sb.append(leftVal).append(" ").append(bexpr.getOperator()).append(" ").append(rightVal);
                return sb.toString();
            } else if (expr instanceof Paren) {
                sb.append("(").append(toFormula(((Paren) expr).getExpr(), varValues)).append(")");
                return sb.toString();
            }
            return expr.toString();
        }
    }

    /**
     * True when a batch call, judged by Function.isBatchFunction alone and regardless of the
     * thread flag, appears anywhere in the tree reached through calls, binary expressions and
     * parentheses.
     */
    private boolean needReCompile(Expr expr) {
        if (expr instanceof FunCall) {
            FunCall fc = (FunCall) expr;
            if (Function.isBatchFunction(fc.getName())) {
                return true;
            }
            Expr[] params = fc.getParams();
            for (Expr p : params) {
                if (p instanceof FunCall && needReCompile(p)) {
                    return true;
                }
            }
        } else {
            if (expr instanceof BinaryExpr) {
                BinaryExpr bexpr = (BinaryExpr) expr;
                if (needReCompile(bexpr.getLeft())) {
                    return true;
                }
                if (needReCompile(bexpr.getRight())) {
                    return true;
                }
            } else {
                if (expr instanceof Paren && needReCompile(((Paren) expr).getExpr())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Walks the same tree shapes as needReCompile and collects a key for each batch call whose
     * arguments fully resolve; keys that toFunction returns as null are left out.
     */
    protected Set<Function> getFunctions(Expr expr, Map<String, Object> varValues) {
        Set<Function> funSet = new HashSet<>();
        if (expr instanceof FunCall) {
            FunCall fc = (FunCall) expr;
            if (Function.isBatchFunction(fc.getName())) {
                Function function = toFunction(fc, varValues);
                if (function != null) {
                    funSet.add(function);
                }
            }
            Expr[] params = fc.getParams();
            for (Expr p : params) {
                if (p instanceof FunCall) {
                    funSet.addAll(getFunctions(p, varValues));
                }
            }
        } else {
            if (expr instanceof BinaryExpr) {
                BinaryExpr bexpr = (BinaryExpr) expr;
                funSet.addAll(getFunctions(bexpr.getLeft(), varValues));
                funSet.addAll(getFunctions(bexpr.getRight(), varValues));
            } else {
                if (expr instanceof Paren) {
                    funSet.addAll(getFunctions(((Paren) expr).getExpr(), varValues));
                }
            }
        }
        return funSet;
    }

    /**
     * Strict key-building mode: on a nested call that cannot be turned into a key, it returns null
     * instead of keeping the raw call.
     */
    protected Function toFunction(FunCall funCall, Map<String, Object> varValues) {
        return toFunction(funCall, varValues, false);
    }

    /**
     * Builds the lookup key from the call name and the evaluated arguments: a field reference adds
     * its current value from varValues (null when absent), a literal adds its value, and
     * parameters of other kinds add no argument.
     */
    protected Function toFunction(FunCall funCall, Map<String, Object> varValues, boolean forGetValue) {
        Expr[] params = funCall.getParams();
        List<Object> vars = new ArrayList<>(params.length);
        Function fun = new Function(funCall.getName(), vars);
        for (int i = 0; i < params.length; ++i) {
            Expr epr = params[i];
            if (epr instanceof CompoundId) {
                String propName = ((CompoundId) epr).toString();
                if (propName != null) {
                    vars.add(varValues.get(propName));
                }
            } else if (epr instanceof Literal) {
                vars.add(((Literal) epr).getValueObject());
            } else if (epr instanceof FunCall) {
                FunCall fcall = (FunCall) epr;
                // A nested batch call adds its own key, built in strict mode; when that fails,
                // get-value mode keeps the raw call as the argument while strict mode abandons the
                // whole key.
                if (isBatchFuncTrans(fcall)) {
                    Function function = toFunction(fcall, varValues);
                    if (function != null) {
                        vars.add(function);
                    } else {
                        if (!forGetValue) {
                            return null;
                        }
                        vars.add(fcall);
                    }
                    fun.setInnerFunctionBatch(true);
                } else {
                    if (!forGetValue) {
                        return null;
                    }
                    vars.add((FunCall) epr);
                }
                // Any nested call, batch or not, marks the key as having an inner function, which
                // GetValue uses to try inlining inner results.
                fun.setHasInnerFunction(true);
            }
        }
        return fun;
    }

    private boolean isBatchFuncTrans(FunCall fc) {
        // Same test as isBatchFunc, but without requiring the batchFunctionAvailable thread flag.
        return (fc.getName().equals(GET_ACC_EVENT_VOUCHER) && ENTRIES_ACCOUNT.equals(fc.getParams()[3].toString())) || Function.isBatchFunction(fc.getName());
    }

}
