/*
 * Fills the amount-related fields of one voucher entry row from the entry template's get-handles:
 * original currency, exchange rate, original and local amounts, debit/credit direction, cash flow
 * items, quantity data and the profit flag. Each value is read from the source row and extension
 * row, then written onto the row in one pass. The account is loaded through BaseDataLoader from
 * the row's account id, so that id must already be set on the row before this handle runs.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.flex.FlexEntireData;
import kd.fi.ai.AccountView;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.MainAsstGetHandle;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.CashFlowMainAsstUtil;

public class AmountSetHandle extends SetEntryValueHandle {

    public AmountSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetEntryFieldValue(ISingleBillContext billContext,
                                   SingleBillResult billResult,
                                   TplGroupCompiler tplGroupCompiler,
                                   TplEntryCompiler tplEntryCompiler,
                                   BizVoucher voucherHeader,
                                   BizVoucherEntry voucherEntryRow,
                                   Map<String, DynamicProperty> fldProperties,
                                   DynamicObject sourceRow,
                                   DynamicObject extRow) {

        // 原币币别
        long oriCurrencyId = tplEntryCompiler.getOriCurrencyGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
        // 是否自动计算汇率
        boolean isAutoCalRate = tplEntryCompiler.getRateGetHandle().isAutoCal();
        // 汇率
        BigDecimal rate = tplEntryCompiler.getRateGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
        // 是否自动计算原币金额
        boolean isAutoCalOriAmount = tplEntryCompiler.getOriAmountGetHandle().isAutoCal();
        // 原币金额
        BigDecimal oriAmount = tplEntryCompiler.getOriAmountGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
        // 是否自动计算本位币
        boolean isAutoCalLocalAmount = tplEntryCompiler.getAmountGetHandle().isAutoCal();
        // 本位币金额
        BigDecimal localAmount = tplEntryCompiler.getAmountGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
        // 借贷方向
        int dcDirectory = tplEntryCompiler.getDcGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
        // 现金流量项目
        if(!voucherEntryRow.isCashAcct()) {
            // Cash flow items are read only for rows whose cash-account flag is false; rows with
            // the flag set keep whatever main and supplementary items they already hold.
            long maincfitemid = tplEntryCompiler.getCashflowGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
            long supcfitemid = tplEntryCompiler.getSuppcfitemGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
            // A zero id means no main cash flow item was resolved, so neither the item nor its
            // assist data is set.
            if(maincfitemid != 0) {
                voucherEntryRow.setMaincfitemID(maincfitemid);
                //现金流量辅助项
                MainAsstGetHandle  mainAsstGetHandle=tplEntryCompiler.getMainAsstGetHandle();
                FlexEntireData flexEntireData = mainAsstGetHandle.GetVchFldValue(fldProperties, sourceRow, extRow);
                // The helper is built with the row and the chosen item, so the assist values in
                // flexEntireData are applied against that item.
                CashFlowMainAsstUtil cashFlowMainAsstUtil=new CashFlowMainAsstUtil(voucherEntryRow,maincfitemid,this.taskContext);
                cashFlowMainAsstUtil.getMainAsst(flexEntireData);
            }
            if(supcfitemid != 0) {
                voucherEntryRow.setSupcfitemID(supcfitemid);
            }
        }

        // 其他通用信息
        voucherEntryRow.setOriCurrencyId(oriCurrencyId);
        // The auto-calculate flags are stored next to each value so later steps can tell a
        // computed rate or amount from one taken directly from the bill.
        voucherEntryRow.setAutoCalRate(isAutoCalRate);
        //账簿汇率
        voucherEntryRow.setLocalExchangeRate(rate);
        //报告汇率
        voucherEntryRow.setReportExchangeRate(rate);
        voucherEntryRow.setAutoCalOriAmount(isAutoCalOriAmount);
        voucherEntryRow.setOriAmount(oriAmount);
        voucherEntryRow.setAutoCalLocalAmount(isAutoCalLocalAmount);
        voucherEntryRow.setLocalAmount(localAmount);
        voucherEntryRow.setDcDirectory(dcDirectory);
        // Each call loads the account again from the task's build context by the id already on the
        // row.
        AccountView loadAccount = BaseDataLoader.loadAccount(this.taskContext.getBuildVchContext(),
                voucherEntryRow.getAccountId());
        // Quantity, price and unit are read from their handles only when the account's quantity
        // flag is set.
        if(loadAccount.isIsqty()){
            voucherEntryRow.setQty(tplEntryCompiler.getQtyGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow));
            voucherEntryRow
                    .setPrice(tplEntryCompiler.getPriceGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow));
            voucherEntryRow
                    .setUnitId(tplEntryCompiler.getMeasureUnitGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow));
        }else{
            // For other accounts the three values are zeroed, so no stale quantity data stays on
            // the row.
            voucherEntryRow.setQty(BigDecimal.ZERO);
            voucherEntryRow.setPrice(BigDecimal.ZERO);
            voucherEntryRow.setUnitId(0L);
        }
        //报告本位币贷方金额Credit
        voucherEntryRow.setReportCredit(BigDecimal.ZERO);
        //报告本位币借方金额Debit
        voucherEntryRow.setReportDebit(BigDecimal.ZERO);
        // The main org currency always comes from the task's book, not from the bill, so every row
        // built by one task gets the same value.
        voucherEntryRow.setMainOrgCurrencyId(this.taskContext.getBookInfo().getCyId());
        //损益标志
        long profitRowFlag = tplEntryCompiler.getProfitRowFlagGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
        // The profit flag is read last and stored as the long the handle returns.
        voucherEntryRow.setProfit(profitRowFlag);
    }

}
