/*
 * Chooses the concrete account handle from the template's source type and forwards evaluation to
 * it. Compiling in the constructor picks AccountExpGetHandler when the source type is exactly
 * "exp" and AccountGetFromMapHandle for any other value. It then keeps the chosen handler's
 * variable list for getVars.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class AcctGetHandle extends AbstractGetValueHandle<Object> {
    private VchTplAccts vchTempAccts;

    private List<IVariableMode> vars;

    private AbstractGetValueHandle<Object> handler;


    public AcctGetHandle(ISingleTaskContext taskContext, VchTplAccts vchTempAccts) {
        super(taskContext);
        this.vchTempAccts = vchTempAccts;
        preCompile();
    }

    public VchTplAccts getVchTempAccts() {
        return vchTempAccts;
    }

    public AbstractGetValueHandle<Object> getHandler() {
        return handler;
    }

    @Override
    public void Compile() {

        // The literal comes first, so a null source type takes the mapping branch without
        // throwing.
        if ("exp".equals(vchTempAccts.getSourcetype())) {
            handler = new AccountExpGetHandler(taskContext, vchTempAccts);
        } else {
            handler = new AccountGetFromMapHandle(taskContext, vchTempAccts);
        }
        // getVars returns the list obtained here at compile time, not one fetched again from the
        // handler on each call.
        vars = handler.getVars();
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject factorData) {
        return handler.GetVchFldValue(fldProperties, sourceRow, factorData);
    }

    private void preCompile() {
        Compile();
    }
}
