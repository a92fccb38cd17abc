/*
 * Entry handle for quantity whose entry hook does nothing, so running it leaves the voucher entry
 * row unchanged.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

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

/**
 * Subclasses SetEntryValueHandle, so both the header call and the entry call are empty for this
 * handle.
 */
public class QtySetHandle extends SetEntryValueHandle {

    public QtySetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    /**
     * Quantity, price and unit are set by AmountSetHandle according to the account's quantity
     * flag. Changing quantity handling here would have no effect unless that code is also changed.
     */
    @Override
    public void SetEntryFieldValue(ISingleBillContext billContext,
                                   SingleBillResult billResult,
                                   TplGroupCompiler tplGroupCompiler,
                                   TplEntryCompiler tplEntryCompiler,
                                   BizVoucher voucherHeader,
                                   BizVoucherEntry voucherEntryRow,
                                   Map<String, DynamicProperty> fldProperties,
                                   DynamicObject sourceRow,
                                   DynamicObject extRow) {
        // 无动作
    }

}
