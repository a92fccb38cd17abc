/*
 * Base class for handlers that fill voucher header fields: it keeps the task context, the build
 * context read from it, the task result and the template compiler for subclasses, which supply
 * SetHeadFieldValue. It also gives subclasses two helpers. One writes an info log line tagged with
 * task id, book id, source entity number and template name. The other forwards an error report to
 * the build context's reporter.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

public abstract class AbstractSetValueHandle implements ISetValueHandle {
    protected IBuildVchContext context;
    protected ISingleTaskContext taskContext;
    protected SingleTaskResult taskResult;
    protected TplCompiler tplCompiler;

    @Override
    public abstract void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler, BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

    /**
     * Reads the build context from taskContext once at construction, so taskContext must be
     * non-null and already hold its build context.
     */
    public AbstractSetValueHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        this.context = taskContext.getBuildVchContext();
        this.taskContext = taskContext;
        this.taskResult = taskResult;
        this.tplCompiler = tplCompiler;
    }

    protected void WriteInfoLog(String sourceBillId, String message) {
        context.getLogger().info(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(), taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(), sourceBillId, message);
    }

    /**
     * The bill number comes from the bill result's new biz voucher when one exists and is
     * otherwise an empty string; the template id is null when the task has no template, and the
     * build voucher type value is turned into text by string concatenation.
     */
    protected void writeReportDetail(ISingleBillContext billContext, SingleBillResult billResult, VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message) {
        this.context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), billContext.getSrcBillId(), billResult.getNewBizVoucher() != null ? billResult.getNewBizVoucher().getSourceBillNo() : "", taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), checkItem, errLevel, message, taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue()+"");
    }
}
