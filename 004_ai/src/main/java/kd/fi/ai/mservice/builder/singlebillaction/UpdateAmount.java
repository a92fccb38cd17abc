/*
 * Fills in the original-currency amount, local (book) currency amount and exchange rate for each
 * row of a new business voucher in turn, then gives each row a debit or credit side and balances
 * the voucher. The constructor picks one of four per-row routines behind IAutoCalAmount from the
 * source bill's currency type. DoAction first reorders the rows so that direction-99 rows and the
 * first auto-balance row come last, then runs the routine on each row. After each routine,
 * CalDebitOrCredit posts the row to a side and adds it to running totals held in fields, and the
 * closing handleAutoCal step reads those totals to size a balancing row. When a row fails a rate
 * lookup or a check, the bill is marked so that neither the business voucher nor the accounting
 * voucher is built.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.AccountView;
import kd.fi.ai.ExchangeRate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 自动计算单据本币、原币，设置汇率
 */
public class UpdateAmount extends AbstractSingleBillAction {
    /**
     * Scale for local amounts. The constructor replaces this default with the digits of the book
     * currency, and setScale applies it to every local amount it rounds.
     */
    private int    localAmountDigits             = 2;
    private static final Log logger              = LogFactory.getLog(UpdateAmount.class);
    /**
     * Running local totals per side. CalDebitOrCredit adds each posted row, and handleAutoCal
     * reads them to size the balancing row and then adds that row too. Direction 1 rows feed the
     * debit total and direction -1 rows feed the credit total.
     */
    private BigDecimal debitAmountTotal          = BigDecimal.ZERO;
    private BigDecimal creditAmountTotal         = BigDecimal.ZERO;
    /**
     * Running original-currency totals, kept the same way as the local ones. When they are equal
     * and there is no auto-balance row, handleAutoCal may choose a balancing row among the
     * ordinary rows.
     */
    private BigDecimal debitAmountOri            = BigDecimal.ZERO;
    private BigDecimal creditAmountOri           = BigDecimal.ZERO;
    /**
     * Starts true and becomes false once a processed row's original currency differs from the
     * first row's. handleAutoCal then recomputes only the local amount of the balancing row
     * instead of both amounts.
     */
    private boolean    isSameOriCurrency         = true;
    /**
     * Per-row amount routine, chosen once in the constructor. Its AutoCal result says whether
     * processing may continue past the row.
     */
    private IAutoCalAmount autoCalService;// 自动计算

    /**
     * The super constructor must have set taskContext before CreateAutoCalService reads the source
     * bill's currency type. The routines read localAmountDigits only when AutoCal runs, so setting
     * it after the service is created is enough.
     */
    public UpdateAmount(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
        autoCalService = CreateAutoCalService();
        long localCurrencyId = this.taskContext.getBookInfo().getCyId();
        localAmountDigits = context.GetAmountDigits(localCurrencyId);
    }

    @Override
    protected void DoAction() {
        super.DoAction();

        // Holds the current row's AutoCal result. It is overwritten for every row, so only the
        // current row decides whether the loop stops.
        boolean exchange = true;
        BizVoucher bizVoucher = billResult.getNewBizVoucher();
        List<BizVoucherEntry> entryRows = bizVoucher.getEntryRows();
        //方向待定(99)的分录排到最后
        entryRows.sort((o1, o2) -> {
            // The comparator treats direction 99 as greater than any other direction and all other
            // pairs as equal. List.sort is stable, so rows keep their relative order inside each
            // group: directions 1, 99, -1, 99 become 1, -1, 99, 99. Fixed-direction rows are
            // therefore posted first, and the totals are complete by the time undecided rows are
            // given a side.
            if (o1.getDcDirectory() == 99 && o2.getDcDirectory() != 99) {
                return 1;
            } else if (o1.getDcDirectory() == 99 && o2.getDcDirectory() == 99) {
                return 0;
            } else if (o1.getDcDirectory() != 99 && o2.getDcDirectory() == 99) {
                return -1;
            }
            return 0;
        });

        //获取第一个自动平衡行，移到末尾处理
        BizVoucherEntry autoBalRow = null;
        // Only the first row flagged auto-balance is moved to the end of the list. Any later
        // flagged rows stay where the sort left them, and handleAutoCal checks only the last row
        // for the flag.
        int autoRowIndex = -1;
        for(int i = 0;i < entryRows.size();i++){
            BizVoucherEntry  entryRow = entryRows.get(i);
            if (entryRow.isAutoBal()) {
                autoBalRow = entryRow;
                autoRowIndex = i;
                break;
            }
        }
        // Removing by index and then appending keeps the other rows in their order. handleAutoCal
        // takes the last row of the voucher's row list as the auto-balance candidate.
        if (autoBalRow != null && autoRowIndex >= 0){
            entryRows.remove(autoRowIndex);
            entryRows.add(autoBalRow);
        }

        // Original currency of the first processed row; later rows are compared with it to
        // maintain isSameOriCurrency.
        Long oriCurrency = null;
        for (BizVoucherEntry entryRow : entryRows) {
            // Runs the routine chosen by source currency type. It may change the row's amounts,
            // rate and currency, and it returns false when a rate or an amount is missing.
            exchange = this.autoCalService.AutoCal(entryRow);
            //当自动计算汇率为True,且原币Id不等于本位币ID,且汇率等于1
            if (entryRow.getAutoCalRate()
                    && entryRow.getOriCurrencyId() != this.taskContext.getBookInfo().getCyId()
                    && BuildHelper.isEquals(entryRow.getLocalExchangeRate(),BigDecimal.ONE)
            ){
                // The row asks for an auto rate, is in a foreign currency, and its rate still
                // equals one. This is read as a missing table rate: an error is reported and the
                // row counts as failed even if AutoCal succeeded.
                String errMsg = ResManager.loadKDString("找不到汇率值，请先维护汇率", "UpdateAmount_0", "fi-ai-mservice");
                WriteReportDetail(VoucherCheckItem.Rate, VoucherErrLevel.Error,errMsg);
                WriteWarnLog(errMsg);
                exchange = false;
            }
            //科目不限币别时，原币赋值为本位币
            long oriCy = entryRow.getOriCurrencyId();
            // A currency id of 0 skips the account lookup. If the account's currency setting is
            // null or nocurrency, a foreign original currency is replaced by the book currency,
            // the rate becomes one and the original amount copies the local amount, so the row
            // reads as a book-currency row.
            if (oriCy != 0L) {
                AccountView account = BaseDataLoader.loadAccount(this.context, entryRow.getAccountId());
                String acctCurrency = account.getAcctCurrency();
                if (acctCurrency == null || "nocurrency".equals(acctCurrency)) {
                    long localCy = this.taskContext.getBookInfo().getCyId();
                    if (oriCy != localCy) {
                        entryRow.setOriCurrencyId(localCy);
                        entryRow.setLocalExchangeRate(BigDecimal.ONE);
                        entryRow.setOriAmount(entryRow.getLocalAmount());
                    }
                }
            }
            // Once a mismatch is found the comparison stops, so isSameOriCurrency only ever goes
            // from true to false. The check uses the currency after the nocurrency replacement
            // above.
            if (oriCurrency == null) {
                oriCurrency = entryRow.getOriCurrencyId();
            } else {
                if (isSameOriCurrency) {
                    isSameOriCurrency = oriCurrency.longValue() == entryRow.getOriCurrencyId();
                }
            }

            // On failure both vouchers are skipped and the remaining rows are not processed.
            // handleAutoCal below still runs on the totals collected so far.
            if (!exchange) {
                //没有成功获取到汇率
                billResult.setSkipBuildBizVch(true);//不生成业务凭证
                billResult.setSkipBuildGLVch(true);// 不生成会计凭证
                break;
            }

            //计算原币/本币的借贷方向
            CalRateByCurrency(entryRow);
            // The order matters. The rate is set to one for book-currency rows before posting,
            // posting uses the amounts AutoCal left on the row, and the rate is rounded last.
            CalDebitOrCredit(entryRow);
            handleRatePrecision(entryRow);
            //如果汇率等于1的时候，原币金额 不等于 本币金额，提示
            if (BuildHelper.isEquals(entryRow.getLocalExchangeRate(),BigDecimal.ONE) &&
                    entryRow.getLocalAmount().compareTo(entryRow.getOriAmount())!= 0){
                // This is only a warning; the row is still posted and processing continues.
                WirateAmountNotEqual();
            }
            // 原币为记账本位币时，汇率为1，原币借贷金额取本位币借贷金额
            long bookCurrencyId = this.taskContext.getBookInfo().getCyId();
            // For book-currency rows, the original debit and credit are overwritten with the local
            // ones after posting. debitAmountOri and creditAmountOri already hold the original
            // amount that CalDebitOrCredit added.
            if (entryRow.getOriCurrencyId() == bookCurrencyId ) {
                entryRow.setLocalExchangeRate(new BigDecimal(1));//设置汇率
                entryRow.setOriDebit(entryRow.getLocalDebit());
                entryRow.setOriCredit(entryRow.getLocalCredit());
            }
        }
        // Runs once after the loop, when the running totals hold every processed row.
        handleAutoCal();
    }

