/*
 * Voucher date handle that passes the property name and default date to the source-field handle
 * and forwards compiling, variable lookup and per-row evaluation to it unchanged.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 凭证日期取值类
 */
public class VchDateGetHandle extends SourceFieldGetHandle<Date> {
    /**
     * propName and defValue go to the parent as they are; this class adds no checks of its own.
     */
    public VchDateGetHandle(ISingleTaskContext taskContext, String propName, Date defValue) {
        super(taskContext, propName, defValue);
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
    public Date GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return super.GetVchFldValue(fldProperties, sourceRow, extRow);
    }
}
