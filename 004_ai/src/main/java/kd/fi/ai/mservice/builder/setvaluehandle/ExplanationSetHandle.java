/*
 * Sets the description of one voucher entry row from the template's explanation handle. The handle
 * evaluates the value against the source row and the extension row, and the result is written to
 * the row unchanged.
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
 * Entry-level handle; the header hook it inherits from SetEntryValueHandle does nothing, so it
 * only writes during the per-entry call.
 */
public class ExplanationSetHandle extends SetEntryValueHandle {

    public ExplanationSetHandle(ISingleTaskContext taskContext,
                                SingleTaskResult taskResult,
                                TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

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

        // 摘要
        String explanation = tplEntryCompiler.getExpanationGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
        // The string is stored with no trimming, length check or null check, so whatever the
        // handle returns becomes the row's description.
        voucherEntryRow.setDescription(explanation);
    }


}