    /**
     * Cuts the row's rate to the precision of the rate-table entry for original to book currency
     * on the voucher's booked date. Rounding is half up and happens only when the rate has at
     * least that many decimals: 6.123456 with precision 4 becomes 6.1235, while 6.12 stays 6.12.
     */
    private void handleRatePrecision(BizVoucherEntry entryRow){
        //汇率精度处理
        ExchangeRate  rate = BaseDataLoader.loadExchangeRateEntity(this.context,taskContext.getBookInfo().getExchangeTableID(),entryRow.getOriCurrencyId(),taskContext.getBookInfo().getCyId(),this.billResult.getNewBizVoucher().getBookedDate());
        Integer ratePrecision = rate.getPrecision();
        BigDecimal exchangeRate = entryRow.getLocalExchangeRate();
        int scale = exchangeRate.scale();
        if (ratePrecision <= scale){
            exchangeRate = exchangeRate.setScale(ratePrecision, RoundingMode.HALF_UP);
            entryRow.setLocalExchangeRate(exchangeRate);
        }
    }

    /**
     * 处理自动计算
     */
    private  void  handleAutoCal(){
        // Chooses a balancing row, gives it a side and sets its amounts so that the debit and
        // credit totals meet. If that row's rate is then zero, the rate is rebuilt.
        BizVoucher bizVoucher = this.billResult.getNewBizVoucher();
        if (bizVoucher == null){
            return;
        }
        List<BizVoucherEntry> entrys = bizVoucher.getEntryRows();
        // A null row list or fewer than two rows leaves the voucher unchanged.
        if (entrys == null || entrys.size() < 2){
            // 如果分录少于2条 则不进行自动平衡
            return;
        }
        // 是否有自动平衡行
        boolean hasAutoBal = false;
        // 自动平衡行
        BizVoucherEntry  autoDirEntryRow = entrys.get(entrys.size() - 1);
        // DoAction moved the first auto-balance row to the end, so only the last row is checked.
        // If that row is not flagged, the candidate is cleared.
        if (autoDirEntryRow.isAutoBal()){
            hasAutoBal = true;
        }else{
            autoDirEntryRow = null;
        }
        // Set only when the balancing row is chosen among ordinary rows. True picks the largest
        // direction -1 row and false the largest direction 1 row.
        Boolean isDibit = null;
        // 没有自动平衡行且原币借贷相等时，从自动计算本币的分录中选取平衡行
        if (!hasAutoBal && creditAmountOri.compareTo(debitAmountOri) == 0) {
            // creditCount and debitCount count rows of direction 1 and -1. The ...One counters
            // count those rows whose template entry takes its original amount from an amount field
            // of the source bill, as decided by getTplEntryMap.
            int creditCountOne = 0;
            int debitCountOne = 0;
            int creditCount = 0;
            int debitCount = 0;
            BizVoucherEntry maxCreditEntry = null;
            BizVoucherEntry maxDebitEntry = null;
            BigDecimal maxCreditLocalAmount = BigDecimal.ZERO;
            BigDecimal maxDebitLocalAmount = BigDecimal.ZERO;
            // Each row's template entry id is looked up in this map, so every row's id is expected
            // to be one of its keys.
            Map<String, Boolean> tplMap = getTplEntryMap();
            for (BizVoucherEntry entryRow : bizVoucher.getEntryRows()) {
                if (entryRow.isAutoBal()) {
                    continue;
                }
                // Auto-balance rows are skipped above, and rows still at direction 99 are counted
                // on neither side.
                if (entryRow.getDcDirectory() == 1) {
                    creditCount ++;
                } else if (entryRow.getDcDirectory() == -1) {
                    debitCount ++;
                }
                if (tplMap.get(entryRow.getTplEntryId())) {
                    if (entryRow.getDcDirectory() == 1) {
                        creditCountOne ++;
                    } else if (entryRow.getDcDirectory() == -1) {
                        debitCountOne ++;
                    }
                }
                // 筛选最大的本币金额
                if (entryRow.getAutoCalLocalAmount() && entryRow.getLocalAmount() != null) {
                    // Only rows whose local amount is auto-calculated compete. An amount must be
                    // strictly above the current maximum, which starts at zero, so zero or
                    // negative amounts never win and the first of several equal amounts is kept.
                    if (entryRow.getDcDirectory() == 1) {
                        if (entryRow.getLocalAmount().compareTo(maxCreditLocalAmount) > 0) {
                            maxCreditEntry = entryRow;
                            maxCreditLocalAmount = entryRow.getLocalAmount();
                        }
                    } else if (entryRow.getDcDirectory() == -1) {
                        if (entryRow.getLocalAmount().compareTo(maxDebitLocalAmount) > 0) {
                            maxDebitEntry = entryRow;
                            maxDebitLocalAmount = entryRow.getLocalAmount();
                        }
                    }
                }
            }
            if (maxCreditEntry != null || maxDebitEntry != null) {
                if (!hasAutoBal && creditAmountOri.compareTo(debitAmountOri) == 0) {
                    // 两个方向的分录原币都取自金额字段时，比较各自的最大金额
                    if (creditCount == creditCountOne && debitCount == debitCountOne) {
                        // Example: every row takes its original amount from an amount field, the
                        // largest direction 1 row has 300 and the largest direction -1 row has
                        // 500. isDibit becomes true and the 500 row is chosen. Equal maxima give
                        // false and pick the direction 1 row.
                        if (maxCreditEntry != null && maxDebitEntry != null) {
                            isDibit = maxDebitLocalAmount.compareTo(maxCreditLocalAmount) > 0;
                        } else if (maxCreditEntry != null) {
                            isDibit = false;
                        } else if (maxDebitEntry != null) {
                            isDibit = true;
                        }
                    } else if (creditCount == creditCountOne) {
                        // If every direction 1 row is amount-sourced but some direction -1 row is
                        // not, the balancing row comes from the direction -1 rows; the next branch
                        // is the reverse. If neither side qualifies, direction 1 is preferred
                        // whenever it has a candidate.
                        isDibit = true;
                    } else if (debitCount == debitCountOne) {
                        isDibit = false;
                    } else if (maxCreditEntry != null){
                        isDibit = false;
                    } else if (maxDebitEntry != null) {
                        isDibit = true;
                    }
                    // If the chosen side has no candidate, autoDirEntryRow becomes null and the
                    // method returns below without changes.
                    if (isDibit != null) {
                        autoDirEntryRow = isDibit ? maxDebitEntry : maxCreditEntry;
                    }
                }
            }
        }

        if (autoDirEntryRow == null){
            return;
        }

        // Direction before any change, used to tell whether a chosen row's side disagrees with
        // isDibit.
        int direction = autoDirEntryRow.getDcDirectory(); //保存原来的
        // 默认为正数
        BigDecimal needUnCal = BigDecimal.ONE;
        // A direction-99 candidate can only be the auto-balance row, because ordinary candidates
        // have direction 1 or -1. Without isDibit it takes the side opposite the larger total,
        // flipped when its local amount is negative: debit 500 against credit 300 with a
        // non-negative amount gives -1. Equal totals leave it at 99, and then neither posting
        // branch runs.
        if (autoDirEntryRow.getDcDirectory() == 99)
        {
            // 如果方向需要按照余额的方向
            if (isDibit == null) {
                // 借方合计大于贷方 则走贷方
                if (debitAmountTotal.compareTo(creditAmountTotal) > 0 ){
                    if (autoDirEntryRow.getLocalAmount().signum() >= 0) {
                        //金额方向为正 走贷方
                        autoDirEntryRow.setDcDirectory(-1);
                    }else{
                        // 金额正负和原有的相反
                        autoDirEntryRow.setDcDirectory(1);
                    }
                }
                else if (debitAmountTotal.compareTo(creditAmountTotal) < 0 ){
                    if (autoDirEntryRow.getLocalAmount().signum() >= 0) {
                        autoDirEntryRow.setDcDirectory(1);
                    }else{
                        autoDirEntryRow.setDcDirectory(-1);
                    }
                }
            } else {
                // 根据选出的分录判断平衡行方向 true走贷方 false 走借方
                autoDirEntryRow.setDcDirectory(isDibit ? -1 : 1);
            }
        }else if(isDibit != null && ((isDibit && direction == 1) || (!isDibit && direction == -1))) {
            // A candidate whose original direction disagrees with isDibit has its recomputed
            // amounts negated through this factor; otherwise the factor stays one.
            needUnCal = new BigDecimal(-1);
        }
        //如果借方等于1
        if (autoDirEntryRow.getDcDirectory() == 1){
            // Direction 1 is the debit side. The amounts are recomputed, copied to the debit
            // fields and added to the debit totals, and the credit fields are zeroed. The -1
            // branch mirrors this for credit.
            handleAutoCal(autoDirEntryRow,hasAutoBal,true, needUnCal);
            autoDirEntryRow.setOriDebit(autoDirEntryRow.getOriAmount());
            autoDirEntryRow.setLocalDebit(autoDirEntryRow.getLocalAmount());
            debitAmountTotal = debitAmountTotal.add(autoDirEntryRow.getLocalAmount());
            debitAmountOri = debitAmountOri.add(autoDirEntryRow.getOriAmount());
            autoDirEntryRow.setOriCredit(BigDecimal.ZERO);
            autoDirEntryRow.setLocalCredit(BigDecimal.ZERO);
        }
        else if (autoDirEntryRow.getDcDirectory() == -1){
            handleAutoCal(autoDirEntryRow,hasAutoBal,false, needUnCal);
            autoDirEntryRow.setOriCredit(autoDirEntryRow.getOriAmount());
            autoDirEntryRow.setLocalCredit(autoDirEntryRow.getLocalAmount());
            creditAmountTotal = creditAmountTotal.add(autoDirEntryRow.getLocalAmount());
            creditAmountOri = creditAmountOri.add(autoDirEntryRow.getOriAmount());
            autoDirEntryRow.setOriDebit(BigDecimal.ZERO);
            autoDirEntryRow.setLocalDebit(BigDecimal.ZERO);
        }
        // 重新对汇率进行赋值
        if (!BuildHelper.isEquals(autoDirEntryRow.getOriAmount(),BigDecimal.ZERO)
                && !BuildHelper.isEquals(autoDirEntryRow.getLocalAmount(),BigDecimal.ZERO)
                && BuildHelper.isEquals(autoDirEntryRow.getLocalExchangeRate(), BigDecimal.ZERO)){
            // The rate is rebuilt only when both amounts are non-zero and the rate is zero. It
            // uses the calculator of the table's rate type at the table's precision, and
            // handleRatePrecision then trims it.
            ExchangeRate changeRate = BaseDataLoader.loadExchangeRateEntity(
                    this.context,taskContext.getBookInfo().getExchangeTableID(),autoDirEntryRow.getOriCurrencyId(),
                    taskContext.getBookInfo().getCyId(),this.billResult.getNewBizVoucher().getBookedDate());
            BigDecimal calRate = changeRate.getRateType().getRateCalculator().calRate(autoDirEntryRow.getOriAmount(),autoDirEntryRow.getLocalAmount(), changeRate.getPrecision());
            if (this.taskContext.getShowInfo()) {
                logger.info("--DAP--UpdateAmount-40-rate:"+calRate+";LocalAmount:"+autoDirEntryRow.getLocalAmount()+";OriAmount:"+autoDirEntryRow.getOriAmount()+";Precision:"+getRateDigits());
            }
            autoDirEntryRow.setLocalExchangeRate(calRate);
            handleRatePrecision(autoDirEntryRow);
        }
    }

