/*
 * Evaluates a formula as a true/false condition. If the inherited formula evaluation returns
 * anything other than a Boolean, the condition is reported as unparsable against the source row's
 * id and treated as false.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;

/**
 * 条件表达式模式
 */
public class ConditionMode extends FormulaMode<Boolean> {

    public ConditionMode(ISingleTaskContext taskContext, String condition) {
        super(taskContext, condition);
    }

    @Override
    public Boolean GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = super.GetValue(fldProperties, sourceRow, extRow);
        if (value instanceof Boolean)
            return (Boolean) value;

        // Reported under VoucherCheckItem.Other with the formula text in the message; sourceRow
        // must be non-null so its id can be read.
        addErrorReport(
                VoucherCheckItem.Other, String.format(
                        ResManager.loadKDString("条件表达式：%s无法解析！", "ConditionMode_0", "fi-ai-mservice", new Object[0]), formula),
                sourceRow.get("id"));
        return false;
    }
}
