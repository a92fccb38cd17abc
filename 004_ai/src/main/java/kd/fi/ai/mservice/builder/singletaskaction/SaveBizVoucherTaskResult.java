/*
 * Saves newly built business vouchers and reports the outcome. DoAction first totals each
 * voucher's entry amounts into its header. Inside a new transaction it calls handleSaveOperation,
 * reloads the vouchers whose ids came back as successful and adds a success report for each. It
 * then flushes the reporter using the gl_voucher database route key. handleSaveOperation assigns
 * bill numbers, saves the vouchers, runs the "save" operation to validate them, reports each
 * failure and deletes the failed vouchers. Any throwable marks the outer transaction for rollback
 * and is rethrown.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;

/***
 * 保存生成的业务凭证，并报告业务凭证
 */
public class SaveBizVoucherTaskResult extends AbstractSingleTaskAction {
    public SaveBizVoucherTaskResult(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }
    @Override
    protected void DoAction() {
        super.DoAction();
        Map<String, BizVoucher> bizvoucherMap=this.taskResult.getNewBizVouchers();

        Collection<BizVoucher> bizVouchers=bizvoucherMap.values();//新增的业务凭证

        //填充分录的本位币借贷金额到总账凭证的头部合计
        this.calcGLVoucherHeadAmt(bizVouchers);

        // Header totals are computed before saving so that the stored records carry them.
        List<Object> successIds = null;

        // requiresNew opens a transaction of its own, so a rollback here undoes only this saving
        // and reporting, not the caller's work.
        TXHandle txHandle= TX.requiresNew();
        try{
            successIds = this.handleSaveOperation(bizVouchers);
            Object[] objs = BusinessDataServiceHelper.load(successIds.toArray(), OrmUtils.getDataEntityType(BizVoucher.class));
            for(Object obj:objs){
                BizVoucher bizVoucher=(BizVoucher)obj;
                // Only ids returned by handleSaveOperation get a success report; failed vouchers
                // were already reported there as errors.
                if (successIds.contains(bizVoucher.getId())) {
                    AcctBookInfo bookInfo = context.getBooks().get(bizVoucher.getBookId());
                    SourceBillInfo sourceBill = bookInfo.getSourceBills().get(bizVoucher.getSourceBill());
                    // The source bill id comes from the task result's id handle rather than
                    // straight from the voucher.
                    Object sourceBillId = this.taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher);
                    //报告一下成功的日志
                    this.context.getReporter().AddSuccessReport(bookInfo, sourceBill, sourceBillId, bizVoucher.getSourceBillNo(),
                            this.taskContext.getTemplate().getId(), bizVoucher.getId(), bizVoucher.getGlVoucherId(),null, bizVoucher.getNumber(),
                            this.taskContext.getBuildType(),this.taskContext.getBookInfo().getBuildVoucherType().getValue()+""
                    );
                }
            }

            MainEntityType glMainEntityType = SourceBillHelper.getMainEntityType("gl_voucher");
            String dbRouteKey = glMainEntityType.getDBRouteKey();
            //报告错误,这里报的是生成的凭证的错误
            this.context.getReporter().SaveReoprt(dbRouteKey);
        }
        catch (Throwable ex) {
            txHandle.markRollback();
            throw ex;
        }
        finally {
            txHandle.close();
        }


    }

    /***
     * 扎帐凭证的头部借贷合计从分录中计算
     */
    private void calcGLVoucherHeadAmt(Collection<BizVoucher> bizVouchers){
        BigDecimal debitLoc = BigDecimal.ZERO;
        BigDecimal creditLoc = BigDecimal.ZERO;
        for(IVoucher<?> ivoucher:bizVouchers){
            BizVoucher voucher = (BizVoucher)ivoucher;
            List<BizVoucherEntry> entries = voucher.getEntryRows();
            // Totals are reset for each voucher so that every header holds only its own entries;
            // for example, debits of 100 and 50 give debitlocamount 150.
            debitLoc= BigDecimal.ZERO;
            creditLoc= BigDecimal.ZERO;
            // A voucher with no entry rows keeps its existing header amounts and description.
            if(entries.size()>0){
                for(int i=0;i<entries.size();i++){
                    debitLoc = debitLoc.add(entries.get(i).getLocalDebit());
                    creditLoc = creditLoc.add(entries.get(i).getLocalCredit());

                    // 设置描述
                    if (i == 0) {
                        // The voucher description is copied from the first entry row.
                        voucher.setVdescription(entries.get(i).getDescription());
                    }
                }

                voucher.setDebitlocamount(debitLoc);
                voucher.setCreditlocamount(creditLoc);
            }
        }
    }

    /***
     * 保存业务凭证，返回成功保存的业务凭证id
     */
    private List<Object> handleSaveOperation(Collection<BizVoucher> bizVouchers) {

        List<IVoucher<?>> voucherList = new ArrayList<IVoucher<?>>(100);
        for (BizVoucher bizVoucher : bizVouchers) {
            voucherList.add(bizVoucher);
        }
        // Bill numbers are assigned before the conversion to dynamic objects so that the saved
        // records carry them.
        DapBillnoUtil.SetGLVoucherBillNo(voucherList,taskContext);//增加DAP单据号

        List<DynamicObject> voucherDoList = new ArrayList<>();
        Set<Long> voucherIds = new HashSet<>();

        voucherList.forEach(voucher -> {
            voucherDoList.add((((BizVoucher)voucher).toDynamicObjectVoucher(this.taskContext)));
            voucherIds.add((voucher.getId()));
        });
        Object[] vouchers=null;
        // required joins the transaction that DoAction opened, so marking a rollback here also
        // rolls back the outer work.
        TXHandle txHandle= TX.required();
        try {
            // 保存
            vouchers=SaveServiceHelper.save(voucherDoList.toArray(new DynamicObject[0]));
        }
        catch (Throwable ex) {
            txHandle.markRollback();
            throw ex;
        }
        finally {
            txHandle.close();
        }
        //将保存成功的业务凭证ID与不成功的业务凭证ID区分开来
        Set<Object> ids = new HashSet<>(vouchers.length);
        for(Object id:vouchers){
            DynamicObject vch = (DynamicObject) id;
            ids.add(vch.get("id"));
        }
        // succPks starts as every saved id but is replaced by the operation result's success list.
        List<Object> succPks =new ArrayList<>( ids);
        List<Object> failPks=new ArrayList<>();
        try{
            OperateOption option = OperateOption.create();
            // The "save" operation runs over records that are already stored, so validation
            // failures come back per primary key in the result instead of being thrown.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ai_bizvoucher",
                    ids.toArray(), option);
            succPks =saveResult.getSuccessPkIds();//得到正确保存后的单据
            List<IOperateInfo> error=saveResult.getAllErrorOrValidateInfo();
            Map<Long,String> idAndBillno=new HashMap<>();
            Map<Long,Long> idAndsourcebillid=new HashMap<>();
            Map<Long,String> idAndtemplateid=new HashMap<>();
            //查询出来
            DataSet queryDataSet=QueryServiceHelper.queryDataSet(this.getClass().getName()+".handleSaveOperation", "ai_bizvoucher","id,sourcebillid,sourcebillno,templateid",
                    new QFilter("id","in",ids).toArray(),null
                    );
            try {
                for (Row row : queryDataSet) {
                    Long id = row.getLong("id");
                    idAndBillno.put(id,row.getString("sourcebillno"));
                    idAndsourcebillid.put(id,row.getLong("sourcebillid"));
                    idAndtemplateid.put(id,row.getString("templateid"));
                }
            } finally {
                // The data set is closed in finally so it is released even if reading a row fails.
                queryDataSet.close();
            }
            if(!error.isEmpty())
            {
                for(IOperateInfo info:error){
                    Long id = (Long) info.getPkValue();
                    failPks.add(id);
                    //报告一下失败的日志
                    this.context.getReporter().AddErrorReport(this.taskContext.getBookInfo(), this.taskContext.getSourceBill(),
                            idAndsourcebillid.get(id),
                            idAndBillno.get(id),
                            idAndtemplateid.get(id),
                            VoucherCheckItem.Other,
                            VoucherErrLevel.Error ,info.getMessage(),this.taskContext.getBuildType(),this.taskContext.getBookInfo().getBuildVoucherType().getValue()+""
                    );
                }
            }
            //删除错误的业务凭证
            DeleteServiceHelper.delete("ai_bizvoucher",new QFilter("id","in",failPks).toArray());
        }
        catch (Exception exc) {
            throw exc;
        }
        return succPks;
    }
}