    /**
     * 按模板分录ID记录其原币取值是否为源单的金额字段
     * @return 模板分录ID -> 原币是否取自金额字段
     */
    private Map<String, Boolean> getTplEntryMap() {
        // Maps each template entry id to whether its original-amount setting is exactly the name
        // of an amount property of the source bill. A later entry with the same id overwrites the
        // earlier value.
        Map<String, Boolean> tplEntryMap = new HashMap<>();
        // 获取源单据的数据
        MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(
                this.billContext.getTaskContext().getTemplate().getSourceBill());
        List<DynamicProperty> amountProps = new ArrayList<>();
        // Collects amount properties from the source bill's header and, recursively, from every
        // entry.
        searchAmountProps(srcMainET, amountProps);
        List<String> amountFieldList = new ArrayList<>(amountProps.size());
        for (DynamicProperty prop : amountProps) {
            amountFieldList.add(prop.getName());
        }
        List<VchTplBizGroup> groups = this.billContext.getTaskContext().getTemplate().getBizGroups();
        for (VchTplBizGroup group : groups) {
            List<VchTplEntry> tplEntrts = group.getVchEntrys();
            for (VchTplEntry entry : tplEntrts) {
                // contains compares with equals, so any setting that is not exactly one of the
                // collected names maps to false.
                tplEntryMap.put(entry.getId(), amountFieldList.contains(entry.getOriAmountSet()));
            }
        }
        return tplEntryMap;
    }

