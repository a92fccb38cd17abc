/*
 * Base for the compilers that turn a voucher-template setting into value handles for one build
 * task. Compolier runs the subclass hook DoCompolier, which builds the handles, and then
 * DoParseFields, which adds the fields and variables those handles read to selectedFields. It does
 * this at most once for each successful compile. The class holds the task context and the build
 * context taken from it. It also gives subclasses logging and error-report helpers tagged with the
 * task's ids.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.Map;

import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class AbstractCompiler {

    /**
     * Always the build context of taskContext: the constructor and setTaskContext both reset it,
     * so the two stay consistent.
     */
    protected IBuildVchContext    context;
    protected ISingleTaskContext  taskContext;
    protected boolean             compilerFinished                                          = false;
    /**
     * Fields and variables the compiled handles read, keyed by name. Subclasses fill it in
     * DoParseFields so callers know what to load from the source bill.
     */
    protected Map<String, IVariableMode> selectedFields = new HashMap<>();

    public AbstractCompiler(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
        this.context = taskContext.getBuildVchContext();
    }

    public ISingleTaskContext getTaskContext() {
        return taskContext;
    }

    public void setTaskContext(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
        this.context = taskContext.getBuildVchContext();
    }

    public Map<String, IVariableMode> getSelectedFields() {
		return selectedFields;
	}

    /**
     * The two hooks run in this order because DoParseFields reads the handles that DoCompolier
     * creates. A second call does nothing. If DoCompolier throws, the flag stays false and a later
     * call compiles again.
     */
    public void Compolier() {
        if (!this.compilerFinished) {
            DoCompolier();
            // 编译表达式后，表达项中将引用的字段或变量加载SelectedFields
            DoParseFields();
        }
        this.compilerFinished = true;
    }

    protected void DoParseFields(){
    }

    protected void DoCompolier() {
    }

    /**
     * Each log helper tags the text with task id, book id, source bill entity number and template
     * name. The book info and source bill must therefore be set on the task context.
     */
    protected void WriteInfoLog(String logText) {
        this.context.getLogger()
                .info(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                        taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(), logText);
    }

    protected void WriteWarnLog(String logText) {
        this.context.getLogger()
                .warn(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                        taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(), logText);
    }

    protected void WriteErrorLog(String logText) {
        this.context.getLogger()
                .error(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                        taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(), logText);
    }

    protected void WriteErrorLog(Throwable exp) {
        this.context.getLogger()
                .error(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                        taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(), exp);
    }

    /**
     * 添加错误报告
     * 
     * @param checkItem
     * @param msg
     */
    protected void addErrorReport(VoucherCheckItem checkItem, String msg) {
        // Reports at Warning level and passes 0 and null for the two values after the source bill.
        // The template id is null when the task has no template, and the book's build voucher type
        // value is passed as a string.
        context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), 0L, null,
                taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), checkItem,
                VoucherErrLevel.Warning, msg, taskContext.getBuildType(),
                taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
    }
}
