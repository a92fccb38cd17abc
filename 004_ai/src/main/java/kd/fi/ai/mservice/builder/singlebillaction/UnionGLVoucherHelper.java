/*
 * Groups voucher entries under a shared key and merges rows and voucher headers that fall into the
 * same group. CreateEntryGroupKey builds the key for a row. For rows with equal keys,
 * MergeVchEntryRow folds the new row into the old one, and MergeHead folds the new voucher header
 * into the old one. The constructor picks a getter and a merger strategy once, for description,
 * local rate, price and debit/credit direction, from the entry merge option and the book's
 * explanation union type; these choices stay fixed for the helper's life. Row merging depends on
 * step order: amounts are summed first, directions are then netted, and rate and price are
 * recomputed from the merged totals.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.util.ContextUtil;
import kd.fi.bd.rate.RateServiceHelper;

public class UnionGLVoucherHelper {

    private AcctBookInfo bookInfo;

    private IGetExplanation getExplanation ;

    private IGetLocalRate getLocalExchangeRate;

    private IGetPrice getPrice;

    private IMergeExplanation mergeExplanation;

    private IMergeLocalRate mergeLocalRate;

    private IMergePrice mergePrice;

    private IMergeDc mergeDc;

    private VchTplEntryMergeOption entryMergeOption;


    /**
     * bookInfo must be non-null. The exchange table id is read from it here, and its explanation
     * union type is parsed during construction when description merge is on, and again on every
     * MergeVchEntryRow call.
     */
    public UnionGLVoucherHelper(AcctBookInfo bookInfo,VchTplEntryMergeOption entryMergeOption) {
        this.bookInfo = bookInfo;
        this.entryMergeOption = entryMergeOption;
        // A missing option falls back to a default option object, so every strategy builder below
        // can read it without a null check.
        if(entryMergeOption == null){
            this.entryMergeOption =  new VchTplEntryMergeOption();
        }
        BuildGetExplanation();
        BuildGetLocalExchangeRate();
        BuildGetPrice();

        BuildMergeExplanation();
        BuildMergeLocalRate(bookInfo.getExchangeTableID());
        BuildMergePrice();
        buildMergeDc();
    }

    /**
     * Description, local rate and price enter the key through the strategy getters. When that
     * field's merge option is on, the getter returns one fixed value for every row, so rows that
     * differ only in that field get equal key parts and are merged. When the option is off, each
     * row's own value keeps such rows apart.
     */
    public GLVoucherEntryGroupKey CreateEntryGroupKey(IVoucher<?> voucher, IVoucherEntry entryRow) {
        return new GLVoucherEntryGroupKey(
                entryRow.getTmpGuid(),
                GetExplanation(entryRow),
                entryRow.getAccountId(),
                entryRow.getAssgrpId(), entryRow.getOriCurrencyId(), entryRow.getRateType(),
                GetLocalExchangeRate(entryRow),
                entryRow.getDcDirectory(), voucher.getTplGroupId(),
                entryRow.getUnitId(),
                GetPrice(entryRow),
                entryRow.getMaincfitemID(), entryRow.getSupcfitemID(),entryMergeOption);
    }

    public void MergeHead(IVoucher<?> oldVoucher, IVoucher<?> newVoucher) {
        Date oldTime = oldVoucher.getBookedDate();
        Date newTime = newVoucher.getBookedDate();
        // The old voucher keeps the later of the two booked dates; it is written back only after
        // the status handling below.
        if (oldTime.compareTo(newTime) > 0) {
            newTime = oldTime;
        }

        //如果前一张已经审核，而当前的未审核，则改为当前的审核状态
        if ("c".equals(oldVoucher.getCheckstatus())
                && !"c".equals(newVoucher.getCheckstatus())) {
            // Traced cases: if old is "c" and new is not, the old voucher takes the new status and
            // cashier 0. If both are "c", the cashier becomes the current user when it differs. If
            // old is not "c", the else-if may set the current user, but the check below clears it
            // to 0 again.
            oldVoucher.setCheckstatus(newVoucher.getCheckstatus());
            oldVoucher.setCashier(0L);
        } else if(!Objects.equals(oldVoucher.getCashier(), ContextUtil.getUserId())){
            //更新出纳为当前用户
            oldVoucher.setCashier(ContextUtil.getUserId());
        }

        //如果不是审核状态，应该也要把出纳给清空
        if(!"c".equals(oldVoucher.getCheckstatus())){
            oldVoucher.setCashier(0L);
        }

        oldVoucher.setBookedDate(newTime);
        // Attachment counts add up unless the new voucher's attachment type is "1", in which case
        // the old count stays; for example, 2 and 3 give 5.
        if (!"1".equals(newVoucher.getAttachmentType())) {
            int newAttachment = oldVoucher.getAttachment() + newVoucher.getAttachment();
            oldVoucher.setAttachment(newAttachment);
        }

        // Applies only when both vouchers are GLVoucher. preSaveEntry combines like OR, while
        // allNotCash and allNotSunyi combine like AND, so once any merged voucher sets or clears a
        // flag, the old voucher keeps that result.
        if(oldVoucher instanceof GLVoucher && newVoucher instanceof GLVoucher){
            GLVoucher og = (GLVoucher) oldVoucher;
            GLVoucher ng = (GLVoucher) newVoucher;

            if(ng.isPreSaveEntry()){
                og.setPreSaveEntry(true);
            }

            if(!ng.isAllNotCash()){
                og.setAllNotCash(false);
            }

            if(!ng.isAllNotSunyi()){
                og.setAllNotSunyi(false);
            }
        }
    }


    /**
     * 同一组凭证分录合并
     */
    public void MergeVchEntryRow(IVoucher<?> oldVoucher,IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
        // The union type must be a numeric string, or parseInt throws NumberFormatException. When
        // the type is 2, no description merge happens in this method.
        int expUnionType = Integer.parseInt(this.bookInfo.getExplanationUnionType());
        if (expUnionType != 2) {
            // 如果摘要合并方式不是取最后一条，那么直接取到分录上合并
            MergeExplanation(oldEntryRow, newEntryRow);
        }

        // The old row's four debit and credit amounts must be non-null, and so must the new row's,
        // because BigDecimal.add throws on null.
        BigDecimal oldOriDebit = oldEntryRow.getOriDebit();
        BigDecimal oldOriCredit = oldEntryRow.getOriCredit();
        BigDecimal oldLocalDebit = oldEntryRow.getLocalDebit();
        BigDecimal oldLocalCredit = oldEntryRow.getLocalCredit();
        BigDecimal oldMainCf = oldEntryRow.getMaincfamount();
        BigDecimal oldSupCf = oldEntryRow.getSupcfamount();

        // 借贷金额求和
        BigDecimal newOriDebit = oldOriDebit.add(newEntryRow.getOriDebit());
        BigDecimal newOriCredit = oldOriCredit.add(newEntryRow.getOriCredit());
        BigDecimal newLocalDebit = oldLocalDebit.add(newEntryRow.getLocalDebit());
        BigDecimal newLocalCredit = oldLocalCredit.add(newEntryRow.getLocalCredit());

        // Cash-flow amounts are summed only when the old row already carries one; in that case the
        // new row's amount must also be non-null.
        if (oldMainCf != null) {
            BigDecimal newMainCf = oldMainCf.add(newEntryRow.getMaincfamount());
            oldEntryRow.setMaincfamount(newMainCf);
        }

        if (oldSupCf != null) {
            BigDecimal newSupCf = oldSupCf.add(newEntryRow.getSupcfamount());
            oldEntryRow.setSupcfamount(newSupCf);
        }

        oldEntryRow.setOriDebit(newOriDebit);
        oldEntryRow.setOriCredit(newOriCredit);
        oldEntryRow.setLocalDebit(newLocalDebit);
        oldEntryRow.setLocalCredit(newLocalCredit);

        // 数量求和
        if ( oldEntryRow.getDcDirectory() == newEntryRow.getDcDirectory()) {
            BigDecimal oldQty = oldEntryRow.getQty();
            BigDecimal newQty = oldQty.add(newEntryRow.getQty());
            oldEntryRow.setQty(newQty);
        }
        // This must run after the summed debits and credits are stored, because netting reads
        // them. Rate and price are then recomputed from the netted totals.
        mergeDc.Merge(oldEntryRow,newEntryRow);

        // 合并汇率
        MergeLocalRate(oldVoucher,oldEntryRow, newEntryRow);

        // 合并单价
        MergePrice(oldEntryRow, newEntryRow);
    }

    /// 得到摘要
    private String GetExplanation(IVoucherEntry entryRow) {
        return getExplanation.GetValue(entryRow);
    }
    /// 得到会计汇率
    private BigDecimal GetLocalExchangeRate(IVoucherEntry entryRow) {
        return getLocalExchangeRate.GetValue(entryRow);
    }
    // 得到单价
    private BigDecimal GetPrice(IVoucherEntry entryRow) {
        return getPrice.GetValue(entryRow);

    }

    /// 合并业务表体行摘要到对应凭证分录
    private boolean MergeExplanation(IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
        return mergeExplanation.Merge(oldEntryRow, newEntryRow);
    }

    /// 合并会计汇率到对应凭证分录
    private boolean MergeLocalRate(IVoucher<?> voucher,IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
        return mergeLocalRate.Merge(voucher,oldEntryRow, newEntryRow);
    }

    /// 合并业务表体行单价到对应凭证分录
    private boolean MergePrice(IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
        return mergePrice.Merge(oldEntryRow, newEntryRow);
    }

    /**
     * With description merge on, every row gets "" as its key description, so descriptions never
     * split groups.
     */
    private void BuildGetExplanation(){
        if(entryMergeOption.isDescriptionMerge()){
            getExplanation = new IGetExplanation() {
                @Override
                public String GetValue(IVoucherEntry entryRow) {
                    return "";
                }
            };
        }else{
            getExplanation = new IGetExplanation() {
                @Override
                public String GetValue(IVoucherEntry entryRow) {
                    return entryRow.getDescription();
                }
            };
        }
    }

    /**
     * With rate merge on, every row yields the same constant, so the rate no longer separates
     * groups; the merged rate is recalculated later.
     */
    private void BuildGetLocalExchangeRate(){
        if(entryMergeOption.isExchangeRateMerge()){
            getLocalExchangeRate = new IGetLocalRate() {
                @Override
                public BigDecimal GetValue(IVoucherEntry entryRow) {
                    return new BigDecimal(Integer.toString(9999));
                }
            };
        }else{
            getLocalExchangeRate = new IGetLocalRate() {
                @Override
                public BigDecimal GetValue(IVoucherEntry entryRow) {
                    return entryRow.getLocalExchangeRate();
                }
            };

        }
    }

    /**
     * With price merge on, every row yields the same constant, and the merged price is
     * recalculated from amount and quantity.
     */
    private void BuildGetPrice(){
        if(entryMergeOption.isPriceMerge()){
            getPrice = new IGetPrice() {
                @Override
                public BigDecimal GetValue(IVoucherEntry entryRow) {
                    return new BigDecimal(Integer.toString(9999));
                }
            };
        }else{
            getPrice = new IGetPrice() {
                @Override
                public BigDecimal GetValue(IVoucherEntry entryRow) {
                    return entryRow.getPrice();
                }
            };
        }
    }


    /**
     * With description merge off, the merger does nothing. The description is then part of the
     * key, so rows in one group already share it.
     */
    private void BuildMergeExplanation(){
        if(!entryMergeOption.isDescriptionMerge()){
            mergeExplanation = new IMergeExplanation() {
                @Override
                public boolean Merge(IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
                    return true;
                }
            };
            return;
        }

        int expUnionType = Integer.parseInt(bookInfo.getExplanationUnionType());
        switch (expUnionType) {
            // Type 0: the merged row takes the book's constant explanation.
            case 0:
                mergeExplanation = new IMergeExplanation() {
                    @Override
                    public boolean Merge(IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
                        String explanation = bookInfo.getConstExplanation();
                        oldEntryRow.setDescription(explanation);
                        return true;
                    }
                };
                break;
            // Type 2: the description of the row merged in replaces the old description.
            case 2:
                mergeExplanation = new IMergeExplanation() {
                    @Override
                    public boolean Merge(IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
                        String explanation = newEntryRow.getDescription();
                        oldEntryRow.setDescription(explanation);
                        return true;
                    }
                };
                break;
            // Type 3: descriptions are joined with ";" and capped at 1000 characters.
            case 3:
                mergeExplanation = new IMergeExplanation() {
                    @Override
                    public boolean Merge(IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
                        String oldExp = oldEntryRow.getDescription();
                        // Once the old description reaches 1000 characters, later descriptions are
                        // dropped.
                        if (oldExp.length() >= 1000) {
                            return true;
                        }

                        String newExp = newEntryRow.getDescription();
                        String explanation = MessageFormat.format("{0};{1}", oldExp, newExp);
                        // For example, 600 old characters joined with 500 new ones make 1101; this
                        // is cut to the first 997 characters plus "...", which totals 1000.
                        if (explanation.length() > 1000) {
                            explanation = explanation.substring(0, 997) + "...";
                        }

                        oldEntryRow.setDescription(explanation);
                        return true;
                    }
                };
                break;
            // Any other type leaves the description untouched.
            default:
                mergeExplanation = new IMergeExplanation() {
                    @Override
                    public boolean Merge(IVoucherEntry glVoucherEntry,IVoucherEntry bizVoucherEntry) {
                        return true;
                    }
                };
                break;
        }
    }

    /**
     * rateTableId is used only to look up the rate precision.
     */
    private void BuildMergeLocalRate(Long rateTableId){
        if(!entryMergeOption.isExchangeRateMerge()){
            mergeLocalRate = new IMergeLocalRate() {
                @Override
                public boolean Merge(IVoucher<?> voucher, IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
                    return true;
                }
            };
        }else{
            mergeLocalRate = new IMergeLocalRate() {
                @Override
                public boolean Merge(IVoucher<?> voucher,IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
                    BigDecimal oriAmount = oldEntryRow.getOriDebit().add(oldEntryRow.getOriCredit());
                    BigDecimal localAmount = oldEntryRow.getLocalDebit().add(oldEntryRow.getLocalCredit());
                    // A zero original amount clears the local amounts and rate and returns false.
                    // For example, with direction merge on, old debit 50 netted against new credit
                    // 50 leaves both sides at 0.
                    if (oriAmount.compareTo(BigDecimal.ZERO) == 0) {
                        oldEntryRow.setLocalCredit(BigDecimal.ZERO);
                        oldEntryRow.setLocalDebit(BigDecimal.ZERO);
                        oldEntryRow.setLocalExchangeRate(BigDecimal.ZERO);
                        return false;
                    }

                    // Precision comes from the exchange-rate record for the currency pair on the
                    // booked date. The rate type's calculator then derives the rate from the
                    // summed original and local amounts. Both lookups run on every merge call.
                    int precision = RateServiceHelper.getExchangeRate(oldEntryRow.getOriCurrencyId(),
                            voucher.getBookCyId(), rateTableId, voucher.getBookedDate()).getPrecision();
                    BigDecimal calRate = RateServiceHelper
                            .getRateType(oldEntryRow.getOriCurrencyId(), voucher.getBookCyId(), voucher.getBookedDate())
                            .getRateCalculator().calRate(oriAmount, localAmount, precision);
                    oldEntryRow.setLocalExchangeRate(calRate);
                    return true;
                }
            };
        }
    }


    private void BuildMergePrice(){
        if(!entryMergeOption.isPriceMerge()){
            mergePrice = new IMergePrice() {
                @Override
                public boolean Merge(IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
                    return true;
                }
            };
        }else{
            // Holds the currencies loaded by id, shared across all price merges made by this
            // helper instance.
            Map<Object, DynamicObject> currencyMap = new HashMap<>();
            mergePrice = new IMergePrice() {
                @Override
                public boolean Merge(IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
                    BigDecimal oriAmount = oldEntryRow.getOriDebit().add(oldEntryRow.getOriCredit());
                    BigDecimal qty = oldEntryRow.getQty();
                    // A zero quantity gives a zero price instead of dividing by zero.
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        oldEntryRow.setPrice(BigDecimal.ZERO);
                    } else {
                        // 计算单价时取币别的单价精度，取不到时默认4位
                        DynamicObject curr = currencyMap.get(oldEntryRow.getOriCurrencyId());
                        if (curr == null) {
                            curr = BusinessDataServiceHelper.loadSingleFromCache(oldEntryRow.getOriCurrencyId(),"bd_currency", "amtprecision,priceprecision");
                            currencyMap.put(oldEntryRow.getOriCurrencyId(), curr);
                        }

                        // For example, 100 divided by 3 at price precision 2 gives 33.33; if no
                        // currency is found, 4 digits give 33.3333.
                        BigDecimal price = oriAmount.divide(qty, curr == null ? 4 : curr.getInt("priceprecision"), RoundingMode.HALF_UP);
                        oldEntryRow.setPrice(price);
                    }
                    return true;
                }
            };

        }
    }
    private void buildMergeDc(){


        // With direction merge off, the merger does nothing and the summed debit and credit are
        // both left on the row.
        if(!entryMergeOption.isDcMerge()){
            mergeDc = new IMergeDc() {
                @Override
                public boolean Merge(IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
                    return true;
                }
            };
        }else{
            mergeDc = new IMergeDc() {
                @Override
                public boolean Merge(IVoucherEntry oldEntryRow, IVoucherEntry newEntryRow) {
                    // Same-direction rows are left as summed.
                    if ( oldEntryRow.getDcDirectory() != newEntryRow.getDcDirectory()) {
                        //原借贷方向不同，那么实际上为数量抵消

                        BigDecimal oldQty = oldEntryRow.getQty();
                        BigDecimal newQty = newEntryRow.getQty();
                        // The quantities are signed by direction. For example, old debit qty 5
                        // (direction 1) and new credit qty 2 (direction -1) give 5 - 2 = 3.
                        BigDecimal qtyBalance = oldQty.multiply(new BigDecimal(oldEntryRow.getDcDirectory())).add(newQty.multiply(new BigDecimal(newEntryRow.getDcDirectory())));

                        // Traced case: summed debit 30 and credit 100 with a balance of 2 - 5 = -3
                        // become direction -1, credit 70, debit 0, qty 3. With debit 100 and
                        // credit 30, the else branch gives direction 1, debit 70 and the balance
                        // as it stands.
                        if( oldEntryRow.getOriCredit().compareTo(oldEntryRow.getOriDebit()) > 0){
                            oldEntryRow.setDcDirectory(-1);
                            oldEntryRow.setOriCredit(oldEntryRow.getOriCredit().subtract(oldEntryRow.getOriDebit()));
                            oldEntryRow.setOriDebit(BigDecimal.ZERO);

                            oldEntryRow.setLocalCredit(oldEntryRow.getLocalCredit().subtract(oldEntryRow.getLocalDebit()));
                            oldEntryRow.setLocalDebit(BigDecimal.ZERO);

                            oldEntryRow.setQty(qtyBalance.negate());

                        }else{
                            oldEntryRow.setDcDirectory(1);
                            oldEntryRow.setOriDebit(oldEntryRow.getOriDebit().subtract(oldEntryRow.getOriCredit()));
                            oldEntryRow.setOriCredit(BigDecimal.ZERO);

                            oldEntryRow.setLocalDebit(oldEntryRow.getLocalDebit().subtract(oldEntryRow.getLocalCredit()));
                            oldEntryRow.setLocalCredit(BigDecimal.ZERO);

                            oldEntryRow.setQty(qtyBalance);

                        }



                    }
                    return true;
                }
            };

        }
    }
}
