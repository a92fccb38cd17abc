/*
 * Declares collection of per-bill results: error reports with a check item, level and write-back
 * value, success reports with voucher sequence and numbers, task begin and finish, merging of task
 * reports with trackers, and saving by task id.
 */
package kd.fi.ai.builder;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.fi.ai.DapTracker;

public interface IBuildVchReporter
{
    void AddErrorReport(AcctBookInfo acctBook, SourceBillInfo sourceBill, Object sourceBillId, String entryKey,
        String fieldId, VoucherCheckItem checkItem, VoucherErrLevel errLevel, String errMessage,
        String writeBackValue, String remark);
    
    /**
     * Same as the overload above, but the message comes as a Supplier, so an implementation can
     * build the text only when it is needed.
     */
    void AddErrorReport(AcctBookInfo acctBook, SourceBillInfo sourceBill, Object sourceBillId, String entryKey,
        String fieldId, VoucherCheckItem checkItem, VoucherErrLevel errLevel, final Supplier<String> errMessage,
        String writeBackValue, String remark);
    
    void AddSuccessReport(AcctBookInfo acctBook, SourceBillInfo sourceBill, Object sourceBillId, String entryKey,
        String fieldId, long entryBillId, long vchSeq, String vchNo, String bookTypeNumber, String vchTypeNumber,
        String remark);
    
    void BeginTask(ISingleTaskContext taskContext);
    
    void FinishTask();
    
    void MergeTaskReport(List<String> taskIds,Map<Long,DapTracker> trackers);
    
    void SaveReoprt(String taskId);
}
