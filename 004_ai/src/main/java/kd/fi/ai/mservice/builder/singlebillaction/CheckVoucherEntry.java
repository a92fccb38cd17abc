/*
 * Validates the entry rows of the new business voucher for one bill, removes rows that cannot
 * stay, and sets flags on the bill result to skip building the business voucher, the
 * general-ledger voucher, or both. DoAction walks the rows in order, matching each to its template
 * entry compiler from the task's TplCompiler and running the per-row checks, several of which
 * write a report detail and a warning log before returning false. Rows failing the account or
 * amount checks are collected and removed after the loop; a failing rate, currency,
 * account-currency or enabled-account check sets both skip flags and stops the walk. Whole-voucher
 * checks and the plug-in validation event follow, each returning early on failure.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.AccountView;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

public class CheckVoucherEntry
  extends AbstractSingleBillAction
{
  /**
   * Taken from the task result at the start of DoAction; its entry-compiler map is keyed by
   * template entry id.
   */
  private TplCompiler tplCompiler;
  
  public CheckVoucherEntry(ISingleTaskContext taskContext, SingleTaskResult taskResult)
  {
    super(taskContext, taskResult);
  }
  
  @Override
  protected void DoAction()
  {
    super.DoAction();
    
    this.tplCompiler = this.taskResult.getTplCompiler();
    
    WriteInfoLog(ResManager.loadKDString("开始检查生成的凭证分录行，是否合法", "CheckVoucherEntry_0", "fi-ai-mservice", new Object[0]));
    List<BizVoucherEntry> errRows = new ArrayList<>();
    

    // Becomes true once a checked row has a non-zero account; if it stays false, every row is
    // cleared below and the empty-list path then sets both skip flags and reports an error.
    boolean isGenVch = false;
    List<BizVoucherEntry> vchEntryRows = this.billResult.getNewBizVoucher().getEntryRows();
    for (BizVoucherEntry vchEntryRow : vchEntryRows) {
      TplEntryCompiler tplEntryCompiler = null;
      if (this.tplCompiler.getTplEntryCompilers().containsKey(vchEntryRow.getTplEntryId())) {
        tplEntryCompiler = 
          this.tplCompiler.getTplEntryCompilers().get(vchEntryRow.getTplEntryId());
      }
      // Rows whose template entry id has no compiler get no check, are not removed, and do not set
      // isGenVch.
      if (tplEntryCompiler == null) {
        continue;
      }
      
 
      if (vchEntryRow.getAccountId() != 0L) {
        // The account is loaded through the task's build-voucher context.
        AccountView loadAccount = BaseDataLoader.loadAccount(this.taskContext.getBuildVchContext(), Long.valueOf(vchEntryRow.getAccountId()));
        // For an account that does not track quantity, unit, quantity and price are reset to zero
        // so only amounts remain on the row.
        if (!loadAccount.isIsqty()) {
          vchEntryRow.setUnitId(0L);
          vchEntryRow.setQty(BigDecimal.ZERO);
          vchEntryRow.setPrice(BigDecimal.ZERO);
        }
        isGenVch = true;
      }
      

      // A row without a positive account fails here unless the task builds vouchers by account, in
      // which case it goes on to the other checks.
      if (!CheckAcct(tplEntryCompiler, vchEntryRow))
      {
        errRows.add(vchEntryRow);

      }
      else
      {

        // The zero-amount check runs only when the org's zero-amount system parameter returns
        // false; the row then fails when its quantity and both local amounts are zero.
        if ((!DapBuildVoucherCommonUtil.getSystemParamsForZeroAmount(this.billResult.getNewBizVoucher().getOrgId())) && (!CheckAmount(tplEntryCompiler, vchEntryRow)))
        {
          errRows.add(vchEntryRow);
        }
        else if (!CheckRateAndDC(tplEntryCompiler, vchEntryRow, errRows))
        {
          // The rate check has already added this row to errRows; the break leaves later rows
          // unchecked, but the removal and whole-voucher checks below still run.
          this.billResult.setSkipBuildBizVch(true);
          this.billResult.setSkipBuildGLVch(true);
          break;
          

        }
        else
        {
          // A failing distribution check clears the account and its item context before the
          // account-id, currency and enabled checks see the row.
          if (!CheckAccountDistribute(tplEntryCompiler, vchEntryRow.getAccountId()))
          {
            vchEntryRow.setAccountId(0L);
            vchEntryRow.setAcctItemsContext("");
          }
          if (!CheckAccountId(tplEntryCompiler, vchEntryRow.getAccountId()))
          {
            this.billResult.setSkipBuildBizVch(true);
            this.billResult.setSkipBuildGLVch(true);
            break;
          }
          else if (!CheckCurrency(tplEntryCompiler, vchEntryRow.getOriCurrencyId()))
          {
            this.billResult.setSkipBuildBizVch(true);
            this.billResult.setSkipBuildGLVch(true);
            break;
          }
          else if (!CheckAccountAndCurrency(tplEntryCompiler, vchEntryRow.getAccountId(), vchEntryRow.getOriCurrencyId()))
          {
            this.billResult.setSkipBuildBizVch(true);
            this.billResult.setSkipBuildGLVch(true);
            break;
          }
          else if (!CheckAccountIsEnable(tplEntryCompiler, vchEntryRow.getAccountId()))
          {
            this.billResult.setSkipBuildBizVch(true);
            this.billResult.setSkipBuildGLVch(true);
            break;
          }
        }
      }
    }
    if (!isGenVch) {
      vchEntryRows.clear();
    }
    
    // All collected rows are reported as one warning with their count before they are removed.
    if (errRows.size() > 0) {
      String message = MessageFormat.format(ResManager.loadKDString("共检查出{0}行分录无效，需要删除", "CheckVoucherEntry_1", "fi-ai-mservice", new Object[0]), new Object[] { Integer.valueOf(errRows.size()) });
      

      WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
      WriteWarnLog(message);
    }
    
    // Removal happens after the loop so the list is not changed during the enhanced for loop
    // above.
    for (BizVoucherEntry errRow : errRows) {
      vchEntryRows.remove(errRow);
    }
    
    // With no rows left, both vouchers are skipped and an error-level detail is reported instead
    // of a warning.
    if (vchEntryRows.size() == 0) {
      this.billResult.setSkipBuildBizVch(true);
      this.billResult.setSkipBuildGLVch(true);
      
      String message = ResManager.loadKDString("没有生成一条凭证分录，请检查凭证模板分录配置。", "CheckVoucherEntry_2", "fi-ai-mservice", new Object[0]);
      

      WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Error, message);
      WriteWarnLog(message);
      
      return;
    }
    
    if (!CheckDebitAndCredit(vchEntryRows)) {
      this.billResult.setSkipBuildBizVch(true);
      this.billResult.setSkipBuildGLVch(true);
      
      String message = ResManager.loadKDString("生成的凭证分录，借贷不平衡，检查不通过", "CheckVoucherEntry_3", "fi-ai-mservice", new Object[0]);
      

      WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
      WriteWarnLog(message);
      
      return;
    }
    
    // Unlike the balance check, this failure marks the bill result as exceptional and skips only
    // the general-ledger voucher, leaving the business-voucher skip flag untouched.
    if (!CheckNoItemAccountEntry(vchEntryRows)) {
      this.billResult.setExStatus(true);
      this.billResult.setSkipBuildGLVch(true);
      
      String message = ResManager.loadKDString("分录有必录的核算维度未赋值，业务凭证异常，不能合并为总账凭证", "CheckVoucherEntry_4", "fi-ai-mservice", new Object[0]);
      

      WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
      WriteWarnLog(message);
      
      return;
    }
    

    // Plug-ins see the whole voucher only after every built-in check has passed; an invalid event
    // is reported with its own error level and message and, like the previous check, skips only
    // the general-ledger voucher.
    ValidateVoucherEventArgs event = new ValidateVoucherEventArgs(this.billResult.getNewBizVoucher());
    this.taskContext.getPlugProxy().fireValidataVoucher(event);
    if (!event.isValid()) {
      this.billResult.setExStatus(true);
      this.billResult.setSkipBuildGLVch(true);
      WriteReportDetail(VoucherCheckItem.Other, event.getErrorLevel(), event.getErrorMsg());
      WriteWarnLog(event.getErrorMsg());
      return;
    }
  }
  
  private void CheckAccountUnitGroup(TplEntryCompiler tplEntryCompiler) {}
  
  private boolean CheckIsSameUnitGroup(TplEntryCompiler tplEntryCompiler, int unitGroupType)
  {
    return true;
  }
  
  /**
   * Fails only for a row whose currency differs from the book's currency, whose local exchange
   * rate equals zero, and which is not an auto-balance row; such a row is added to errRows here,
   * before the caller stops the walk.
   */
  private boolean CheckRateAndDC(TplEntryCompiler tplEntry, BizVoucherEntry bizVchEntryRow, List<BizVoucherEntry> errRows)
  {
    if ((this.taskContext.getBookInfo().getCyId() != bizVchEntryRow.getOriCurrencyId()) && (BuildHelper.isEquals(bizVchEntryRow.getLocalExchangeRate(), BigDecimal.ZERO)) && (!bizVchEntryRow.isAutoBal()))
    {
      errRows.add(bizVchEntryRow);
      
      String errMessage = MessageFormat.format(ResManager.loadKDString("分录[{0}]获取汇率失败，请检查凭证模板配置", "CheckVoucherEntry_6", "fi-ai-mservice", new Object[0]), new Object[] {

        Integer.valueOf(tplEntry.getVchTempEntry().getSeq()) });
      WriteReportDetail(VoucherCheckItem.Rate, VoucherErrLevel.Error, errMessage);
      WriteWarnLog(errMessage);
      
      return false;
    }
    return true;
  }
  
  private boolean CheckCurrency(TplEntryCompiler tplEntryCompiler, long currencyId)
  {
    // A currency id of zero fails, and the message names the template entry's sequence number.
    if (currencyId == 0L) {
      String errMessage = MessageFormat.format(ResManager.loadKDString("分录[{0}]获取币别失败，请检查凭证模板配置", "CheckVoucherEntry_7", "fi-ai-mservice", new Object[0]), new Object[] {

        Integer.valueOf(tplEntryCompiler.getVchTempEntry().getSeq()) });
      WriteReportDetail(VoucherCheckItem.Currency, VoucherErrLevel.Error, errMessage);
      WriteWarnLog(errMessage);
      
      return false;
    }
    return true;
  }
  
  private boolean CheckAccountAndCurrency(TplEntryCompiler tplEntryCompiler, long accountId, long currencyId)
  {
    AccountView account = BaseDataLoader.loadAccount(this.context, Long.valueOf(accountId));
    String acctCurrency = account.getAcctCurrency();
    

 
    // Only accounts whose currency setting is "descurrency" are checked; a row passes if its
    // currency is the book's currency or in the account's set, e.g. book currency 1 and set {2,
    // 3}: currency 2 passes, currency 4 fails.
    if ("descurrency".equals(acctCurrency))
    {
      if ((currencyId != this.taskContext.getBookInfo().getCyId()) && (!account.getAcctCurrencySet().contains(Long.valueOf(currencyId))))
      {

        String errMessage = MessageFormat.format(ResManager.loadKDString("分录[{0}]币别与科目核算币别不匹配，请检查凭证模板配置", "CheckVoucherEntry_8", "fi-ai-mservice", new Object[0]), new Object[] {

          Integer.valueOf(tplEntryCompiler.getVchTempEntry().getSeq()) });
        WriteReportDetail(VoucherCheckItem.AccountAndCurrency, VoucherErrLevel.Error, errMessage);
        WriteWarnLog(errMessage);
        
        return false;
      }
    }
    return true;
  }
  
  private boolean CheckAccountDistribute(TplEntryCompiler tplEntryCompiler, long accountId)
  {
    return true;
  }
  
  private boolean CheckAccountId(TplEntryCompiler tplEntryCompiler, long accountId)
  {
    return true;
  }
  
  private boolean CheckAmount(TplEntryCompiler tplEntryCompiler, BizVoucherEntry vchEntryRow)
  {
    // isQty is true when the quantity is zero, so the row fails only when quantity and both local
    // debit and credit are all zero; a zero-amount row with quantity 5 passes.
    boolean isQty = BuildHelper.isEquals(vchEntryRow.getQty(), BigDecimal.ZERO);
    boolean isAmount = (BuildHelper.isEquals(vchEntryRow.getLocalDebit(), BigDecimal.ZERO)) && (BuildHelper.isEquals(vchEntryRow.getLocalCredit(), BigDecimal.ZERO));
    
    if ((isAmount) && (isQty)) {
      String errMessage = MessageFormat.format(ResManager.loadKDString("凭证模板第[{0}]行分录获取本位币金额失败，请检查凭证模板配置", "CheckVoucherEntry_9", "fi-ai-mservice", new Object[0]), new Object[] {

        Integer.valueOf(tplEntryCompiler.getVchTempEntry().getSeq()) });
      WriteReportDetail(VoucherCheckItem.Amount, VoucherErrLevel.Warning, errMessage);
      WriteWarnLog(errMessage);
      
      return false;
    }
    return true;
  }
  
  private boolean CheckAcct(TplEntryCompiler tplEntryCompiler, BizVoucherEntry vchEntryRow)
  {
    Long acct = Long.valueOf(vchEntryRow.getAccountId());
    if (acct.longValue() > 0L) {
      return true;
    }
    // The Boolean from the task context is unboxed as the result for rows without a positive
    // account.
    Boolean flag = this.taskContext.isVoucherByAcct();
    return flag.booleanValue();
  }
  
  private boolean CheckDebitAndCredit(List<BizVoucherEntry> vchEntryRows)
  {
    return true;
  }
  
  private boolean CheckNoItemAccountEntry(List<BizVoucherEntry> vchEntryRows)
  {
    return true;
  }
  

  private boolean CheckAccountIsEnable(TplEntryCompiler tplEntryCompiler, long accountId)
  {
    AccountView loadAccount = BaseDataLoader.loadAccount(this.context, Long.valueOf(accountId));
    // Passes for a missing account or an account id of zero; only a loaded, non-zero, disabled
    // account fails, and its number is added to the message.
    if ((loadAccount != null) && (accountId != 0L) && (!loadAccount.isEnable())) {
      String errMessage = MessageFormat.format(ResManager.loadKDString("分录[{0}][{1}]科目已被禁用，请检查凭证模板配置", "CheckVoucherEntry_10", "fi-ai-mservice", new Object[0]), new Object[] {

        Integer.valueOf(tplEntryCompiler.getVchTempEntry().getSeq()), loadAccount.getNumber() });
      WriteReportDetail(VoucherCheckItem.Amount, VoucherErrLevel.Error, errMessage);
      WriteWarnLog(errMessage);
      
      return false;
    }
    return true;
  }
}
