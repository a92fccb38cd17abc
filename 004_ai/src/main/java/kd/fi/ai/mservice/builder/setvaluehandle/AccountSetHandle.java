/*
 * Resolves the ledger account for one voucher entry row and fills the row's account-related
 * fields. SetEntryFieldValue first picks an account id according to the template's source type
 * (fix, mapping, exp or conditionexp). It then loads that account and requires it to be a leaf.
 * When the account belongs to another org than the book's accounting org, it swaps in the account
 * with the same number in that org's account table. Any failure writes a Warning report and
 * returns before the account id is set. On success it filters assist dimensions to those the
 * account uses, then sets the expire date, business number and account id.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.util.StringUtils;
import kd.fi.ai.AccountView;
import kd.fi.ai.Org;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BusinessNumGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class AccountSetHandle extends SetEntryValueHandle {

    public AccountSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);

    }

    /**
     * Number lookups here are scoped by the book's accounting org, its account table and the
     * header's booked date.
     */
    @Override
    public void SetEntryFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler, TplEntryCompiler tplEntryCompiler, BizVoucher voucherHeader, BizVoucherEntry voucherEntryRow, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
        AcctGetHandle acctGetHandle = tplEntryCompiler.getAcctGetHandle();
        //获取科目生成报告
        long accountID = 0L;
        Object[] accountArrayVal = null;

        String sourcetype = acctGetHandle.getVchTempAccts().getSourcetype();
        if (sourcetype == null) {
            writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, ResManager.loadKDString("获取科目出错，请检查凭证模板科目相关配置 ", "AccountSetHandle_0", "fi-ai-mservice", new Object[0]));
            return;
        } else if ("fix".equalsIgnoreCase(sourcetype)) {// 固定
            // Handinput "0" takes the constant id stored on the template; any other value looks up
            // the template's account number, leaving 0 when the number is blank or not found.
            if ("0".equals(acctGetHandle.getVchTempAccts().getHandinput())) {
                accountID = acctGetHandle.getVchTempAccts().getConstid();
            } else {
                Object number = acctGetHandle.getVchTempAccts().getAcctNumber();
                if (number != null && StringUtils.isNotEmpty(number.toString())) {
                    AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(context, String.valueOf(number), acctOrgID, this.taskContext.getBookInfo().getAccountTableId(), voucherHeader.getBookedDate());
                    if (accountview != null) {
                        accountID = accountview.getId();
                    }
                }
            }
        } else if ("mapping".equalsIgnoreCase(sourcetype)) {// 字段映射
            // The mapped value is cast to Long; null and 0 both leave the id at 0.
            Object acctCompiler = acctGetHandle.GetVchFldValue(fldProperties, sourceRow, extRow);
            if (acctCompiler != null && (Long) acctCompiler != 0) {
                accountID = (Long) acctCompiler;
            }
        } else if ("exp".equalsIgnoreCase(sourcetype)) {// 表达式
            Object acctCompiler = acctGetHandle.GetVchFldValue(fldProperties, sourceRow, extRow);
            // An array result carries the account id at index 0 and an assist group id at index 1,
            // e.g. {1001L, 55L} sets accountID 1001 and assgrpId 55 on the row. A plain Long is
            // used as the id. Anything else, including null, falls back to evaluating the template
            // expression as an account number and looking that up.
            if (acctCompiler != null && acctCompiler.getClass().isArray()) {
                accountArrayVal = (Object[]) acctCompiler;
                accountID = (Long) accountArrayVal[0];
                voucherEntryRow.setAssgrpId((Long) accountArrayVal[1]);
            } else if (acctCompiler instanceof Long) {
                accountID = (Long) acctCompiler;
            } else {
                String formula = acctGetHandle.getVchTempAccts().getExp();
                FormulaMode<Object> valueMode = new FormulaMode<>(this.taskContext, formula);

                Object number = valueMode.GetValue(fldProperties, sourceRow, extRow);
                if (number != null && StringUtils.isNotEmpty(number.toString())) {
                    AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(context, String.valueOf(number), acctOrgID, this.taskContext.getBookInfo().getAccountTableId(), voucherHeader.getBookedDate());
                    if (accountview != null) {
                        accountID = accountview.getId();
                    }
                }
            }
        } else if ("conditionexp".equalsIgnoreCase(sourcetype)) {//条件映射
            // Only a two-element list from the condition handle is used, with the id at index 0
            // and the number at index 1. Handinput "0" takes the id, and otherwise the number is
            // looked up. A list of any other length leaves the id at 0.
            if ("0".equals(acctGetHandle.getVchTempAccts().getHandinput())) {//不手工录入
                List<Object> list = tplEntryCompiler.getAccountGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
                if (!list.isEmpty() && list.size() == 2) {
                    accountID = Long.parseLong(list.get(0).toString());
                }
            } else {
                List<Object> list = tplEntryCompiler.getAccountGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
                if (!list.isEmpty() && list.size() == 2) {
                    String number = list.get(1).toString();
                    AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(context, String.valueOf(number), acctOrgID, this.taskContext.getBookInfo().getAccountTableId(), voucherHeader.getBookedDate());
                    if (accountview != null) {
                        accountID = accountview.getId();
                    }
                }
            }
        }
        // Also reached for an unknown source type, since no branch above touches accountID then.
        if (accountID == 0) {
            writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, ResManager.loadKDString("获取科目出错，请检查凭证模板科目相关配置 ", "AccountSetHandle_0", "fi-ai-mservice", new Object[0]));
            return;
        }
        AccountView tpAccountView;
        // Any exception from loading or reading the account becomes a warning that quotes its
        // message when it has one. A non-leaf account is reported and stops here. Otherwise the
        // cash flag is true when the account is cash, bank or cash-equivalent.
        try {
            tpAccountView = BaseDataLoader.loadAccount(this.taskContext.getBuildVchContext(), accountID);
            //校验科目是否非明细科目
            if (!tpAccountView.isIsleft()) {
                writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, ResManager.loadKDString("获取科目为非明细科目，请检查凭证模板科目相关配置。 ", "AccountSetHandle_8", "fi-ai-mservice", new Object[0]));
                return;
            }
            voucherEntryRow.setCashAcct(tpAccountView.isIscash() || tpAccountView.isIsbank() || tpAccountView.isIscashequivalent());

        } catch (Exception ex) {
            writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, ex.getMessage() == null ? ResManager.loadKDString("查询科目出错，请检查科目相关配置", "AccountSetHandle_1", "fi-ai-mservice", new Object[0]) : String.format(ResManager.loadKDString("查询科目出错，请检查科目相关配置: %s", "AccountSetHandle_2", "fi-ai-mservice", new Object[0]), ex.getMessage()));
            return;
        }
        // Example: the template yields account 1001 owned by org 10 while the book's accounting
        // org is 20. The account's number is looked up for org 20, and if found, its id and cash
        // flag replace the first ones. If not found, the report names the number and org 20's
        // name, and the cash flag set above stays on the row.
        long tpOrgID = tpAccountView.getOrgid();
        //校验科目所属核算主体和传的核算主体不一致
        if (tpOrgID != acctOrgID) {
            String tpNumber = tpAccountView.getNumber();
            AccountView newAView = BaseDataLoader.loadAccountByNumAndOrg(this.taskContext.getBuildVchContext(), tpNumber, acctOrgID, this.taskContext.getBookInfo().getAccountTableId(), voucherHeader.getBookedDate());
            if (newAView == null) {
                Org acctOrg = BaseDataLoader.loadOrg(this.taskContext.getBuildVchContext(), acctOrgID);
                writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, String.format(ResManager.loadKDString("根据凭证模板获取到的科目编码[%1$s]在核算主体[%2$s]对应科目表中没有匹配的会计科目", "AccountSetHandle_3", "fi-ai-mservice", new Object[0]), tpNumber, acctOrg.getName()));
                return;
            }
            accountID = newAView.getId();
            voucherEntryRow.setCashAcct(newAView.isIscash() || newAView.isIsbank() || newAView.isIscashequivalent());

            tpAccountView = newAView;
        }
        // Runs only when the assist handle returns flex data. The account is reloaded by the
        // possibly swapped id. For each of its assist fields, in the account's order, the first
        // entry whose propId matches ignoring case is kept and the rest are dropped, e.g. account
        // fields [customer, dept] with data [dept, project] keep only dept. The kept set becomes
        // the row's group flex data, and each value is copied into the row's flex map by propId.
        AsstGetHandle asstHandle = tplEntryCompiler.getAsstGetHandle();
        FlexEntireData fed = asstHandle.GetVchFldValue(fldProperties, sourceRow, extRow);
        if (accountID != 0 && fed.getFlexDatas().size() > 0) {
            AccountView acct = BaseDataLoader.loadAccount(this.taskContext.getBuildVchContext(), accountID);
            List<FlexData> flexList = new ArrayList<>();
            for (String flexCode : acct.getAsstactitemFlexFields()) {
                Iterator iter = fed.getFlexDatas().iterator();
                while (iter.hasNext()) {
                    FlexData fd = (FlexData) iter.next();
                    if (fd.getPropId().equalsIgnoreCase(flexCode)) {
                        flexList.add(fd);
                        break;
                    }
                }
            }
            fed.setFlexDatas(flexList);
            voucherEntryRow.setGrpFlexData(fed);
            for (FlexData flex : flexList) {
                voucherEntryRow.getFlexData().put(flex.getPropId(), flex.getValue());
            }
        }
        // Expire date and business number are set from their handles whatever the assist result,
        // and the account id is set on the row only after both.
        VchExpireDateGetHandle expireHandle = tplEntryCompiler.getExpireGetHandle();
        Date expireDate = expireHandle.GetVchFldValue(fldProperties, sourceRow, extRow);
        voucherEntryRow.setExpireDate(expireDate);

        BusinessNumGetHandle businessNumHandle = tplEntryCompiler.getBusinessNumGetHandle();
        voucherEntryRow.setBusinessNum(businessNumHandle.GetVchFldValue(fldProperties, sourceRow, extRow));

        //设置科目ID
        voucherEntryRow.setAccountId(accountID);
    }
}
