/*
 * Validates the header of the business voucher built for the current bill before later build steps
 * run. DoAction takes the bill result's new voucher and runs five checks in a fixed order: voucher
 * type present, business date not after booked date, account book enabled, no earlier voucher with
 * the same duplicate key, and booked date not before the current period start. When a check fails
 * it writes an error report entry, and DoAction then marks the bill result to skip both the
 * business and GL voucher builds and flags its exception status.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DateUtil;

public class CheckVoucherHeader  extends AbstractSingleBillAction {


    public CheckVoucherHeader( ISingleTaskContext taskContext,SingleTaskResult taskResult) {
        super( taskContext,taskResult);
    }

    @Override
    protected void DoAction()
    {
        super.DoAction();
        BizVoucher vch = billResult.getNewBizVoucher();
        if (!checkVchHead(vch))
        {
            //检查到凭证头错误，中止后面的操作
            billResult.setSkipBuildBizVch(true);
            billResult.setSkipBuildGLVch(true);
            billResult.setExStatus(true);
        }
    }

    private boolean checkVchHead(BizVoucher vch){

        // The && chain stops at the first false, so at most one error is reported per voucher; a
        // voucher type id of 0, for example, means the date checks never run and checkCustomkey
        // never loads the account book.
        return checkVchTypeId(vch)
                && checkBizDate(vch)
                && checkPeriod(vch)
                && checkCustomkey(vch)
            && checkHisPeriod(vch);
    }

    private boolean checkHisPeriod(BizVoucher vch) {
        Date currentPeriodBeginDate = taskContext.getBookInfo().getCurrentPeriodBeginDate();
        Date bookedDate = vch.getBookedDate();
        // Date.after is strict and compares full timestamps, so a booked date equal to the period
        // begin date passes and any earlier instant is rejected.
        if(currentPeriodBeginDate.after(bookedDate)){
            String msg = ResManager.loadKDString("不能生成已结账期间的凭证。", "CheckVoucherHeader_8", "fi-ai-mservice", new Object[0]);
            WriteReportDetail(VoucherCheckItem.VoucherType, VoucherErrLevel.Error, msg);
            return false;
        }
        return true;
    }

    /**
     * Combines the voucher's custom key with source bill, source bill id, book type, organization
     * and re-operation into one duplicate key, and fails when the task context's set already holds
     * it; this method only reads that set.
     */
    private boolean checkCustomkey(BizVoucher vch){
        Map<String, Map<String, Object>> customKey = taskContext.getCustomKey();
        Set<String> customkeyCol = taskContext.getDulipyCustomkeyCol();
        String opr = taskContext.getOpr();
        String customkey = DapBuildVoucherCommonUtil.getCustomKey(vch,customKey,opr);
        // Book type and organization are cached per account book id in the thread cache as
        // "booktypeId-orgId", so later vouchers on the same book in this thread skip the load.
        String key = "checkcustomkey-"+vch.getBookId();
        Long orgId = 0L;
        Long booktypeId = 0L;
        if(ThreadCache.exists(key)){
            String booktypeAndorg = (String) ThreadCache.get(key);
            // Splitting on "-" returns the ids in stored order, e.g. "12-34" gives book type 12
            // and organization 34.
            String[] split = booktypeAndorg.split("-");
            booktypeId = Long.parseLong(split[0]);
            orgId  = Long.parseLong(split[1]);
        }else{
            DynamicObject single = BusinessDataServiceHelper.loadSingle(vch.getBookId(), "gl_accountbook");
            // When no account book is found both ids stay 0 and nothing is cached, so the next
            // voucher for that book loads it again.
            if(single != null){
                orgId = single.getLong("org.id");
                booktypeId = single.getLong("bookstype.id");
                String value = booktypeId+"-"+orgId;
                ThreadCache.put(key,value);
            }
        }
        String dulipyCustomKey = DapBuildVoucherCommonUtil.getParseDulipyCustomKey(vch.getSourceBill(), vch.getSourceBillId(), booktypeId, orgId, taskContext.getReOper(), customkey);
        if(customkeyCol.contains(dulipyCustomKey)) {
            String msg = ResManager.loadKDString("已生成自定义组合条件相同的凭证，无法重复生成。（组合条件：业务单据+业务单据ID+账簿+关联操作+自定义标识）", "CheckVoucherHeader_6", "fi-ai-mservice", new Object[0]);
            this.WriteReportDetail(VoucherCheckItem.Other,VoucherErrLevel.Error,msg);
            return false;
        }
        return true;
    }

    /**
     * Only the account book's enabled flag from the task context is tested; the voucher is not
     * read.
     */
    private boolean checkPeriod(BizVoucher vch){
        AcctBookInfo bookInfo = taskContext.getBookInfo();
        if(!bookInfo.isEnable()){

            String msg = ResManager.loadKDString("不能生成已经禁用账簿的凭证", "CheckVoucherHeader_0", "fi-ai-mservice", new Object[0]);
            WriteReportDetail(VoucherCheckItem.VoucherType, VoucherErrLevel.Error, msg);
            return false;
        }

        return true;
    }

    /**
     * Drops the time part of both dates by formatting and reparsing with the short format, caching
     * results keyed by the original Date, then rejects a business date later than the booked date;
     * e.g. times 18:00 and 09:00 on the same day pass, as both become midnight.
     */
    private boolean checkBizDate(BizVoucher vch) {

        Date bizDate = vch.getBizDate();
        Date bookDate = vch.getBookedDate();

        SimpleDateFormat sdf = DateUtil.getShortFormat();

        try {
            if(taskContext.getShortDataCache().containsKey(bizDate)){
                bizDate = taskContext.getShortDataCache().get(bizDate);
            }else{
                bizDate = sdf.parse(sdf.format(bizDate));
                // The key is the value from the voucher, since bizDate already holds the truncated
                // copy; the booked date below works the same way.
                taskContext.getShortDataCache().put(vch.getBizDate(), bizDate);
            }
            if(taskContext.getShortDataCache().containsKey(bookDate)){
                bookDate = taskContext.getShortDataCache().get(bookDate);
            }else{
                bookDate = sdf.parse(sdf.format(bookDate));
                taskContext.getShortDataCache().put(vch.getBookedDate(), bookDate);
            }
            if(bizDate.after(bookDate)) {
                String msg = ResManager.loadKDString("凭证业务日期不得晚于记账日期。", "CheckVoucherHeader_2", "fi-ai-mservice", new Object[0]);
                WriteReportDetail(VoucherCheckItem.VoucherType, VoucherErrLevel.Error, msg);
                return false;
            }
            return true;
        } catch (ParseException e) {
            String msg = String.format(ResManager.loadKDString("业务日期或记账日期格式化异常%s", "CheckVoucherHeader_3", "fi-ai-mservice", new Object[0]), e.getMessage());
            WriteReportDetail(VoucherCheckItem.VoucherType, VoucherErrLevel.Error, msg);
            return false;
        }

    }

    /**
     * A type id of 0 means no voucher type was resolved from the template; it goes to the warning
     * log and to the report as an error.
     */
    private boolean checkVchTypeId(BizVoucher vch) {


        //判断凭证类型是否有效
        if (vch.getVchTypeId()==0) {
            String logMessage = ResManager.loadKDString("凭证类型未获取到值，请检查对应模板配置", "CheckVoucherHeader_4", "fi-ai-mservice", new Object[0]);
            WriteWarnLog(logMessage);
            WriteReportDetail(VoucherCheckItem.VoucherType, VoucherErrLevel.Error, logMessage);
            return false;
        }

        return true;
    }
}
