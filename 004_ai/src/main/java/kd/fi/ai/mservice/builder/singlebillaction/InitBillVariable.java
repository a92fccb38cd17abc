/*
 * Decides for one source bill whether a business voucher and a general-ledger voucher should be
 * built, and sets the bill result to match. A new business voucher with a random temporary guid is
 * created only for bills in the task's build list. The ledger step is skipped in OnlyBizVoucher
 * mode; otherwise historical business vouchers are checked through needBuildGLVoucher. Finally
 * each selected source row is tested against the template filter, and the first failing row skips
 * both builds.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SingleTaskInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.util.AiEventMetaUtil;

public class InitBillVariable extends AbstractSingleBillAction{
    private List<SingleTaskInfo> allTaskInfos;

    public InitBillVariable(ISingleTaskContext taskContext, SingleTaskResult taskResult){
        super(taskContext, taskResult);
        // The task list is read once, at construction. needBuildGLVoucher scans it in list order.
        allTaskInfos = this.context.getProgresser().getTaskInfos();
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("初始化业务单据上下文信息，确认是否需要生成业务凭证、总账凭证", "InitBillVariable_0",
                "fi-ai-mservice", new Object[0]));
        //没有生成业务凭证，才生成整条流程
        if (!taskResult.getSrcBillIdsNeedBuild().contains(billContext.getSrcBillId())) {
            // Bills outside the build list get no new business voucher; only the skip flag is set.
            billResult.setSkipBuildBizVch(true);
            WriteInfoLog(ResManager.loadKDString("已经存在对应的业务凭证，无需重新生成", "InitBillVariable_1",
                "fi-ai-mservice", new Object[0]));
        } else {
            BizVoucher bizVoucher = new BizVoucher();
            bizVoucher.setTmpGuid(UUID.randomUUID().toString());
            billResult.setNewBizVoucher(bizVoucher);
            WriteInfoLog(ResManager.loadKDString("需要生成业务凭证", "InitBillVariable_2",
                "fi-ai-mservice", new Object[0]));
        }
        // In this mode history is not consulted at all.
        if (taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyBizVoucher) {
            billResult.setSkipBuildGLVch(true);
            WriteInfoLog(ResManager.loadKDString("选择的生成模式是仅生成业务凭证，略过总账凭证生成", "InitBillVariable_3",
                "fi-ai-mservice", new Object[0]));
        }
        //若存在后续流程
        else if (taskResult.getHistBizVouchers().containsKey(billContext.getSrcBillId())) {
            // When there is no history for this bill, the ledger skip flag is left as it was.
            List<BizVoucher> histBizVouchers = taskResult.getHistBizVouchers().get(billContext.getSrcBillId());
            boolean needMergeGLVoucher = needBuildGLVoucher(histBizVouchers);
            //需要判断同模板的总账是否已经存在
            if (needMergeGLVoucher) {
                billResult.setSkipBuildGLVch(false);
                // For a source where isMultiDap is false, needBuildGLVoucher also judges by this
                // same first element.
                billResult.setHistBizVoucher(histBizVouchers.get(0));
            } else {
                billResult.setSkipBuildGLVch(true);
                WriteInfoLog(ResManager.loadKDString("已存在对应的总账凭证。", "InitBillVariable_4",
                    "fi-ai-mservice", new Object[0]));
                WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Error,
                    ResManager.loadKDString("已存在对应的总账凭证。", "InitBillVariable_4", "fi-ai-mservice",
                        new Object[0]));
            }
        }

        String entityName = null;
        // A nonzero event class id takes the entity from event metadata; with 0 the source bill's
        // own entity number is used.
        if (taskContext.getTemplate().getEventClassId() != 0) {
            // 选择的行与模板对应的事件实体一致
            entityName = AiEventMetaUtil.getEntityType(taskContext.getTemplate().getEventClassId()).getName();
        } else {
            entityName = taskContext.getSourceBill().getEntityNumber();
        }
        SelectedSourceEntity selectedEntity =
            billResult.getTaskResult().getSelectedEntities().get(entityName);
        List<DynamicObject> sourceRows = selectedEntity.getSourceRows().get(billContext.getSrcBillId());
        Map<String, DynamicProperty> fldProperties = selectedEntity.getFldProperties();
        // 校验凭证生成条件基于所选分录
        for (DynamicObject sourceRow : sourceRows) {
            // The row is passed both as the data row and as the second row argument; false means
            // it fails the template's applicability filter.
            if (!billResult.getTaskResult().getTplCompiler().getCheckVchTemplateFilterHandle()
                .GetVchFldValue(fldProperties, sourceRow, sourceRow)) {
                WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Error,
                    ResManager.loadKDString("单据不符合凭证模板适用条件。", "InitBillVariable_5", "fi-ai-mservice",
                        new Object[0]));
                // One failing row is enough: both flags are set to skip, overriding the earlier
                // ledger decision, and the remaining rows are not checked.
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }
        }
    }

        /**
     * 判断同模板、同账簿，同单据，总账凭证是否存在
     * @param histBizVouchers 历史业务凭证
     * @return true：需要生成总账；false：无需生成总账
     */
    private boolean needBuildGLVoucher(List<BizVoucher> histBizVouchers) {
        boolean needMergeGLVoucher = true;

        if (taskContext.getSourceBill().isMultiDap()) {
            // With isIgnoreTemplateUnique set, no history is scanned and a multi-dap source always
            // returns true.
            if(!taskContext.getSourceBill().isIgnoreTemplateUnique()) {
                for(BizVoucher bv : histBizVouchers) {
                    // A historical voucher blocks the build only if its ledger id is above 0 and
                    // it matches this template id (case-insensitive) and book id. For example,
                    // history whose glVoucherId is 0 still yields true.
                    if(bv.getGlVoucherId() > 0 && bv.getTemplateId().equalsIgnoreCase(taskContext.getTemplate().getId())
                            && bv.getBookId() == taskContext.getBookInfo().getBookId()) {
                        //同账簿、同模板已生成凭证，无需重复生成
                        return false;
                    }
                }
            }
            return true;
        }
        else {
            //非多账簿按单条单据只合并，就只需要检查合并后的总账是否存在即可。
            BizVoucher histBizVoucher = histBizVouchers.get(0);
            if (histBizVoucher.getGlVoucherId() > 0) {
                // 凭证业务流程已结束
                needMergeGLVoucher = false;
            }
            // In OnlyGLVoucher mode, and for bills in this task's build list, the answer rests
            // only on that ledger id.
            if (taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
                return needMergeGLVoucher;
            }
            Object billId = billContext.getSrcBillId();
            if (taskResult.getSrcBillIdsNeedBuild().contains(billId)) {
                return needMergeGLVoucher;
            }
            // 排在本任务之前的其他任务已包含同账簿、同单据时，无需重复生成总账
            for (SingleTaskInfo taskInfo : allTaskInfos) {
                // Another task on the same book and entity number (case-insensitive) that already
                // lists this bill makes this ledger build unnecessary.
                if (!taskInfo.getTaskId().equalsIgnoreCase(taskContext.getTaskId())
                    && taskInfo.getBookId() == taskContext.getBookInfo().getBookId()
                    && taskInfo.getEntityNumber()
                    .equalsIgnoreCase(taskContext.getSourceBill().getEntityNumber())) {
                    if (taskInfo.getSrcBillIds().contains(billId)) {
                        needMergeGLVoucher = false;
                        break;
                    }
                }
                // 排除自身任务中，一张单据循环两次的情况。
                else if(taskInfo.getTaskId().equalsIgnoreCase(taskContext.getTaskId())) {
                    // Reaching this task's own entry stops the scan, so only tasks listed before
                    // it count. For example, with tasks [A, this, C] and the bill only in C, the
                    // history-based value is returned.
                    break;
                }
            }
            return needMergeGLVoucher;
        }
    }
}
