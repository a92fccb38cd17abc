/*
 * Base for the steps run for one voucher template against one source bill. Do binds the build
 * context, template context and template result into fields, then calls the DoAction hook that
 * subclasses override, unless the result already asks to skip further actions. The logging helpers
 * and error reporting read those fields, so they work only after Do has run.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTplContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleTplResult;

public class AbstractSingleTemplateAction {
    protected IBuildVchContext context;
    protected ISingleTplContext templateContext;
    protected SingleTplResult templateResult;

    /**
     * The fields are assigned before the skip check, so even a skipped action holds the current
     * contexts.
     */
    public void Do(ISingleTplContext templateContext, SingleTplResult templateResult) {
        this.context = templateContext.getBuildVchContext();
        this.templateContext = templateContext;
        this.templateResult = templateResult;
        if (!this.templateResult.isSkipNextAction()) {
            DoAction();
        }
    }

    protected void DoAction() {
    }

    protected void WriteInfoLog(String message) {
        this.context.getLogger().info(templateContext.getBook().getBookId(),
                templateContext.getSourceBill().getEntityNumber(),
                getTplName(), message);
    }


    protected void WriteWarnLog(String message) {
        this.context.getLogger().warn(templateContext.getBook().getBookId(),
                templateContext.getSourceBill().getEntityNumber(),
                getTplName(), message);
    }

    protected void WriteErrorLog(String message) {
        this.context.getLogger().error(templateContext.getBook().getBookId(),
                templateContext.getSourceBill().getEntityNumber(),
                getTplName(), message);
    }

    protected void WriteErrorLog(Throwable exp) {
        this.context.getLogger().error(templateContext.getBook().getBookId(),
                templateContext.getSourceBill().getEntityNumber(),
                getTplName(),
                exp);
    }

    /**
     * Returns an empty string when no template is attached, so log lines still carry a template
     * slot.
     */
    private String getTplName() {
        if (templateContext.getVchTemplate() == null) {
            return "";
        }
        return templateContext.getVchTemplate().getDescription().toString();
    }

    /**
     * Records a bill-level error for the template, with a null template id when there is none, and
     * tags it with the book's build voucher type as text. It then saves the reporter's reports
     * under gl straight away.
     */
    protected void addAndSaveErrorReport(String msg, Object sourceBillId, String sourceBillNo) {
        context.getReporter().AddErrorReport(templateContext.getBook(),
                templateContext.getSourceBill(),
                sourceBillId, sourceBillNo,
                templateContext.getVchTemplate() == null ? null : templateContext.getVchTemplate().getId(),
                VoucherCheckItem.Bill,
                VoucherErrLevel.Error, msg, "", templateContext.getBook().getBuildVoucherType().getValue() + "");
        context.getReporter().SaveReoprt("gl");
    }
}
