/*
 * Evaluates a boolean enabling condition for voucher generation on the parent formula machinery,
 * keeping a second, original expression used only for function matching. Compile labels constant
 * conditions as unconditional, GetVchFldValue turns any non-Boolean result into false, and
 * matchFunction runs batch function matching of the original expression for each row.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 生成凭证启用条件判断处理器
 */
public class ConditionGetHandle extends FormulaGetHandle<Boolean> {

    protected String oriExp;

    /**
     * Built lazily from oriExp on the first matchFunction call and reused afterwards.
     */
    protected FormulaMode<Boolean> oriMode;

    public ConditionGetHandle(ISingleTaskContext taskContext,String condition,String oriExp, Boolean defValue){
        super(taskContext,condition,defValue);
        this.oriExp = oriExp;
    }

    public ConditionGetHandle(ISingleTaskContext taskContext,String condition, Boolean defValue){
        super(taskContext,condition,defValue);
        // Without a separate original expression, the condition itself is matched.
        this.oriExp = condition;
    }

    @Override
    public void Compile() {
        super.Compile();
        // A constant mode means no real condition was given, so the description says so.
        if(this.valueMode instanceof ConstMode){
            this.description = ResManager.loadKDString("(无条件)","ConditionGetHandle_0","fi-ai-mservice",new Object[0]);
        }
    }

    @Override
    public List<IVariableMode> getVars() {
        return super.getVars();
    }

    @Override
    public Boolean GetVchFldValue(Map<String, DynamicProperty> fldPropert, DynamicObject sourceRow, DynamicObject extRow) {
        Object result = super.GetVchFldValue(fldPropert, sourceRow, extRow);
        // Null or a non-Boolean result counts as false, so callers never receive null.
        if (result != null && result instanceof Boolean) {
            return (Boolean)result;
        } else {
            return false;
        }
    }

    @Override
    public void matchFunction(Map<String, DynamicProperty> fldPropert, DynamicObject sourceRow) {
        // A blank original expression skips matching entirely.
        if (StringUtils.isNotBlank(this.oriExp)) {
            if (this.oriMode == null) {
                this.oriMode = new FormulaMode<>(this.taskContext,this.oriExp);
            }
            this.oriMode.matchBatchFunction(fldPropert, sourceRow);
        }
    }
}
