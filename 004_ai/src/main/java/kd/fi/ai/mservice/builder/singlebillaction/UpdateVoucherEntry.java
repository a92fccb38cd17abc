/*
 * Updates voucher entries by running four single-bill sub-actions. Each is built once in the
 * constructor on the same task context and result, and run against the current bill context and
 * result.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

public class UpdateVoucherEntry extends AbstractSingleBillAction {

    private UpdateAmount amountService;
    private UpdateUnitQty qtyService;
    private UpdateAssGrpId acctItemsService;
    private UpdatePriceOrAmountScale updateScaleService;


    public UpdateVoucherEntry(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);

        amountService = new UpdateAmount(taskContext, taskResult);
        qtyService = new UpdateUnitQty(taskContext, taskResult);
        acctItemsService = new UpdateAssGrpId(taskContext, taskResult);
        updateScaleService = new UpdatePriceOrAmountScale(taskContext, taskResult);

    }

    @Override
    protected void DoAction() {
        // The base action runs first, and the sub-actions follow in a fixed order. The price step
        // runs after the amount step because it divides each row's amounts by its quantity.
        super.DoAction();

        // 核算维度
        acctItemsService.Do(billContext,billResult);
        // 金额
        amountService.Do(billContext, billResult);
        // 单价金额精度调整
        updateScaleService.Do(billContext, billResult);
        // 数量
        qtyService.Do(billContext, billResult);

    }

}