    /**
     * 自动平衡行的金额计算
     * @param entryRow 当前分录
     * @param hasAutoBal 是否已经有平衡分录行
     * @param isDebit 是否借方
     * @param unCalAmount 不满足的情况的乘数
     */
    private void handleAutoCal(BizVoucherEntry entryRow,boolean hasAutoBal, boolean isDebit, BigDecimal unCalAmount){
        // Sets the balancing row's amounts from the running totals. Direction 1 (isDebit true)
        // takes credit minus debit, and -1 takes debit minus credit.
        long oriCurrencyId = entryRow.getOriCurrencyId();
        int oriAmountDigits = this.context.GetAmountDigits(oriCurrencyId);
        // 本位币自动平衡处理逻辑
        if (isSameOriCurrency){
            // 如果原币都相同
            BigDecimal localAmount = isDebit ? creditAmountTotal.subtract(debitAmountTotal) : debitAmountTotal.subtract(creditAmountTotal);
            // Without an auto-balance row, the candidate's own amount is already in the totals, so
            // it is added back. Example: debit 100.05 and credit 60 plus the chosen credit row of
            // 40 give 100.05 - 100 + 40 = 40.05. With an auto-balance row the plain difference is
            // used: debit 500 and credit 300 give 200.
            localAmount = hasAutoBal ? localAmount : localAmount.add(entryRow.getLocalAmount());
            entryRow.setLocalAmount(localAmount.multiply(unCalAmount));
            //原币
            BigDecimal oriAmount = isDebit ? creditAmountOri.subtract(debitAmountOri) : debitAmountOri.subtract(creditAmountOri);
            oriAmount = hasAutoBal ? oriAmount : oriAmount.add(entryRow.getOriAmount());
            entryRow.setOriAmount(oriAmount.multiply(unCalAmount));
        }
        else{
            // With mixed original currencies, only the local amount comes from the totals. The
            // original amount is kept unless it is null or zero.
            BigDecimal localAmount = isDebit ? creditAmountTotal.subtract(debitAmountTotal) : debitAmountTotal.subtract(creditAmountTotal);
            localAmount = hasAutoBal ? localAmount : localAmount.add(entryRow.getLocalAmount());
            entryRow.setLocalAmount(localAmount.multiply(unCalAmount));
            //原币为空或为0时，按汇率由本位币倒算
             if (entryRow.getOriAmount() == null || BigDecimal.ZERO.compareTo(entryRow.getOriAmount()) == 0) {
                // The original amount is the unsigned local amount divided by the row's rate, at
                // the original currency's digits and half up, then multiplied by the sign factor.
                // A zero rate makes BigDecimal.divide throw ArithmeticException.
                BigDecimal oriAmount = localAmount.divide(entryRow.getLocalExchangeRate(),oriAmountDigits, RoundingMode.HALF_UP);
                entryRow.setOriAmount(oriAmount.multiply(unCalAmount));
            }
        }
        // Rounds the original amount at its currency's digits and the local amount at the book
        // digits.
        this.setScale(entryRow,oriAmountDigits);
    }

    /**
     * 搜索金额属性
     */
    private void  searchAmountProps(IDataEntityType property,List<DynamicProperty> amountProps){
        // Entry properties are searched through their item type, and amount properties are kept
        // only when they have an alias. Results are appended to the caller's list, so properties
        // found at several levels are all kept.
        for(IDataEntityProperty prop : property.getProperties()){
            if (prop instanceof  EntryProp) {
                searchAmountProps(((EntryProp)prop).getItemType(), amountProps);
            }
            else if (prop instanceof  AmountProp) {
                if (prop.getAlias() != null) {
                    amountProps.add((AmountProp)prop);
                }
            }
        }
    }

    /**
     * 根据币别计算汇率
     */
    private void CalRateByCurrency(BizVoucherEntry entryRow)
    {
        // Book-currency rows always carry rate one; other rows keep whatever rate AutoCal set.
        if(entryRow.getOriCurrencyId() == this.taskContext.getBookInfo().getCyId()){
            entryRow.setLocalExchangeRate(new BigDecimal(1));
        }
    }

    /**
     * 确定分录借贷方向，设置借贷方金额并累计合计
     * @param entryRow
     */
    private void CalDebitOrCredit(BizVoucherEntry entryRow){
        // Only undecided rows that are not auto-balance rows get a side here; the auto-balance row
        // keeps 99 until handleAutoCal. Example: with debit total 1000 and credit total 800, a row
        // of 200 goes to -1 (credit) and a row of -50 goes to 1.
        if(entryRow.getDcDirectory() == 99 && !entryRow.isAutoBal())
        {
            //根据总借贷方金额合计计算借贷方向
            if(debitAmountTotal.compareTo(creditAmountTotal) > 0){
                //往贷方方向推
                if (entryRow.getLocalAmount().signum() >= 0){
                    entryRow.setDcDirectory(-1);
                }else{
                    entryRow.setDcDirectory(1);
                }
            }
            else if(debitAmountTotal.compareTo(creditAmountTotal) < 0){
                //往借方方向推
                if (entryRow.getLocalAmount().signum() >= 0){
                    entryRow.setDcDirectory(1);
                }else{
                    entryRow.setDcDirectory(-1);
                }
            }
            else{
                // Equal totals put the row on the debit side. For example, when every row is
                // undecided, the first one goes to 1.
                entryRow.setDcDirectory(1);
            }
        }
        //自动设置借贷方金额
        if(entryRow.getDcDirectory() == 1){
            // The row's amounts go to one side, the other side is zeroed, and the running totals
            // grow by the same amounts. A row still at 99 posts nothing.
            entryRow.setOriDebit(entryRow.getOriAmount());
            entryRow.setLocalDebit(entryRow.getLocalAmount());
            debitAmountTotal = debitAmountTotal.add(entryRow.getLocalAmount());//累计借方合计
            debitAmountOri = debitAmountOri.add(entryRow.getOriAmount());
            entryRow.setOriCredit(BigDecimal.ZERO);
            entryRow.setLocalCredit(BigDecimal.ZERO);
        }
        else if(entryRow.getDcDirectory() == -1){
            //自动设置借贷方金额
            entryRow.setOriCredit(entryRow.getOriAmount());
            entryRow.setLocalCredit(entryRow.getLocalAmount());
            creditAmountTotal = creditAmountTotal.add(entryRow.getLocalAmount());//累计贷方合计
            creditAmountOri = creditAmountOri.add(entryRow.getOriAmount());
            entryRow.setOriDebit(BigDecimal.ZERO);
            entryRow.setLocalDebit(BigDecimal.ZERO);
        }
    }

    /**
     * 按来源单据的币别类型创建自动计算服务
     *
     * @return 自动计算服务
     */
    private IAutoCalAmount CreateAutoCalService() {
        // Called from the constructor. Each anonymous routine calls back into this instance, so it
        // sees the instance's fields as they are when AutoCal runs.
        IAutoCalAmount autoCalService = null;
        // Both, OriCyOnly and LocalCyOnly each get their own routine; any other type falls to
        // UpdateAmountForUnKnown.
        switch (this.taskContext.getSourceBill().getCyType()) {
            case Both:
                autoCalService = new IAutoCalAmount() {
                    @Override
                    public boolean AutoCal(BizVoucherEntry entryRow) {
                        return UpdateAmountForCyBoth(entryRow);
                    }
                };
                break;
            case OriCyOnly:
                autoCalService = new IAutoCalAmount() {
                    @Override
                    public boolean AutoCal(BizVoucherEntry entryRow) {
                        return UpdateAmountForOriCyOnly(entryRow);
                    }
                };
                break;
            case LocalCyOnly:
                autoCalService = new IAutoCalAmount() {
                    @Override
                    public boolean AutoCal(BizVoucherEntry entryRow) {
                        return UpdateAmountForLocalCyOnly(entryRow);
                    }
                };
                break;
            default:
                autoCalService = new IAutoCalAmount() {
                    @Override
                    public boolean AutoCal(BizVoucherEntry entryRow) {
                        return UpdateAmountForUnKnown(entryRow);
                    }
                };
                break;
        }
        return autoCalService;
    }

