/*
 * Declares progress tracking for a build run identified by transId: a cancel flag, task ids per
 * book, task infos to add and remove, bill and business voucher ids to register, and steps to
 * begin and finish tasks, advance work and mark single bills or vouchers done.
 */
package kd.fi.ai.builder;

import java.util.List;

import kd.fi.ai.VCHTemplate;

public interface IBuildVchProgresser
{
    String getTransId();
    void setTransId(String transId);
    
    /**
     * The cancel flag is both readable and settable here, so any holder of the progresser can set
     * it.
     */
    boolean isCancel();
    void setCancel(boolean isCancel);
    
    BuildVchProgressInfo getProgressInfo();
    
    List<String> getBookTaskIds(AcctBookInfo acctBook);
    
    List<String> getTaskIds();
    
    void addTaskInfo(SingleTaskInfo taskInfo);
    
    void removeTask(long bookId, String taskId);
    
    List<SingleTaskInfo> getTaskInfos();

    SingleTaskInfo getCurrTaskInfo();
    
    void AddBillIds(AcctBookInfo acctBook, SourceBillInfo sourceBill, VCHTemplate vchTemplate, List<Object> billIds);
    
    void AddBizVoucherIds(AcctBookInfo acctBook, SourceBillInfo sourceBill, List<Long> bizVoucherIds);
    
    void EndInitialize();
    
    void BeginTask(String taskId);
    
    void FinishTask();
    
    boolean isBookCompleted();
    
    void Forward(int workAmount, String info);
    
    void FinishSingleBill(Object sourceBillId);
    
    void FinishSingleBizVch(long bizVoucherId);
}
