/*
 * Runs a fixed chain of per-bill actions over each source bill that has historical business
 * vouchers in the task result. It advances progress once per bill and then logs the totals. Each
 * bill gets a fresh bill context and bill result that point back to the shared task context and
 * result, so the merge step adds to the task result's new general ledger voucher list.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.SingleBillContext;
import kd.fi.ai.mservice.builder.singlebillaction.AbstractSingleBillAction;
import kd.fi.ai.mservice.builder.singlebillaction.InitBillContext;
import kd.fi.ai.mservice.builder.singlebillaction.InitBillVariable;
import kd.fi.ai.mservice.builder.singlebillaction.MergeToGLVoucher;

/**
 * 逐张处理业务凭证，合并为总账凭证
 */
public class BuildGLVoucherAction extends AbstractSingleTaskAction {

    /**
     * Built once in the constructor; the same instances process every bill in turn.
     */
    private List<AbstractSingleBillAction> actions;

    public BuildGLVoucherAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
        actions = CreateLogicActions();
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始逐张处理业务凭证，合并为总账凭证", "BuildGLVoucherAction_0", "fi-ai-mservice"));
        //逐个业务凭证处理
        for (Map.Entry<Object, List<BizVoucher>> kv : taskResult.getHistBizVouchers().entrySet()) {
            Object srcBillId = kv.getKey();
            ISingleBillContext billContext = CreateBillContext(srcBillId);
            SingleBillResult billResult = CreateBillResult();
            // The actions run in the order CreateLogicActions adds them, each with the same bill
            // context and result.
            for (AbstractSingleBillAction action : actions) {
                action.Do(billContext, billResult);
            }
            //刷新进度
            context.getProgresser().FinishSingleBizVch(kv.getValue().get(0).getId());
        }
        String format = ResManager.loadKDString("共处理{0}张业务凭证，合并为{1}张总账凭证", "BuildGLVoucherAction_1", "fi-ai-mservice");
        // The first number is the size of the task context's historical id list and the second is
        // the number of merged vouchers; for example 5 and 2 give "共处理5张业务凭证，合并为2张总账凭证".
        String text = MessageFormat.format(format, taskContext.getHistBizVchIds().size(), taskResult.getNewGLVouchers().size());
        WriteInfoLog(text);
    }

    private List<AbstractSingleBillAction> CreateLogicActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<>();
        actions.add(new InitBillVariable(taskContext, taskResult));
        actions.add(new InitBillContext(taskContext, taskResult));
        actions.add(new MergeToGLVoucher(taskContext, taskResult));
        return actions;
    }

    /**
     * Creates a fresh context for each bill, carrying only the task context and the source bill
     * id.
     */
    private ISingleBillContext CreateBillContext(Object srcBillId) {
        ISingleBillContext billContext = new SingleBillContext();
        billContext.setTaskContext(taskContext);
        billContext.setSrcBillId(srcBillId);
        return billContext;
    }

    /**
     * Links the bill result to the shared task result, which is where merged output accumulates.
     */
    private SingleBillResult CreateBillResult() {
        SingleBillResult billResult = new SingleBillResult();
        billResult.setTaskResult(taskResult);
        return billResult;
    }

}