    /**
     * Routine for other currency types: the row's own flags decide which of the rate, the original
     * amount and the local amount is calculated from the others. It returns false after writing a
     * report entry when an amount or a needed rate is null, or when an ordinary row has both
     * amounts on auto.
     */
    private boolean UpdateAmountForUnKnown(BizVoucherEntry entryRow) {
        long oriCurrencyId = entryRow.getOriCurrencyId();
        int oriAmountDigits = this.context.GetAmountDigits(oriCurrencyId);
        java.util.Date bookedDate = this.billResult.getNewBizVoucher().getBookedDate();
        if (this.taskContext.getShowInfo()) {
            logger.info("--DAP--UpdateAmount--startUpdateAmountForUnKnown----oriCurrencyId:"+oriCurrencyId);
        }
        // 计算汇率标志为真时，从汇率表取汇率
        ExchangeRate eRate = BaseDataLoader.loadExchangeRateEntity(
                this.context, this.taskContext.getBookInfo().getExchangeTableID(),
                oriCurrencyId, this.taskContext.getBookInfo().getCyId(), bookedDate);
        // The table rate replaces the row's rate only when the row asks for an auto rate. A null
        // table rate becomes zero, which later sends the row to the rebuilt-rate step.
        if (entryRow.getAutoCalRate()) {
            BigDecimal localExchangeRate = eRate.getRate() != null ? eRate.getRate() : new BigDecimal(0);
            if (this.taskContext.getShowInfo()) {
                logger.info("--DAP--UpdateAmount-31-rate:"+localExchangeRate+";LocalAmount:"+entryRow.getLocalAmount()+";OriAmount:"+entryRow.getOriAmount()+";Precision:"+eRate.getPrecision());
            }
            entryRow.setLocalExchangeRate(localExchangeRate);
            WriteInfoLog(String.format(ResManager.loadKDString("自动计算汇率（取汇率）：%s", "UpdateAmount_1", "fi-ai-mservice"), localExchangeRate.toString()));
        }

         // These checks run in order. A missing rate is an error only when the local amount is
         // non-zero; with a zero local amount the rate defaults to zero.
         if (entryRow.getLocalAmount().compareTo(BigDecimal.ZERO) != 0 && entryRow.getLocalExchangeRate() == null){
             //如果本位币金额不为0,且汇率为空,需要报错,提示汇率取值为空
             WriteReportDetail(VoucherCheckItem.Amount,VoucherErrLevel.Error,ResManager.loadKDString("汇率取值为空", "UpdateAmount_2", "fi-ai-mservice"));
             return false;
         }
        if (entryRow.getLocalAmount().compareTo(BigDecimal.ZERO) == 0 && entryRow.getLocalExchangeRate() == null){
            entryRow.setLocalExchangeRate(BigDecimal.ZERO);
        }
        // Null amounts cannot be calculated, so the row is reported and rejected.
        if (entryRow.getOriAmount() == null ) {
            //原币取值为空，不能设置为自动计算
            WriteReportDetail(VoucherCheckItem.Amount,VoucherErrLevel.Error,ResManager.loadKDString("原币取值为空", "UpdateAmount_3", "fi-ai-mservice"));
            return false;
        }
        if (entryRow.getLocalAmount() == null){
            WriteReportDetail(VoucherCheckItem.Amount,VoucherErrLevel.Error,ResManager.loadKDString("本位币取值为空", "UpdateAmount_4", "fi-ai-mservice"));
            return false;
        }
        // With a non-zero rate, one auto amount is computed from the other. With a zero rate this
        // block is skipped and the rate is rebuilt below instead.
        if (!BuildHelper.isEquals(entryRow.getLocalExchangeRate(),BigDecimal.ZERO)) {
            if (entryRow.getAutoCalOriAmount() && entryRow.getAutoCalLocalAmount()) {
                //原币金额、本位币金额，同时设置为自动计算，非自动平衡行时报错
                if (!entryRow.isAutoBal()) {
                    // The auto-balance row may have both amounts on auto, because handleAutoCal
                    // sets its amounts from the totals afterwards.
                    WriteReportDetail(VoucherCheckItem.Amount, VoucherErrLevel.Error,
                            ResManager.loadKDString("原币金额、本位币金额，同时设置为自动计算", "UpdateAmount_5", "fi-ai-mservice"));
                    WriteWarnLog(ResManager.loadKDString("原币金额、本位币金额，同时设置为自动计算，算不出来", "UpdateAmount_6", "fi-ai-mservice"));
                    return false;
                }
            } else if (entryRow.getAutoCalOriAmount()) {
                //原币金额等于本位币金额除以汇率
                BigDecimal localExchangeRate = eRate.getRate() != null ? eRate.getRate() : new BigDecimal(0);
                // Uses the calculator of the table's rate type with the row's rate, rounded to the
                // original currency's digits. A null result becomes zero.
                BigDecimal oriAmount = eRate.getRateType().getRateCalculator().calOriAmount(entryRow.getLocalExchangeRate(), entryRow.getLocalAmount(), oriAmountDigits);
                oriAmount = oriAmount != null ? oriAmount : new BigDecimal(0);
                if (this.taskContext.getShowInfo()) {
                    logger.info("--DAP--UpdateAmount-32-rate:" + localExchangeRate + ";LocalAmount:" + entryRow.getLocalAmount() + ";OriAmount:" + entryRow.getOriAmount() + ";Precision:" + eRate.getPrecision() + ";neworiAmount" + oriAmount + ";localrate:" + entryRow.getLocalExchangeRate());
                }
                entryRow.setOriAmount(oriAmount);
                String logMessage = ResManager.loadKDString("自动计算原币金额：记账本位币{0} / 汇率 {1} = {2}", "UpdateAmount_7", "fi-ai-mservice");
                logMessage = MessageFormat.format(logMessage, entryRow.getLocalAmount().toString(), entryRow.getLocalExchangeRate().toString(), oriAmount.toString());
                WriteInfoLog(logMessage);
            } else if (entryRow.getAutoCalLocalAmount()) {
                //本位币金额等于原币金额乘以汇率
                BigDecimal localExchangeRate = eRate.getRate() != null ? eRate.getRate() : new BigDecimal(0);
                // Mirror case: the local amount comes from the original amount and the row's rate
                // at the original currency's digits. setScale below re-rounds it at the book
                // digits.
                BigDecimal localAmount = eRate.getRateType().getRateCalculator().calLocAmount(entryRow.getLocalExchangeRate(), entryRow.getOriAmount(), oriAmountDigits);
                localAmount = localAmount != null ? localAmount : new BigDecimal(0);

                if (this.taskContext.getShowInfo()) {
                    logger.info("--DAP--UpdateAmount-33-rate:" + localExchangeRate + ";LocalAmount:" + entryRow.getLocalAmount() + ";OriAmount:" + entryRow.getOriAmount() + ";Precision:" + eRate.getPrecision() + ";newlocalAmount" + localAmount + ";LocalExchangeRate" + entryRow.getLocalExchangeRate());
                }
                entryRow.setLocalAmount(localAmount);
                String logMessage = ResManager.loadKDString("自动计算记账本位币：原币金额{0} * 汇率 {1} = {2}", "UpdateAmount_8", "fi-ai-mservice");
                logMessage = MessageFormat.format(logMessage, entryRow.getOriAmount().toString(), entryRow.getLocalExchangeRate().toString(), localAmount.toString());
                WriteInfoLog(logMessage);
            }
        }
        // Both amounts are rounded before the rate is rebuilt, so any rebuilt rate comes from the
        // stored values.
        this.setScale(entryRow,oriAmountDigits);
        // A zero rate with a non-zero original amount is rebuilt from the two amounts at four
        // decimals (getRateDigits), not at the table precision.
        if (BuildHelper.isEquals(entryRow.getLocalExchangeRate(),BigDecimal.ZERO) && !BuildHelper.isEquals(entryRow.getOriAmount(),BigDecimal.ZERO)) {
            //汇率为0且原币不为0时，汇率取值为本位币金额/原币金额
            BigDecimal localExchangeRate = eRate.getRateType().getRateCalculator().calRate(entryRow.getOriAmount(), entryRow.getLocalAmount(),getRateDigits());
            localExchangeRate = localExchangeRate != null ? localExchangeRate : new BigDecimal(0);
            if (this.taskContext.getShowInfo()) {
                logger.info("--DAP--UpdateAmount-34-rate:" + localExchangeRate + ";LocalAmount:" + entryRow.getLocalAmount() + ";OriAmount:" + entryRow.getOriAmount() + ";Precision:" + eRate.getPrecision() + ";newRateDigits" + this.getRateDigits());
            }
            entryRow.setLocalExchangeRate(localExchangeRate);
            String logMessage = ResManager.loadKDString("倒算汇率：记账本位币金额{0} / 原币金额 {1} = {2}", "UpdateAmount_9", "fi-ai-mservice");
            logMessage = MessageFormat.format(logMessage, entryRow.getLocalAmount().toString(), entryRow.getOriAmount().toString(), entryRow.getLocalExchangeRate().toString());
            WriteInfoLog(logMessage);
        }
        return true;
    }

