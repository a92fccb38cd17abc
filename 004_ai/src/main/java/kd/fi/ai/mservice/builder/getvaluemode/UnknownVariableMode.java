/*
 * Describes a variable whose source is not yet defined. It keeps the dotted property name with its
 * split segments and reports the first segment as the field key. GetValue always returns null, so
 * this mode supplies no data.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 待定义 来源不明 的变量
 */
public class UnknownVariableMode implements IVariableMode {
    protected String var;
    protected String[] keyItems;

    public UnknownVariableMode(String propName) {
        var = propName;
        keyItems = StringUtils.split(propName, ".");
    }

    /**
     * Takes the segments as given, without checking that they match propName.
     */
    public UnknownVariableMode(String propName, String[] keyItems) {
        var = propName;
        this.keyItems = keyItems;
    }

    @Override
    public String getVar() {
        return var;
    }

    @Override
    public void setVar(String var) {
        this.var = var;
        keyItems = StringUtils.split(var, ".");
    }

    @Override
    public String[] getKeyItems() {
        return keyItems;
    }

    @Override
    public void setKeyItems(String[] keyItems) {
        // Unlike setVar, replacing the segments leaves var unchanged, so the two can diverge.
        this.keyItems = keyItems;
    }

    @Override
    public String getFldKey() {
        // An empty keyItems array makes this throw ArrayIndexOutOfBoundsException.
        return keyItems[0];
    }

    @Override
    public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return null;
    }
}
