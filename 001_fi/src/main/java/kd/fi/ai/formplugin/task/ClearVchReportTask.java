/*
 * Deletes ai_buildreport records matching a filter as a Callable task, so it can run on another
 * thread.
 */
package kd.fi.ai.formplugin.task;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 清除凭证生成报告任务
 */
public class ClearVchReportTask implements Callable<Integer> {

    private RequestContext ctx;
    private QFilter filter;

    public ClearVchReportTask(RequestContext ctx,QFilter filter)
    {
        this.ctx = ctx;
        this.filter = filter;
    }

    @Override
    public Integer call() throws Exception {
        // The captured caller context is installed on the running thread before the delete, whose
        // record count is returned.
        RequestContext.set(this.ctx);
        int sum = DeleteServiceHelper.delete("ai_buildreport",new QFilter[]{this.filter});
        return sum;
    }
}
