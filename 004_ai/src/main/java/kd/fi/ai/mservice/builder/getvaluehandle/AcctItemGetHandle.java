/*
 * Reads a source field by property name and returns a default value when it has none. Every method
 * passes straight to SourceFieldGetHandle, so its behaviour is the parent's.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class AcctItemGetHandle<T> extends SourceFieldGetHandle<T> {
    public AcctItemGetHandle(ISingleTaskContext taskContext, String propName, T defValue) {
        super(taskContext, propName, defValue);
    }


    public void Compile() {
        super.Compile();
    }

    public List<IVariableMode> getVars() {
        return super.getVars();
    }

    /**
     * The result type T is whatever the parent produces for the property, and nothing is converted
     * here.
     */
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject factorData) {


        return super.GetVchFldValue(fldProperties, sourceRow, factorData);
    }

}
