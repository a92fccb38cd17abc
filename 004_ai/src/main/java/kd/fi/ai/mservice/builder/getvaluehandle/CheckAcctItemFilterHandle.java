/*
 * Condition handler for account item filtering that adds nothing to ConditionGetHandle, since each
 * override only delegates to the parent.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class CheckAcctItemFilterHandle extends ConditionGetHandle {
    /**
     * Passes true as the default value; the condition also serves as the original expression for
     * function matching.
     */
    public CheckAcctItemFilterHandle(ISingleTaskContext taskContext,String condition){
        super(taskContext,condition,true);
    }
    @Override
    public void Compile() {
        super.Compile();
    }

    @Override
    public List<IVariableMode> getVars() {
        return super.getVars();
    }

    @Override
    public Boolean GetVchFldValue(Map<String, DynamicProperty> fldPropert, DynamicObject sourceRow, DynamicObject extRow) {
        return super.GetVchFldValue(fldPropert, sourceRow, extRow);
    }
}
