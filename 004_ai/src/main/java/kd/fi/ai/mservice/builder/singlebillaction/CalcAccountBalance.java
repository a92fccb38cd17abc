/*
 * Single-bill action step that, after the base action runs, only writes an info log for
 * account-balance calculation.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

public class CalcAccountBalance extends AbstractSingleBillAction {

    public CalcAccountBalance(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();

        this.WriteInfoLog(ResManager.loadKDString("计算科目余额",
                "CalcAccountBalance_0", "fi-ai-mservice", new Object[0]));

    }

}
