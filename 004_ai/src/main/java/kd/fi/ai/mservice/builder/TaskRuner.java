/*
 * Callable that runs one build task for a thread pool: it restores the submitter's request context
 * and trace id, then calls BuildVchServiceImpl, created with the shared lock, to build the task.
 * Errors are logged and rethrown; success returns true.
 */
package kd.fi.ai.mservice.builder;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.trace.util.TraceIdUtil;

class TaskRuner implements Callable<Boolean> {

    private String transId;
    private String taskId;
    private Object lock;
    private RequestContext requestCtx;
    private String traceId;
    private static Log log = LogFactory.getLog(TaskRuner.class);

    public TaskRuner(String transId, String taskId, RequestContext requestCtx, Object lock, String traceId) {
        this.transId = transId;
        this.taskId = taskId;
        this.requestCtx = requestCtx;
        this.lock = lock;
        this.traceId = traceId;
    }

    @Override
    public Boolean call(){
        try {
            // run() is called directly, so the task executes synchronously on the calling thread
            // inside requestCtx; the trace id is set inside so log lines carry it.
            new RequestContextRunnable(() -> {
                TraceIdUtil.setCurrentTraceId(traceId);
                BuildVchServiceImpl buildVchService = new BuildVchServiceImpl(lock);
                buildVchService.BuildSingleTask(transId, taskId);
            }, requestCtx).run();
        } catch (Exception e) {
            log.error(e);
            throw e;
        }

        return true;
    }
}
