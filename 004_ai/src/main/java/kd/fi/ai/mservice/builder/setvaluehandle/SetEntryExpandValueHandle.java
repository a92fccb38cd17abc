/*
 * Copies every configured expand field of the entry template onto one voucher entry row. It walks
 * the compiler's expand map, reads each value with its get-handle and stores it under the map key.
 * Timestamp values are stored as epoch milliseconds; all other values are stored as they are.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;

/**
 * Concrete, so it can be used directly; BizAssistSetHandle extends it but overrides this method
 * completely.
 */
public class SetEntryExpandValueHandle extends SetEntryValueHandle {

    public SetEntryExpandValueHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetEntryFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler, TplEntryCompiler tplEntryCompiler, BizVoucher voucherHeader, BizVoucherEntry voucherEntryRow, Map<String, DynamicProperty> fldProperties,
        DynamicObject sourceRow, DynamicObject extRow) {

        // 扩展字段
        Map<String, AbstractGetValueHandle<?>> expandMap = tplEntryCompiler.getExpandMap();
        StringBuilder fieldBuilder = new StringBuilder();
        // Fields are set in the map's iteration order. An empty map leaves the row unchanged.
        for (Map.Entry<String, AbstractGetValueHandle<?>> expandHandleEntry : expandMap.entrySet()) {
            // Only the source row is passed; the extension row argument is null, so expand values
            // are never read from extRow.
            Object fieldValue = expandHandleEntry.getValue().GetVchFldValue(fldProperties, sourceRow, null);
            String fieldName = expandHandleEntry.getKey();
            // 时间类型要转成毫秒
            if (fieldValue instanceof Timestamp) {
                Timestamp tsValue = (Timestamp)fieldValue;
                // A Timestamp becomes its getTime() value; for example, one and a half seconds
                // after the epoch is stored as the Long 1500.
                fieldValue = tsValue.getTime();
                voucherEntryRow.setExpandFieldValue(fieldName, fieldValue);
            } else {
                // Non-timestamp values, null included, are passed to the row as they are.
                voucherEntryRow.setExpandFieldValue(fieldName, fieldValue);
            }
            fieldBuilder.append(fieldName).append("-").append(fieldValue).append(";");
        }
    }

}
