/*
 * Reads a plug-in field's value out of the extension row through the DynamicProperty that the
 * field map holds for the var inherited from UnknownVariableMode.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.plugin.events.PlugCustField;

/**
 * 自定义字段模式，处理生成过程中插件定义的字段，取值来自扩展行
 */
public class CustFieldMode extends UnknownVariableMode {

    /**
     * Kept only for getCustField; GetValue does not read it.
     */
    private PlugCustField custField;


    public CustFieldMode(String propName) {
        super(propName);
    }

    public CustFieldMode(String propName, String[] keyItems) {
        super(propName, keyItems);
    }


    public CustFieldMode(String propName, String[] keyItems, PlugCustField custField) {
        super(propName, keyItems);
        this.custField = custField;
    }

    public PlugCustField getCustField() {
        return custField;
    }

    public void setCustField(PlugCustField custField) {
        this.custField = custField;
    }

    @Override
    public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
                           DynamicObject extRow) {
        // fldProperties must hold an entry for var: a missing entry leaves prop null, and the next
        // line then throws NullPointerException.
        DynamicProperty prop = fldProperties.get(var);
        return prop.getValueFast(extRow);
    }
}
