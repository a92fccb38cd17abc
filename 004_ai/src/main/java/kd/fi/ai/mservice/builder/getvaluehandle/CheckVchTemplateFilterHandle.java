/*
 * Condition handler for voucher template filtering that adds nothing to ConditionGetHandle, since
 * each override only delegates to the parent.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class CheckVchTemplateFilterHandle extends ConditionGetHandle {
    /**
     * Passes a separate original expression for function matching, and true as the default value.
     */
    public CheckVchTemplateFilterHandle(ISingleTaskContext taskContext, String condition, String oriExp){
        super(taskContext,condition,oriExp,true);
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
