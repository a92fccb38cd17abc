/*
 * Handle for a fixed account: the formula text itself is the value, returned through a ConstMode
 * without being evaluated, and an empty string is passed to the parent as the default. Compile
 * marks the handle as autoCal and writes a localized description that contains the formula, while
 * getVars and evaluation come from the parent.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class AccountGetHandle extends FormulaGetHandle<String> {
    private boolean autoCal;

    /**
     * 取固定科目
     */
    public AccountGetHandle(ISingleTaskContext taskContext, String formula) {
        super(taskContext, formula, "");
    }

    public boolean isAutoCal() {
        return this.autoCal;
    }

    /**
     * autoCal stays false until Compile runs, and this class's constructor does not call Compile
     * itself.
     */
    public void Compile() {
        this.valueMode = new ConstMode<>(this.formula);
        autoCal = true;
        this.description = String.format(ResManager.loadKDString("取计算公式的值：%s", "AccountGetHandle_0", "fi-ai-mservice", new Object[0]), this.formula);
    }

    public List<IVariableMode> getVars() {
        return super.getVars();
    }

    @Override
    public String GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject factorData) {

        return super.GetVchFldValue(fldProperties, sourceRow, factorData);
    }
}
