/*
 * Single-bill action step that, after the base action runs, writes an info log about checking the
 * net-control request.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

public class CheckNetControl extends AbstractSingleBillAction {

    public CheckNetControl(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();

        // Returns before logging when the task's source bill is set to ignore net control.
        if (this.taskContext.getSourceBill().isIgnoreBillNetControl()) {
            return;
        }

        this.WriteInfoLog(
                ResManager.loadKDString("检查业务数据网控申请是否成功", "CheckNetControl_0", "fi-ai-mservice", new Object[0]));
    }

}
