/*
 * Single-bill action whose DoAction override only calls the base action, so it adds no behaviour
 * of its own.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

public class UpdateUnitQty extends AbstractSingleBillAction {
    public UpdateUnitQty(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
    }
}
