/*
 * Wraps a formula found as a variable inside another formula, such as a function call, so that the
 * outer formula can treat it as one variable. It holds its own FormulaMode built from the same
 * task context and delegates evaluation for each row to it.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 表达式字段取值方式
 */
public class FormulaVariableMode<T> implements IVariableMode {
    protected String var;

    private FormulaMode<T> mode;

    public FormulaMode<T> getMode() {
        return mode;
    }

    public void setMode(FormulaMode<T> mode) {
        this.mode = mode;
    }

    /**
     * 构造函数，类实例化时，编译表达式，并寻找公式中的变量
     *
     * @param taskContext 生成凭证任务上下文
     * @param formula     字段取值公式
     */
    public FormulaVariableMode(ISingleTaskContext taskContext, String formula) {
        mode = new FormulaMode<T>(taskContext, formula);
        mode.CompileFormula(formula);
        // getVar returns the whole formula text, so the outer formula identifies this variable by
        // the text it was extracted as.
        var = formula;
    }

    /**
     * 根据当前行取值对象的字段值执行取值操作
     *
     * @param fldProperties 字段索引对象属性
     * @param sourceRow     来源单据行对象
     * @param extRow        临时扩展行对象
     * @return 按本字段类型返回的字段值
     */
    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Evaluates the inner formula against the same row; its errors are reported, or thrown, by
        // the inner FormulaMode.
        return mode.GetValue(fldProperties, sourceRow, extRow);
    }

    @Override
    public String getVar() {
        return var;
    }

    @Override
    public void setVar(String var) {
        this.var = var;
    }

    @Override
    public String[] getKeyItems() {
        // A nested formula has no key items and no field key, so both getters return null.
        return null;
    }

    @Override
    public void setKeyItems(String[] keyItems) {
    }

    @Override
    public String getFldKey() {
        return null;
    }
}
