/*
 * Builds DapTracker records that link the historical business vouchers to the GL vouchers of this
 * book result. Each GL voucher is compared with every historical business voucher. A pair matches
 * when bizGroupToGlMap, looked up with the business voucher's tmp guid, gives the GL voucher's tmp
 * guid, compared case-insensitively. Each match yields a tracker filled from the voucher, the
 * template, the book type and the operator settings. Trackers are stored in the book result keyed
 * by source bill id.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.ai.DapTracker;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

public class ReParationDapTrackerAction extends AbstractSingleTaskAction {
    public ReParationDapTrackerAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }
    /***
     * 生成DapTracker信息
     */
    @Override
    protected void DoAction() {
        super.DoAction();
        Map<String,String> bizGroupToGlMap=this.taskResult.getBookResult().getBizGroupToGlMap();
        Set<Map.Entry<GLVoucherGroupKey, GLVoucher>> glSet = this.taskResult.getBookResult().getGlVouchers().entrySet();
        Set<Map.Entry<Object, List<BizVoucher>>> bizSet =this.taskResult.getHistBizVouchers().entrySet();
        for(Map.Entry<GLVoucherGroupKey, GLVoucher> glEntry:glSet){
            for(Map.Entry<Object, List<BizVoucher>> entry:bizSet ){
                for(BizVoucher bv:entry.getValue()){
                    // A business voucher whose guid is missing from the map gets null from the
                    // lookup; equalsIgnoreCase(null) returns false, so the voucher is skipped.
                    if(!glEntry.getValue().getTmpGuid().equalsIgnoreCase(bizGroupToGlMap.get(bv.getTmpGuid()))){
                        continue;
                    }
                    DapTracker tracker=new DapTracker();
                    tracker.setBilltype(bv.getSourceBill());
                    tracker.setSourcebillid(bv.getSourceBillId());
                    // The creation date is the moment the tracker is built, not a date taken from
                    // the source bill.
                    tracker.setCreatedate(new Date());
                    tracker.setVchtemplateid(this.taskContext.getTemplate().getId());
                    tracker.setOrgid(bv.getOrgId());//主账簿组织
                    tracker.setBooktypeid(this.taskContext.getBookInfo().getBookTypeId());
                    tracker.setPeriodid(bv.getPeriodId());
                    tracker.setOper(this.taskContext.getOpr());
                    tracker.setCustomkey("");
                    tracker.setReoper(this.taskContext.getReOper());

                    // Because the key is the source bill id, a later match for the same bill
                    // replaces the earlier tracker, leaving one tracker per bill.
                    this.taskResult.getBookResult().getDapTrackers().put(bv.getSourceBillId(),tracker);
                }
            }
        }
    }
}
