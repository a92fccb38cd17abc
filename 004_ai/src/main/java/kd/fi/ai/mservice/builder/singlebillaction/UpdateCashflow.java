/*
 * Single-bill action that only passes its task context and result to the base action and overrides
 * nothing.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

public class UpdateCashflow extends AbstractSingleBillAction {
    public UpdateCashflow(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

}
