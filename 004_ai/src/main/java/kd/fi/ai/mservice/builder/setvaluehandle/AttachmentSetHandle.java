/*
 * Copies the attachment count and attachment type onto the voucher header, taking the count from
 * the template's header handle and the type from the task context.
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

public class AttachmentSetHandle extends SetHeaderValueHandle {

    public AttachmentSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler, BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // Header handles read only the source row, so the extension row argument is null.
        Integer attachments = tplCompiler.getVchAttachmentGetHandle().GetVchFldValue(fldProperties, sourceRow, null);
        // A null count is stored as 0, so the header always gets a number.
        voucherHeader.setAttachment(attachments == null ? 0 : attachments);
        voucherHeader.setAttachmentType(taskContext.getAttachmentType());
    }
}
