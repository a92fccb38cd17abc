/*
 * Sets the voucher header's creator and modifier to the same user id, taken from the template's
 * creator handle.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

public class CreatorSetHandle extends SetHeaderValueHandle {

    public CreatorSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetHeadFieldValue(ISingleBillContext billContext,
                                  SingleBillResult billResult,
                                  TplGroupCompiler tplGroupCompiler,
                                  BizVoucher voucherHeader,
                                  Map<String, DynamicProperty> fldProperties,
                                  DynamicObject sourceRow) {
        // Only the source row is passed in; the extension row is null at header level.
        Long creatorId = tplCompiler.getVchCreatorGetHandle().GetVchFldValue(fldProperties, sourceRow, null);
        // Zero means no creator was resolved, and then the header's existing creator and modifier
        // stay as they are.
        if(creatorId!=0){
            voucherHeader.setCreatorId(creatorId);
            // The modifier is given the creator id, so a freshly built voucher shows one user in
            // both fields.
            voucherHeader.setModifierId(creatorId);
        }
    }

}
