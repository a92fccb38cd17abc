/*
 * Refreshes the business voucher header after its entries are built. Debit and credit totals are
 * set through the task's value handlers, which read the first source row and its properties.
 * Cashier review is then dropped when no entry uses a cash account, and the error flag is copied
 * from the bill result.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SetValueHelper;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

public class UpdateVoucherHeader extends AbstractSingleBillAction {

	public UpdateVoucherHeader(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}

	@Override
	protected void DoAction() {
		super.DoAction();
		// 刷新凭证借贷方的汇总
		TplGroupCompiler tplGroupCompiler = billResult.getTplGroupCompiler();

		WriteInfoLog(ResManager.loadKDString("根据凭证分录生成情况，刷新凭证头上的汇总字段值",
				"UpdateVoucherHeader_0", "fi-ai-mservice", new Object[0]));

		SetValueHelper setValueHelper = taskResult.getSetValueHelper();
		BizVoucher voucherHeader  = billResult.getNewBizVoucher();
		DynamicObject sourceRow = billResult.getFirstRow();
		Map<String, DynamicProperty> fldProperties = billResult.getFirstRowProps();
		// Both totals are set from the same first source row and property map, with debit before
		// credit.
		setValueHelper.getDebitTotalHandle().SetHeadFieldValue(billContext, billResult, tplGroupCompiler,
				voucherHeader, fldProperties, sourceRow);
		setValueHelper.getCreditTotalHandle().SetHeadFieldValue(billContext, billResult,
				tplGroupCompiler, voucherHeader, fldProperties, sourceRow);

		// 刷新出纳审核信息
		updatePayInfo(voucherHeader);
		// The error flag is copied last, after totals and review status are updated.
		voucherHeader.setError(billResult.isExStatus());
	}


    /**
     * Leaves a voucher with status "a" unchanged. Otherwise it returns at the first cash-account
     * entry, keeping both status and cashier. If no entry is a cash account, including when there
     * are no entries, the status becomes "a" and the cashier is cleared to 0.
     */
    private void updatePayInfo(BizVoucher bizVoucher) {
        boolean isCashAcct = false;
        if(!"a".equals(bizVoucher.getCheckstatus())) {
            for (BizVoucherEntry entry : bizVoucher.getEntryRows()) {
                if (entry.isCashAcct()) {
                    isCashAcct = true;
                    return;
                }
            }

            if(!isCashAcct) {
                // 无需出纳审核
                bizVoucher.setCheckstatus("a");
                bizVoucher.setCashier(0L);
            }
        }
    }
}