    /**
     * Fixed number of decimals for every rate rebuilt from two amounts.
     */
    private int getRateDigits() {
        //汇率小数位统一尾数处理
        return 4;
    }

    /**
     * Routine for source bills with only an original currency. The rate always comes from the
     * table for original to book currency on the booked date, the local amount is computed when it
     * is zero, and the rate is then rebuilt from the rounded amounts.
     */
    private boolean UpdateAmountForOriCyOnly(BizVoucherEntry entryRow){
        long oriCurrencyId = entryRow.getOriCurrencyId();
        int oriAmountDigits = this.context.GetAmountDigits(oriCurrencyId);
        java.util.Date bookedDate = this.billResult.getNewBizVoucher().getBookedDate();
        if (this.taskContext.getShowInfo()) {
            logger.info("--DAP--UpdateAmount--startUpdateAmountForOriCyOnly---oriCurrencyId:"+oriCurrencyId);
        }

        //取原币到记账本位币的汇率
        ExchangeRate eRate = BaseDataLoader.loadExchangeRateEntity(
                this.context, this.taskContext.getBookInfo().getExchangeTableID(),
                oriCurrencyId,
                this.taskContext.getBookInfo().getCyId(),
                bookedDate);
        // A null table rate becomes zero, which is the failure signal checked below.
        BigDecimal localExchangeRate = eRate.getRate() != null ? eRate.getRate() : new BigDecimal(0);
        if (this.taskContext.getShowInfo()) {
            logger.info("--DAP--UpdateAmount-11-rate:"+localExchangeRate+";LocalAmount:"+entryRow.getLocalAmount()+";OriAmount:"+entryRow.getOriAmount()+";Precision:"+eRate.getPrecision());
        }
        // The table rate is stored on the row before the check, so a failed row is left holding
        // zero.
        entryRow.setLocalExchangeRate(localExchangeRate);

        //获取汇率为0，则返回
        if (BuildHelper.isEquals(entryRow.getLocalExchangeRate(),BigDecimal.ZERO)) {
            //获取不到汇率
            WriteGetRateFailLog(entryRow.getRateType(), oriCurrencyId, this.taskContext.getBookInfo().getCyId(),bookedDate);
            return false;
        }
        //本位币金额等于原币金额乘以汇率
        if (BuildHelper.isEquals(entryRow.getLocalAmount(),BigDecimal.ZERO)) {
            // The table's precision is passed as the digits argument; setScale later re-rounds the
            // result at the book digits.
            BigDecimal localAmount = eRate.getRateType().getRateCalculator().calLocAmount(entryRow.getLocalExchangeRate(), entryRow.getOriAmount(), eRate.getPrecision());
            localAmount = localAmount != null ? localAmount : new BigDecimal(0);

            if (this.taskContext.getShowInfo()) {
                logger.info("--DAP--UpdateAmount-13-rate:"+localExchangeRate+";LocalAmount:"+entryRow.getLocalAmount()+";OriAmount:"+entryRow.getOriAmount()+";Precision:"+eRate.getPrecision()+";newlocalAmount"+localAmount+";LocalExchangeRate:"+entryRow.getLocalExchangeRate());
            }
            entryRow.setLocalAmount(localAmount);
            String logMessage = ResManager.loadKDString("自动计算记账本位币：原币金额{0} * 汇率 {1} = {2}", "UpdateAmount_8", "fi-ai-mservice");
            logMessage = MessageFormat.format(logMessage, entryRow.getOriAmount().toString(), entryRow.getLocalExchangeRate().toString(), localAmount.toString());
            WriteInfoLog(logMessage);
        }
        // If the local amount is still zero, it falls back to the original amount and the fallback
        // is written to the info log.
        if (BuildHelper.isEquals(entryRow.getLocalAmount(),BigDecimal.ZERO))
        {
            entryRow.setLocalAmount(entryRow.getOriAmount());
            if (this.taskContext.getShowInfo()) {
                logger.info("--DAP--UpdateAmount-14-OriAmount:"+entryRow.getOriAmount());
            }
            String logMessage = ResManager.loadKDString("自动计算记账本位币失败，直接填写原币金额{0}", "UpdateAmount_10", "fi-ai-mservice");
            logMessage = MessageFormat.format(logMessage, entryRow.getOriAmount().toString());
            WriteInfoLog(logMessage);
        }
        // Original amount at its currency's digits, local amount at the book digits.
        this.setScale(entryRow,oriAmountDigits);

        //原币不为0的场合，计算汇率
        if (!BuildHelper.isEquals(entryRow.getOriAmount(),BigDecimal.ZERO)) {
            // Overwrites the table rate with one rebuilt from the rounded amounts at four
            // decimals. A zero original amount keeps the table rate.
            localExchangeRate = eRate.getRateType().getRateCalculator().calRate(entryRow.getOriAmount(),
                    entryRow.getLocalAmount(),getRateDigits());
            localExchangeRate = localExchangeRate != null ? localExchangeRate : new BigDecimal(0);
            if (this.taskContext.getShowInfo()) {
                logger.info("--DAP--UpdateAmount-14-rate:"+localExchangeRate+";LocalAmount:"+entryRow.getLocalAmount()+";OriAmount:"+entryRow.getOriAmount()+";Precision:"+getRateDigits());
            }
            entryRow.setLocalExchangeRate(localExchangeRate);
            String logMessage = ResManager.loadKDString("倒算汇率：记账本位币金额{0} / 原币金额 {1} = {2}", "UpdateAmount_9", "fi-ai-mservice");
            logMessage = MessageFormat.format(logMessage, entryRow.getLocalAmount().toString(), entryRow.getOriAmount().toString(), entryRow.getLocalExchangeRate().toString());
            WriteInfoLog(logMessage);
        }
        return true;
    }

