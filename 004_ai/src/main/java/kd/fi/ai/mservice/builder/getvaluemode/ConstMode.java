/*
 * Supplies a fixed value that ignores the field map and both rows, so it needs no variables.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

// 常量模式
public class ConstMode<T> implements IGetValueMode<T> {
    /**
     * Can be replaced through setConstValue; later GetValue calls return the new value.
     */
    private T constValue;

    public ConstMode(T constValue) {
        this.constValue = constValue;
    }

    public T getConstValue() {
        return constValue;
    }

    public void setConstValue(T constValue) {
        this.constValue = constValue;
    }

    /**
     * A new list is returned on each call, so a caller that adds to it changes nothing here.
     */
    @Override
    public List<IVariableMode> getVars() {
        // 常量没有变量，返回空的变量表
        return new ArrayList<>();
    }

    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // 不需要处理
        return constValue;
    }

}
