/*
 * Validates a business voucher on save. validate hands each data entity to the inherited
 * validateHandle. baseValidate requires a bill number. entryValidate walks the entry rows: it runs
 * per-row checks and adds each row into one BizVoucherValidatorParam (debit/credit totals,
 * account-type flags, cash-flow sums). After the loop it checks the debit/credit balance and the
 * mix of accounts. The currency field is instance state, reset at the start of each entryValidate,
 * so calls on one instance share it.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.StringUtils;
import kd.fi.ai.BizVoucherValidatorParam;
import kd.fi.ai.BussinessVoucher;
import kd.fi.ai.util.GLUtil;

/**
 * 业务凭证保存服务端校验
 * 1、凭证编码是否填写
 * 2、分录是否存在
 * 3、借贷方金额汇总相等
 */
public class BizVoucherSaveValidator extends BaseBizVoucherValidator {

    /**
     * Holds the currency id of the first row seen while the original-currency check is still on; 0
     * means no row has been recorded yet.
     */
    private Long currencyIdForCheckOriAmount = 0L;

    public BizVoucherSaveValidator() {
        // init is inherited and runs once, when the validator is built.
        this.init();
    }

    @Override
    public void validate() {
        // Entities are handled one at a time, in order; problems are reported through addMessage
        // or the error and entry message buffers.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validateHandle(dataEntity);
        }
    }

    @Override
    protected void baseValidate(DynamicObject vo) {
        // 校验凭证编码
        String billno = vo.getString("billno");
        // An empty billno appends to the shared error buffer rather than calling addMessage, and
        // the check stops at that point.
        if (StringUtils.isEmpty(billno)) {
            this.getErrorMsg().append(ResManager.loadKDString("凭证编码不能为空。",
                    "BizVoucherSaveValidator_0", "fi-ai-opplugin", new Object[0]));
            return;
        }

    }

    @Override
    public void entryValidate(ExtendedDataEntity extDataEntity) {
        DynamicObject vo = extDataEntity.getDataEntity();
        DynamicObjectCollection entries = vo.getDynamicObjectCollection("entryentity");
        // 不允许没有分录
        if (entries.size() == 0) {
            this.addMessage(extDataEntity, ResManager.loadKDString("凭证分录不允许为空。",
                    "BizVoucherSaveValidator_1", "fi-ai-opplugin", new Object[0]));
            return;
        }

        long orgId = vo.getLong(BussinessVoucher.id_("org"));
        BizVoucherValidatorParam bizVoucherParam = new BizVoucherValidatorParam();
        // A sourcetype of "2" switches the original-currency check off from the start; otherwise
        // the rows and the org parameter decide it later.
        boolean checkOriAmount = !"2".equals(extDataEntity.getDataEntity().getString("sourcetype"));
        bizVoucherParam.setCheckOriAmount(checkOriAmount);
        // 本位币精度
        int amtprecision = vo.getDynamicObject("localcur").getInt("amtprecision");
        int counts = 0;
        boolean includeBNAccount = false;
        // Cleared per voucher so the currency of an earlier voucher cannot switch off this
        // voucher's check.
        currencyIdForCheckOriAmount = 0L;
        for (DynamicObject entry : entries) {
            // Quantity and price messages go to the entry message buffer, not through addMessage.
            Optional<String> msg = BizVoucherEntryQtyAndPriceValidator.validate(orgId, entry);
            BizVoucherEntryQtyAndPriceValidator.appendEntryMsg(this.getEntryMsg(), msg);
            // setCheckOriAmountParam still adds up a row whose account is missing.
            // setCheckCashFlowParam reports that row and returns before its sums, and
            // checkExpireDate skips it.
            this.setCheckOriAmountParam(bizVoucherParam, entry);
            this.setCheckCashFlowParam(bizVoucherParam, amtprecision, entry, extDataEntity);
            this.checkExpireDate(entry, vo.getDate("bizdate"), extDataEntity);
            DynamicObject entryAcct = (DynamicObject) entry.get("account");
            // A null account marks neither kind; only a present account whose bw flag is false
            // counts toward includeBNAccount.
            if (entryAcct != null && !entryAcct.getBoolean("bw")) {
                includeBNAccount = true;
            }
            // counts includes rows with a missing account, so such rows still count toward the
            // two-row rule.
            counts++;
        }
        // 校验原币
        if (bizVoucherParam.isCheckOriAmount()) {
            // The org parameter is read only if the check survived the rows. It stays on when
            // sourcetype is not "2" and all rows share one currency. Rows in two currencies switch
            // it off, and the parameter is then not consulted.
            checkOriAmount = GLUtil.getBooleanParam("checkoriamount", orgId, false);
            bizVoucherParam.setCheckOriAmount(checkOriAmount);
        }
        // 检查金额合法性
        checkVoucherAmount(bizVoucherParam, extDataEntity, orgId);
        // 检查分录, 不允许同时包含表内科目与表外科目，不含表外科目时至少需要两条分录
        boolean includeBWAccount = bizVoucherParam.isIncludeBWAccount();
        // Example: one row whose account lacks the bw flag gives "at least two entries"; one bw
        // row alone passes the count rule.
        checkAccountEntry(counts, includeBNAccount, includeBWAccount, extDataEntity);

        OperateOption option = this.getOption();
        option.containsVariable("noVerifyBal");
    }

    /**
     * 检查分录合法性，并汇总现金流量校验所需的参数
     */
    private void setCheckCashFlowParam(BizVoucherValidatorParam bizParam, int amtprecision, DynamicObject entry,
                                       ExtendedDataEntity extDataEntity) {
        // Reports the row's own problems, then sets the "any row has" flags on bizParam and adds
        // this row into cashAmt slots 0 to 4, which are kept across all rows.
        DynamicObject mainItem = entry.getDynamicObject("maincfitem");
        DynamicObject suppItem = entry.getDynamicObject("supcfitem");
        BigDecimal mainCFAmt = entry.getBigDecimal("maincfamount");
        BigDecimal suppCFAmt = entry.getBigDecimal("supfamount");
        DynamicObject acct = (DynamicObject) entry.get("account");
        int seq = entry.getInt("seq");
        // The seq argument is passed to a text with no placeholder. The return skips every row
        // check and every flag or sum update below.
        if (null == acct) {
            this.addMessage(extDataEntity, String.format(ResManager.loadKDString("科目未填写。",
                    "BizVoucherSaveValidator_2", "fi-ai-opplugin", new Object[0]), seq));
            return;
        }
        BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
        BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
        BigDecimal creditOri = entry.getBigDecimal("creditori");
        BigDecimal debitOri = entry.getBigDecimal("debitori");
        BigDecimal quantity = entry.getBigDecimal("quantity");
        BigDecimal price = entry.getBigDecimal("price");
        String vdesc = entry.getString("edescription");
        String accountNumber = entry.getString("account.number");

        // 校验凭证摘要
        if (StringUtils.isEmpty(vdesc)) {
            this.addMessage(extDataEntity, String.format(
                    ResManager.loadKDString("第%1$s行，科目 %2$s：摘要未填写",
                            "BizVoucherSaveValidator_3", "fi-ai-opplugin", new Object[0]), seq, accountNumber));
        }

        // 校验汇率
        BigDecimal rate = entry.getBigDecimal("localrate");
        if (rate != null && rate.compareTo(BigDecimal.ZERO) < 0) {
            this.addMessage(extDataEntity,
                    String.format(
                            ResManager.loadKDString("第%1$s行，科目 %2$s：汇率不能为负数。", "BizVoucherSaveValidator_4", "fi-ai-opplugin", new Object[0]), seq,
                            accountNumber));
        }

        // Both local amounts zero while either original amount is non-zero; the side of the amount
        // does not matter.
        if (creditLoc.signum() == 0 && debitLoc.signum() == 0
                && (creditOri.signum() != 0 || debitOri.signum() != 0)) {
            this.addMessage(extDataEntity,
                    String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：不允许原币金额不为零、本位币金额为零。", "BizVoucherSaveValidator_5", "fi-ai-opplugin", new Object[0]),
                            seq, accountNumber));
        }

        // A side counts as filled if either its original or its local amount is non-zero. Example:
        // debitori 100 with creditlocal 5 is reported.
        if ((creditOri.signum() != 0 || creditLoc.signum() != 0) && (debitOri.signum() != 0 || debitLoc.signum() != 0)) {
            this.addMessage(extDataEntity,
                    String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：借贷方都有值。", "BizVoucherSaveValidator_6", "fi-ai-opplugin", new Object[0]),
                            seq, accountNumber));
        }
        // For isqty accounts the same condition as the check above is tested again, so such a row
        // gets both messages.
        if (acct.getBoolean("isqty")) {
            if ((creditOri.signum() != 0 || debitOri.signum() != 0)
                    && (creditLoc.signum() == 0 && debitLoc.signum() == 0)) {
                addMessage(extDataEntity, String.format(
                        ResManager.loadKDString("第%1$s行，科目 %2$s：不允许原币有值本位币为零。", "BizVoucherSaveValidator_7", "fi-ai-opplugin", new Object[0]),
                        seq, accountNumber));
            }
        }

        // 校验单价、数量与实际发生额是否一致
        int priceprecision = entry.getDynamicObject("currency").getInt("priceprecision");
        // Checked only when price × quantity is positive. It is reported only if none of four
        // matches holds: the product rounded to the local precision equals debitori or creditori,
        // or either original divided by quantity at price precision equals price. Example: price
        // 3.333, quantity 3, amtprecision 2 gives 9.999 → 10.00; creditori 10 matches, because
        // compareTo ignores scale.
        if (price.multiply(quantity).doubleValue() > 0 && price.multiply(quantity).setScale(amtprecision, RoundingMode.HALF_UP).compareTo(debitOri) != 0
                && price.multiply(quantity).setScale(amtprecision, RoundingMode.HALF_UP).compareTo(creditOri) != 0
                && creditOri.divide(quantity, priceprecision, RoundingMode.HALF_UP).compareTo(price) != 0
                && debitOri.divide(quantity, priceprecision, RoundingMode.HALF_UP).compareTo(price) != 0){
            this.addMessage(extDataEntity, String.format(
                    ResManager.loadKDString("第%1$s行，科目 %2$s：单价、数量与实际发生额不一致。", "BizVoucherSaveValidator_8", "fi-ai-opplugin", new Object[0]),
                    seq, accountNumber));
        }

        // These flags only go from false to true, so they record whether any row so far had the
        // property.
        if (!bizParam.isMainCF() && null != mainItem) {
            bizParam.setMainCF(true);
        }
        if (!bizParam.isSuppCF() && null != suppItem) {
            bizParam.setSuppCF(true);
        }
        boolean isCash = GLUtil.isCashAcct(acct);
        boolean isPL = GLUtil.isPLAcct(acct);
        if (!bizParam.isHashCash() && isCash) {
            bizParam.setHashCash(true);
        }
        if (!bizParam.isHasPL() && isPL) {
            bizParam.setHasPL(true);
        }

        // Set once any row's account is neither a cash account nor a profit-and-loss account.
        if (!bizParam.isNotC_NotPL() && !isPL && !isCash) {
            bizParam.setNotC_NotPL(true);
        }
        BigDecimal[] cashAmt = bizParam.getCashAmt();
        if (isCash) {
            // Net debit of cash accounts in local currency; a credit row lowers it.
            cashAmt[0] = cashAmt[0].add(debitLoc).subtract(creditLoc);// 所有现金科目之和（本位币）
        }
        if (null != mainItem) {
            // cashAmt[1]  字段用途：现金流量主项目金额
            boolean in = true;
            // Only direction "o" counts as outflow; any other value, null included, is added as
            // inflow. Example: inflow 50 plus outflow 20 gives 30.
            if ("o".equals(mainItem.getString("direction"))) {
                in = false;
            }
            cashAmt[1] = in ? cashAmt[1].add(mainCFAmt) : cashAmt[1].subtract(mainCFAmt);// 所有主项目合计，流入为正
            // cashAmt[2]  字段用途：经营活动主项目金额
            boolean isDealactivity = mainItem.getBoolean("isdealactivity");
            if (isDealactivity) {
                cashAmt[2] = in ? cashAmt[2].add(mainCFAmt) : cashAmt[2].subtract(mainCFAmt);
            }
            // needDesign is raised when a main-item row is profit-and-loss but not an operating
            // item, or is not profit-and-loss but is an operating item.
            if (!bizParam.isNeedDesign()) {
                if (isPL) {
                    if (!isDealactivity) {
                        // 是损益但不是经营流量
                        bizParam.setNeedDesign(true);
                    }
                } else {
                    if (isDealactivity) {
                        // 不是损益且是经营流量
                        bizParam.setNeedDesign(true);
                    }
                }
            }
            if (!bizParam.isPlMainCf() && isPL) {
                bizParam.setPlMainCf(true);
            }
        } else if (!isCash && bizParam.isHashCash() && !bizParam.isNeedDesign()) {
            // 不是现金科目且凭证已有现金科目且未标识
            bizParam.setNeedDesign(true);
        }
        if (isPL) {
            // Net credit of profit-and-loss accounts in local currency, the opposite sign to slot
            // 0.
            cashAmt[3] = cashAmt[3].add(creditLoc).subtract(debitLoc);// 所有损益科目金额合计
        }
        if (null != suppItem) {
            // Supplementary items are summed without regard to any direction.
            cashAmt[4] = cashAmt[4].add(suppCFAmt);// 所有辅助项目合计
        }
    }

    /**
     * 检查科目到期日
     */
    private void checkExpireDate(DynamicObject entry, Date bizDate, ExtendedDataEntity extDataEntity) {
        // Only accounts with the accheck flag need an expiry date; a missing account is skipped.
        DynamicObject acct = (DynamicObject) entry.get("account");
        // 如果科目核算往来，分录上应该填写到期日
        if (acct != null && acct.getBoolean("accheck")) {
            Date expireDate = entry.getDate("expiredate");
            // The row number shown here is seq plus one, while the other messages show seq itself.
            int entrySeq = entry.getInt("seq") + 1;
            if (null == expireDate) {
                this.addMessage(extDataEntity,
                        String.format(ResManager.loadKDString("第%d行，往来科目的到期日未填写。",
                                "BizVoucherSaveValidator_11", "fi-ai-opplugin", new Object[0]), entrySeq));
            } else {
                // The expiry date is moved to 23:59:59 of its day in the default time zone. An
                // expiry on the same day as bizdate therefore passes, and only an earlier day
                // fails.
                Calendar c = Calendar.getInstance();
                c.setTime(expireDate);
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);
                if (c.getTime().before(bizDate)) {
                    this.addMessage(extDataEntity,
                            String.format(ResManager.loadKDString("第%d行，到期日不能在业务日期之前。",
                                    "BizVoucherSaveValidator_12", "fi-ai-opplugin", new Object[0]), entrySeq));
                }
            }
        }
    }

    /**
     * Adds the row into amounts, where [0] is debit and [1] is credit, and [x][0] is original
     * while [x][1] is local. It also notes bw accounts and narrows the original-currency check to
     * a single currency.
     */
    private void setCheckOriAmountParam(BizVoucherValidatorParam bizParam, DynamicObject entry) {
        BigDecimal creditOri = entry.getBigDecimal("creditori");
        BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
        BigDecimal debitOri = entry.getBigDecimal("debitori");
        BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
        BigDecimal[][] amounts = bizParam.getAmounts();
        // The side is chosen only by creditlocal: zero sends the row's debit amounts to the debit
        // totals, and anything else sends its credit amounts to the credit totals.
        if (creditLoc.signum() == 0) {// 借方
            amounts[0][0] = amounts[0][0].add(debitOri);
            amounts[0][1] = amounts[0][1].add(debitLoc);
        } else {// 贷方
            amounts[1][0] = amounts[1][0].add(creditOri);
            amounts[1][1] = amounts[1][1].add(creditLoc);
        }

        DynamicObject acct = (DynamicObject) entry.get("account");
        // 存在表外科目
        if (acct != null && acct.getBoolean("bw")) {
            bizParam.setIncludeBWAccount(true);
        }
        Long currencyID = entry.getLong("currency.id");
        // The currency id is tracked across the rows of one voucher; it is reset to 0 per voucher.
        if (bizParam.isCheckOriAmount() && currencyIdForCheckOriAmount == 0) {
            currencyIdForCheckOriAmount = currencyID;
        } else if (bizParam.isCheckOriAmount() && !currencyIdForCheckOriAmount.equals(currencyID)) {
            bizParam.setCheckOriAmount(false);
        }
    }

    private void checkAccountEntry(int counts, boolean includeBNAccount, boolean includeBWAccount,
                                   ExtendedDataEntity extDataEntity) {
        /*
         * 检查分录, 不允许同时包含表内科目与表外科目，不含表外科目时至少需要两条分录
         * includeBNAccount=true 包含表内科目, includeBWAccount=true 包含表外科目
         */
        if (includeBNAccount && includeBWAccount) {
            this.addMessage(extDataEntity, ResManager.loadKDString("同一凭证不允许同时包含表内科目与表外科目。",
                    "BizVoucherSaveValidator_18", "fi-ai-opplugin", new Object[0]));
        }
        // The two-row minimum applies only when no row has a bw account.
        if (!includeBWAccount) {
            if (counts < 2) {
                this.addMessage(extDataEntity, ResManager.loadKDString("凭证应该至少存在两条分录。",
                        "BizVoucherSaveValidator_19", "fi-ai-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Two cases skip the local balance. The first is a voucher with a bw account while the org
     * parameter checkbwaccount is false. The second is equal local totals. In both, the original
     * totals are compared only if that check is on and the bw exemption does not apply. Unequal
     * local totals report only the local message. Example: local 100/100, no bw, check on,
     * original 90/100 reports the original mismatch.
     */
    private void checkVoucherAmount(BizVoucherValidatorParam bizParam, ExtendedDataEntity extDataEntity, Long orgId) {
        boolean checkBwAccount = GLUtil.getBooleanParam("checkbwaccount", orgId, false);
        if ((bizParam.isIncludeBWAccount() && !checkBwAccount)
                || bizParam.getAmounts()[0][1].compareTo(bizParam.getAmounts()[1][1]) == 0) {
            if (bizParam.isCheckOriAmount() && (!bizParam.isIncludeBWAccount() || checkBwAccount)) {
                if (bizParam.getAmounts()[0][0].compareTo(bizParam.getAmounts()[1][0]) != 0) {
                    this.addMessage(extDataEntity, String.format(
                            ResManager.loadKDString(" 原币借贷不相等，借方金额%1$s，贷方金额%2$s。\n",
                                    "BizVoucherSaveValidator_21", "fi-ai-opplugin", new Object[0]),
                            bizParam.getAmounts()[0][0].toString(), bizParam.getAmounts()[1][0].toString()));
                }
            }

        } else {
            this.addMessage(extDataEntity, String.format(
                    ResManager.loadKDString(" 本位币借贷不相等，借方金额%1$s，贷方金额%2$s。",
                            "BizVoucherSaveValidator_20", "fi-ai-opplugin", new Object[0]),
                    bizParam.getAmounts()[0][1].toString(), bizParam.getAmounts()[1][1].toString()));
        }
    }
}
