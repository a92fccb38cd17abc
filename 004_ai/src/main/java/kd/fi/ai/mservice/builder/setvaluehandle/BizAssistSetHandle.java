/*
 * Reads the business assist entry for one voucher entry row and stores it on that row. It replaces
 * the inherited expand-field logic, because the override does not call the parent method.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.BizAssitEntry;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.BizAssistGetHandle;

public class BizAssistSetHandle extends SetEntryExpandValueHandle {

    public BizAssistSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetEntryFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler, TplEntryCompiler tplEntryCompiler, BizVoucher voucherHeader, BizVoucherEntry voucherEntryRow, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        BizAssistGetHandle acctGetHandle = tplEntryCompiler.getBizAssistGetHandle();
        // This setter changes the shared handle taken from the entry compiler, so it has to run
        // before the read below. That way the read uses the name of this entry's selected source
        // entity.
        acctGetHandle.setAmountEntity(tplEntryCompiler.getSelectedSourceEntity().getName());
        // The returned assist entry is stored as it comes back, with no null check.
        BizAssitEntry bizAssitEntry = acctGetHandle.GetVchFldValue(fldProperties, sourceRow, extRow);
        voucherEntryRow.setBizAssitEntry(bizAssitEntry);
    }

}
