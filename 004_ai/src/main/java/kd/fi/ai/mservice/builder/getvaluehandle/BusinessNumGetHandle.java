/*
 * Text handle for the business number that adds no behaviour of its own. Variables, compilation
 * and evaluation all delegate to DynamicTextGetHandle, using the dynamic text and default value
 * given at construction.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class BusinessNumGetHandle  extends DynamicTextGetHandle {

    public BusinessNumGetHandle(ISingleTaskContext taskContext, String dynamicText, String defValue) {
        super(taskContext, dynamicText, defValue);
    }

    @Override
    public List<IVariableMode> getVars() {
        return super.getVars();
    }

    @Override
    public void Compile() {
        super.Compile();
    }

    @Override
    public String GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return super.GetVchFldValue(fldProperties, sourceRow, extRow);
    }
}