    /**
     * Routine for source bills with only a local amount in the accounting-policy currency. It
     * converts that amount to the book currency and turns the row into a book-currency row with
     * rate one and equal amounts.
     */
    private boolean UpdateAmountForLocalCyOnly(BizVoucherEntry entryRow){
        java.util.Date bookedDate = this.billResult.getNewBizVoucher().getBookedDate();
        if (this.taskContext.getShowInfo()) {
            logger.info("--DAP--UpdateAmount--startUpdateAmountForLocalCyOnly");
        }
        //根据会计政策本位币和记账本位币，从汇率表中获取汇率
        ExchangeRate eRate = BaseDataLoader.loadExchangeRateEntity(
                this.context, this.taskContext.getBookInfo().getExchangeTableID(),
                this.taskContext.getBookInfo().getAcctPolicyCyId(),
                this.taskContext.getBookInfo().getCyId(),
                bookedDate);
        // Rate from the book's accounting-policy currency to the book currency. A zero or null
        // rate stops the row through the rate-failure log.
        BigDecimal  acctPolicyRate  = eRate.getRate() != null ? eRate.getRate() : new BigDecimal(0);
        if (this.taskContext.getShowInfo()) {
            logger.info("--DAP--UpdateAmount-21-rate:"+acctPolicyRate+";LocalAmount:"+entryRow.getLocalAmount()+";OriAmount:"+entryRow.getOriAmount()+";Precision:"+eRate.getPrecision());
        }
        if (BuildHelper.isEquals(acctPolicyRate, BigDecimal.ZERO)) {
            //获取不到汇率
            WriteGetRateFailLog(entryRow.getRateType(), this.taskContext.getBookInfo().getAcctPolicyCyId(), this.taskContext.getBookInfo().getCyId(),bookedDate);
            return false;
        }
        // The source local amount is converted with the policy rate at the table's precision; a
        // null result becomes zero.
        BigDecimal localAmount = eRate.getRateType().getRateCalculator().calLocAmount(acctPolicyRate, entryRow.getLocalAmount(), eRate.getPrecision());
        // The same table rate as acctPolicyRate, kept only for the log text.
        BigDecimal  localExchangeRate  = eRate.getRate() != null ? eRate.getRate() : new BigDecimal(0);
        localAmount = localAmount != null ? localAmount : new BigDecimal(0);
        if (this.taskContext.getShowInfo()) {
            logger.info("--DAP--UpdateAmount-22-rate:"+localExchangeRate+";LocalAmount:"+entryRow.getLocalAmount()+";OriAmount:"+entryRow.getOriAmount()+";Precision:"+eRate.getPrecision()+";newlocalAmount"+localAmount);
        }
        String logMessage = ResManager.loadKDString("换算本位币金额：源单会计本位币金额{0} * 汇率{1} = {2}", "UpdateAmount_11", "fi-ai-mservice");
        logMessage = MessageFormat.format(logMessage, entryRow.getLocalAmount().toString(),localExchangeRate.toString(),localAmount.toString());
        WriteInfoLog(logMessage);

        // The converted amount replaces both amounts, and below the original currency becomes the
        // book currency with rate one. The foreign-currency check in DoAction therefore does not
        // flag this row.
        entryRow.setLocalAmount(localAmount);
        entryRow.setOriAmount(localAmount);
        logMessage = ResManager.loadKDString("原币金额 = 本位币金额{0}", "UpdateAmount_12", "fi-ai-mservice");
        logMessage = MessageFormat.format(logMessage, localAmount.toString());
        WriteInfoLog(logMessage);

        //把原币币别直接设置为记账本位币
        entryRow.setOriCurrencyId(this.taskContext.getBookInfo().getCyId());
        if (this.taskContext.getShowInfo()) {
            logger.info("--DAP--UpdateAmount-23-cyId:"+this.taskContext.getBookInfo().getCyId());
        }
        logMessage = ResManager.loadKDString("原币别 = 记账本位币{0}", "UpdateAmount_13", "fi-ai-mservice");
        logMessage = MessageFormat.format(logMessage, Long.toString(this.taskContext.getBookInfo().getCyId()));
        WriteInfoLog(logMessage);

        //设置汇率为1
        entryRow.setLocalExchangeRate(new BigDecimal(Integer.toString(1)));

        logMessage = ResManager.loadKDString("汇率 = 1", "UpdateAmount_14", "fi-ai-mservice");
        WriteInfoLog(logMessage);
        //本位币类型时,原币金额精度 特殊处理，设置为和本位币精度一致
        this.setScale(entryRow,localAmountDigits);
        return true;
    }

