/*
 * Base for each step run against one voucher-building task: subclasses override DoAction and
 * callers invoke Do. Do runs the step only while the shared task result has not been flagged to
 * skip further steps. Every step built on the same task shares the task context, its build context
 * and the task result, so a flag or output stored by one step is seen by the next. The logging
 * helpers tag each message with the task id, book id, source bill entity number and template name.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 单条任务的动作抽象类
 */
public abstract class AbstractSingleTaskAction {

    //当前任务上下文
    protected IBuildVchContext context;
    //当前任务
    protected ISingleTaskContext taskContext;
    //当前任务结果
    protected SingleTaskResult taskResult;

    /**
     * The build context is read from the task context, so taskContext must not be null.
     */
    public AbstractSingleTaskAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        this.context = taskContext.getBuildVchContext();
        this.taskContext = taskContext;
        this.taskResult = taskResult;
    }

    /**
     * Once any earlier step sets skipNextAction, as a failed compile does, every later step on the
     * same result becomes a no-op.
     */
    public void Do() {
        if (!taskResult.isSkipNextAction()) {
            DoAction();
        }
    }

    /**
     * Does nothing by default; subclasses call super and then add their own work.
     */
    protected void DoAction() {

    }

    protected void WriteInfoLog(String info) {
        context.getLogger().info(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(), info);
    }

    protected void WriteWarnLog(String info) {
        context.getLogger().warn(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(), info);
    }

    protected void WriteErrorLog(String info) {
        context.getLogger().error(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(), info);
    }

    /**
     * This overload hands the throwable itself to the logger instead of a message string.
     */
    protected void WriteErrorLog(Throwable exp) {
        context.getLogger().error(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(), exp);
    }

    /**
     * Adds one Warning-level report entry with the template id, or null when the task has no
     * template, and the book's build voucher type as text, then saves the report under "gl" at
     * once.
     */
    protected void addAndSaveErrorReport(VoucherCheckItem checkItem, String msg) {
        //这里向报告中添加一条记录，然后手动写报告
        context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
                0L, null, taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(),
                checkItem, VoucherErrLevel.Warning, msg, taskContext.getBuildType(),
                taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
        context.getReporter().SaveReoprt("gl");
    }
}