    /**
     * Routine for source bills with both currencies. The local amount may pass through up to two
     * conversions, main organization currency to policy currency and then policy currency to book
     * currency, before the original amount and the rate are set.
     */
    private boolean UpdateAmountForCyBoth(BizVoucherEntry entryRow){
        java.util.Date bookedDate = this.billResult.getNewBizVoucher().getBookedDate();
        if (this.taskContext.getShowInfo()) {
            logger.info("--DAP--UpdateAmount--startUpdateAmountForCyBoth");
        }

        //根据业务主组织的当前币别和会计政策本位币  换算 本位币金额
        //汇率表中自动获取汇率
        if (!this.taskContext.getSourceBill().isHsCalculate() && entryRow.getMainOrgCurrencyId() != this.taskContext.getBookInfo().getAcctPolicyCyId()){
            // Skipped when the source bill has isHsCalculate set or the main organization already
            // uses the policy currency. This step has no zero-rate check; a null rate goes to the
            // calculator as zero.
            ExchangeRate eRate = BaseDataLoader.loadExchangeRateEntity(
                    this.context, this.taskContext.getBookInfo().getExchangeTableID(),
                    entryRow.getMainOrgCurrencyId(),
                    this.taskContext.getBookInfo().getAcctPolicyCyId(),
                    bookedDate);
            BigDecimal rate = eRate.getRate() != null ? eRate.getRate() : new BigDecimal(0);
            BigDecimal localAmount = eRate.getRateType().getRateCalculator().calLocAmount(rate, entryRow.getLocalAmount(), eRate.getPrecision());
            localAmount = localAmount != null ? localAmount : new BigDecimal(0);
            if (this.taskContext.getShowInfo()) {
                logger.info("--DAP--UpdateAmount-1-rate:"+rate+";LocalAmount:"+entryRow.getLocalAmount()+";newlocalAmount:"+localAmount+";Precision:"+eRate.getPrecision());
            }
            String logMessage = ResManager.loadKDString("换算本位币金额：计算公式求得的本位币金额{0} * (单据主业务组织默认币别 -> 账簿会计政策本位币)汇率 {1} = {2}", "UpdateAmount_15", "fi-ai-mservice");
            logMessage = MessageFormat.format(logMessage, entryRow.getLocalAmount().toString(),rate.toString(),localAmount.toString());

            WriteInfoLog(logMessage);
            // The converted amount replaces the local amount, so the second conversion below
            // starts from the policy-currency value.
            entryRow.setLocalAmount(localAmount);
        }
        //换算 本位币金额
        //如果会计政策本位币和记账本位币不同，则自动按照汇率表中相应汇率换算本位币金额
        if (this.taskContext.getBookInfo().getAcctPolicyCyId() != this.taskContext.getBookInfo().getCyId()){

            ExchangeRate eRate = BaseDataLoader.loadExchangeRateEntity(
                    this.context, this.taskContext.getBookInfo().getExchangeTableID(),
                    this.taskContext.getBookInfo().getAcctPolicyCyId(),
                    this.taskContext.getBookInfo().getCyId(),
                    bookedDate);
            // Unlike the first conversion, a zero or null rate here fails the row, and both
            // vouchers are skipped.
            BigDecimal rate = eRate.getRate() != null ? eRate.getRate() : new BigDecimal(0);

            //获取不到汇率的场合，返回
            if (BuildHelper.isEquals(rate, BigDecimal.ZERO)) {
                //获取不到汇率
                WriteGetRateFailLog(entryRow.getRateType(), this.taskContext.getBookInfo().getAcctPolicyCyId(), this.taskContext.getBookInfo().getCyId(),bookedDate);
                return false;
            }

            // Converts at the table's precision; a null result becomes zero before it replaces the
            // local amount.
            BigDecimal localAmount = eRate.getRateType().getRateCalculator().calLocAmount(rate, entryRow.getLocalAmount(), eRate.getPrecision());
            localAmount = localAmount != null ? localAmount : new BigDecimal(0);
            if (this.taskContext.getShowInfo()) {
                logger.info("--DAP--UpdateAmount-2-rate:"+rate+";LocalAmount:"+entryRow.getLocalAmount()+";newlocalAmount:"+localAmount+";Precision:"+eRate.getPrecision());
            }
            String logMessage = ResManager.loadKDString("换算本位币金额：账簿会计政策本位币金额{0} * (账簿会计政策本位币 -> 账簿本位币)汇率 {1} = {2}", "UpdateAmount_16", "fi-ai-mservice");
            logMessage = MessageFormat.format(logMessage, entryRow.getLocalAmount().toString(),rate.toString(),localAmount.toString());

            WriteInfoLog(logMessage);
            entryRow.setLocalAmount(localAmount);
        }

        //设置原币金额
        if (entryRow.getAutoCalOriAmount()) {
            // The original amount copies the converted local amount only when its flag asks for
            // it; otherwise the original amount already on the row stays.
            entryRow.setOriAmount(entryRow.getLocalAmount());
            if (this.taskContext.getShowInfo()) {
                logger.info("--DAP--UpdateAmount-3-LocalAmount:"+entryRow.getLocalAmount());
            }
            String logMessage = ResManager.loadKDString("设置原币金额 = 本位币金额 {0}", "UpdateAmount_17", "fi-ai-mservice");
            logMessage = MessageFormat.format(logMessage, entryRow.getLocalAmount().toString());
            WriteInfoLog(logMessage);
        }
        //金额精度处理
        this.setScale(entryRow,localAmountDigits);

        //设置汇率
        if (entryRow.getAutoCalRate()) {
            //原币金额不为0,倒算汇率
            if (!BuildHelper.isEquals(entryRow.getOriAmount(),BigDecimal.ZERO)) {
               // This branch runs only when the original amount is non-zero, and the rate is then
               // derived from that amount and the local amount at 4 digits.
               BigDecimal rate = BaseDataLoader.loadExchangeRateEntity(
                        this.context, this.taskContext.getBookInfo().getExchangeTableID(),
                        entryRow.getMainOrgCurrencyId(),
                        this.taskContext.getBookInfo().getAcctPolicyCyId(),
                        bookedDate).getRateType().getRateCalculator().calRate(entryRow.getOriAmount(),
                                                entryRow.getLocalAmount(),getRateDigits());
                // Only the rate type's calculator is taken from the loaded entity (main
                // organization currency to policy currency). A null result becomes zero.
                rate = rate != null ? rate : new BigDecimal(0);
                if (this.taskContext.getShowInfo()) {
                    logger.info("--DAP--UpdateAmount-4-rate:"+rate+";LocalAmount:"+entryRow.getLocalAmount()+";OriAmount:"+entryRow.getOriAmount()+";Precision:"+getRateDigits());
                }
                entryRow.setLocalExchangeRate(rate);
                String logMessage = ResManager.loadKDString("倒算汇率：记账本位币金额{0} / 原币金额 {1} = {2}", "UpdateAmount_9", "fi-ai-mservice");
                logMessage = MessageFormat.format(logMessage, entryRow.getLocalAmount().toString(), entryRow.getOriAmount().toString(), entryRow.getLocalExchangeRate().toString());
                WriteInfoLog(logMessage);
            }
        }

        // Nothing after the second conversion can fail. A zero original amount, or a row without
        // the auto-rate flag, leaves the rate unchanged.
        return true;
    }

    /**
     * Rounds half up: the original amount at the given digits and the local amount always at
     * localAmountDigits, so 12.345 at two digits becomes 12.35. Both amounts must be non-null.
     */
    private void setScale(BizVoucherEntry entryRow,int oriAmountDigits) {
        //原币也设置为初始化需要的精度的值
        entryRow.setOriAmount(entryRow.getOriAmount().setScale(oriAmountDigits, RoundingMode.HALF_UP));
        //本位币也设置到需要精度的值
        entryRow.setLocalAmount(entryRow.getLocalAmount().setScale(localAmountDigits,RoundingMode.HALF_UP));
    }

    /**
     * Marks the bill so that neither voucher is built, then writes the same fixed text, which
     * lists three possible causes, as a rate error in the report and as a warning log.
     */
    private void WriteGetRateFailLog(long rateType, long currencyFromId, long currencyTo,java.util.Date bookedDate) {
        billResult.setSkipBuildBizVch(true); //不生成业务凭证
        billResult.setSkipBuildGLVch(true); // 不生成会计凭证
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(ResManager.loadKDString("获取不到对应汇率信息，可能原因：", "UpdateAmount_18", "fi-ai-mservice")).append("\r\n");
        sBuilder.append(ResManager.loadKDString("1、汇率体系中没有相应汇率;", "UpdateAmount_19", "fi-ai-mservice")).append("\r\n");
        sBuilder.append(ResManager.loadKDString("2、汇率体系中的汇率未审核;", "UpdateAmount_20", "fi-ai-mservice")).append("\r\n");
        sBuilder.append(ResManager.loadKDString("3、汇率转换时找不到对应中间币，导致汇率转换不成功", "UpdateAmount_21", "fi-ai-mservice"));

        WriteReportDetail(VoucherCheckItem.Rate,VoucherErrLevel.Error,sBuilder.toString());
        WriteWarnLog(sBuilder.toString());
    }
    /**
     * Writes a warning on the amount check item and in the log. Unlike the rate failure, it sets
     * no skip flag, so building continues.
     */
    private void WirateAmountNotEqual() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(ResManager.loadKDString("原币金额乘汇率不等于本位币金额，请检查凭证模板", "UpdateAmount_22", "fi-ai-mservice"));
        WriteReportDetail(VoucherCheckItem.Amount,VoucherErrLevel.Warning,sBuilder.toString());
        WriteWarnLog(sBuilder.toString());
    }
}
