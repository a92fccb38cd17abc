/*
 * Checks that saving business vouchers will not push cash-type or "accheck" account balances below
 * zero, depending on the org parameters checkdeficit and currentdeficit. validate picks the
 * vouchers to check and groups each voucher's entries by account number, assist group and currency
 * into signed amounts through setAccountInfo. It reads the entries either from the form data
 * (voucherFormPage) or from a query. check then nets out the already saved copy (checkDifcit), and
 * checkCashDificit compares the result with the period's closing balance plus the totals of
 * vouchers that already passed. Passing vouchers feed allCurAccountBalanceMap, so each later
 * voucher in the same run sees the amounts of the earlier ones.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.BizCurAccountBalance;
import kd.fi.ai.EntryAccountInfo;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.util.GLUtil;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;

/**
 * 余额负余额校验
 *
 */
public class BizVoucherDeficitValidator extends AbstractValidator {

    //收集往来类负余额的保存提示信息
    private List<ValidationErrorInfo> errorInfoList;

    /**
     * Field list for the query path in validate; the form path reads entries from the data
     * entities instead.
     */
    private final static String FIELD = "id,sourcetype,bizdate,period,localcur,localcur.amtprecision," +
            "vouchertype.islimitmultdc," +
            "entryentity.account,entryentity.id,entryentity.seq,entryentity.creditlocal,entryentity.creditori," +
            "entryentity.debitlocal,entryentity.debitori,entryentity.maincfitem,entryentity.maincfassgrp," +
            "entryentity.maincfamount,entryentity.supcfitem,entryentity.supfamount,entryentity.quantity," +
            "entryentity.businessnum,entryentity.expiredate,entryentity.price,entryentity.entrydc,entryentity.assgrp," +
            "entryentity.measureunit,entryentity.currency,entryentity.edescription,entryentity.currency.priceprecision," +
            "entryentity.localrate";

    /**
     * The caller's list receives the "saved, but warning" messages that the query path produces
     * when currentdeficit is "1". This class only appends to it through addAll and never clears
     * it.
     */
    public BizVoucherDeficitValidator(List<ValidationErrorInfo> errorInfos) {
        this.errorInfoList = errorInfos;
    }

    /**
     * Running totals of vouchers that have passed, keyed "number&assgrp&currency" as in
     * setAccountInfo. It lives as long as this validator instance, so vouchers later in
     * dataEntities are checked against earlier ones. The first voucher to contribute a key has its
     * own balance object stored here, and later amounts are added into that object.
     */
    @SuppressWarnings("unchecked")
    private Map<String, BizCurAccountBalance> allCurAccountBalanceMap = new HashMap(16);

    @Override
    public void validate() {
        // Indexes of entities already failed by earlier validators; they are skipped here and in
        // voucherFormPage.
        HashSet<Integer> errorDataIndexs = getValidateContext().getValidateResults().getErrorDataIndexs();
        // Insertion order keeps vouchers in the order their rows arrive, which is by id because of
        // the query's sort.
        Map<Long, Map<String, BizCurAccountBalance>> loadedVch = new LinkedHashMap(16);

        Map<Long, ExtendedDataEntity> idAndIndex = new HashMap<>(dataEntities.length);
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            if (!errorDataIndexs.contains(i)) {
                DynamicObject dataEntity = dataEntities[i].getDataEntity();
                // Only entities loaded from the database are collected here, and only when the org
                // has at least one of the two checks enabled.
                if (dataEntity.getDataEntityState().getFromDatabase()) {
                    DynamicObject voucher = dataEntities[i].getDataEntity();
                    Long orgId = voucher.getLong("org_id");
                    if (this.doCashCheck(orgId) || this.doCurrentCheck(orgId)) {
                        ids.add(voucher.getLong("id"));
                        idAndIndex.put(voucher.getLong("id"), dataEntities[i]);
                    }
                }
            }
        }

        // When no entity qualified, the form path at the else branch runs instead; it filters by
        // the org parameters but not by database origin.
        if (ids.size() > 0) {

            // If the first entity's type carries entryentity, the entries are already in memory
            // and the form path is used. Otherwise the entries are queried, which the else branch
            // does.
            if (dataEntities[0].getDataEntity().getDynamicObjectType().getProperty("entryentity") != null) {
                this.voucherFormPage(errorDataIndexs);
            } else {
                QFilter[] filters = new QFilter[]{new QFilter("id", QCP.in, ids)};
                // Sorting by id and then entry seq keeps each voucher's rows together and in row
                // order, which the index counter and the loadedVch grouping rely on.
                DataSet ds = QueryServiceHelper.queryDataSet("BizVoucherDeficitValidator.validate", "ai_bizvoucher", FIELD, filters, "id,entryentity.seq");
                // Running 1-based row number within the current voucher, passed to setAccountInfo
                // so messages can name the row.
                int index = 1;
                try {
                    for (Row row : ds) {
                        Long id = row.getLong("id");
                        ExtendedDataEntity entity = idAndIndex.get(id);
                        boolean isCash = false;
                        boolean isRec = false;
                        long acctId = row.getLong("entryentity.account");
                        // Account flags come from EntryAccountInfo: isCash marks the entry for the
                        // cash check and isAccheck marks it for the current-account check.
                        EntryAccountInfo acct = EntryAccountInfo.load(acctId);

                        if (acct.isCash()) {
                            isCash = true;
                        }
                        if (acct.isAccheck()) {
                            isRec = true;
                        }
                        // A known id means this row continues the voucher already being grouped,
                        // so it merges into that voucher's map.
                        if (loadedVch.containsKey(id)) {
                            setAccountInfo(row.getLong("entryentity.assgrp"),
                                    row.getBigDecimal("entryentity.debitlocal"),
                                    row.getBigDecimal("entryentity.creditlocal"),
                                    acct.getNumber(),
                                    acct.getDc(),
                                    row.getLong("entryentity.currency"),
                                    entity, isCash, isRec, loadedVch.get(id), index);
                        } else {
                            // The first row of a new voucher restarts the row count at 1. After
                            // the increment below, its second row gets 2.
                            index = 1;
                            Map<String, BizCurAccountBalance> curAccountBalanceMap = new LinkedHashMap(16);
                            setAccountInfo(row.getLong("entryentity.assgrp"),
                                    row.getBigDecimal("entryentity.debitlocal"),
                                    row.getBigDecimal("entryentity.creditlocal"),
                                    acct.getNumber(),
                                    acct.getDc(),
                                    row.getLong("entryentity.currency"),
                                    entity, isCash, isRec, curAccountBalanceMap, index);

                            loadedVch.put(id, curAccountBalanceMap);
                        }
                        index++;
                    }

                } finally {
                    // Closing in finally releases the DataSet even if loading an account or
                    // grouping a row throws.
                    ds.close();
                }

                //校验负余额
                for (Map.Entry<Long, Map<String, BizCurAccountBalance>> entry : loadedVch.entrySet()) {
                    Map<String, BizCurAccountBalance> curAccountBalanceMap = entry.getValue();
                    // Passing false routes currentdeficit mode "1" warnings into errorInfoList
                    // instead of the form messages.
                    boolean check = this.check(curAccountBalanceMap, false);
                    if (check) {
                        //汇总校验通过凭证的科目余额，供后续凭证校验时累加
                        for (Map.Entry<String, BizCurAccountBalance> cabMap : curAccountBalanceMap.entrySet()) {

                            //如果对应科目+核算维度+币别已有余额，进行累加
                            if (allCurAccountBalanceMap.containsKey(cabMap.getKey())) {
                                BizCurAccountBalance cab = allCurAccountBalanceMap.get(cabMap.getKey());
                                BigDecimal ampunt = cab.getAmount().add(cabMap.getValue().getAmount());
                                cab.setAmount(ampunt);
                            } else {
                                allCurAccountBalanceMap.put(cabMap.getKey(), cabMap.getValue());
                            }
                        }
                    }
                }
            }
        } else {
            this.voucherFormPage(errorDataIndexs);
        }
    }

    /**
     * 按表单数据中的分录进行负余额校验
     */
    private void voucherFormPage(HashSet<Integer> errorDataIndexs) {
        // Each non-failed entity whose org has a check enabled is grouped and checked one by one.
        // A voucher that passes adds its totals before the next voucher is checked.
        for (int i = 0; i < dataEntities.length; i++) {
            if (!errorDataIndexs.contains(i)) {
                DynamicObject dynamicObject = dataEntities[i].getDataEntity();
                Long orgId = dynamicObject.getLong("org_id");
                if (this.doCashCheck(orgId) || this.doCurrentCheck(orgId)) {
                    DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entryentity");
                    // A fresh map per voucher, so keys only merge entries of the same voucher.
                    Map<String, BizCurAccountBalance> curAccountBalanceMap = new HashMap<>();
                    for (int j = 0; j < entries.size(); j++) {
                        DynamicObject entryRow = entries.get(j);
                        boolean isCash = false;
                        boolean isRec = false;
                        // The account field is used as a loaded object here; GLUtil.isCashAcct and
                        // its accheck flag give the same two marks as EntryAccountInfo in the
                        // query path.
                        DynamicObject acct = (DynamicObject) entryRow.get("account");
                        if (GLUtil.isCashAcct(acct)) {
                            isCash = true;
                        }
                        if (acct.getBoolean("accheck")) {
                            isRec = true;
                        }
                        // j + 1 turns the 0-based entry position into the 1-based row number used
                        // in messages.
                        setAccountInfo(entryRow.getLong("assgrp.id"),
                                (BigDecimal) entryRow.get("debitlocal"),
                                (BigDecimal) entryRow.get("creditlocal"),
                                acct.getString("number"),
                                acct.getString("dc"),
                                entryRow.getLong("currency.id"),
                                dataEntities[i],
                                isCash, isRec,
                                curAccountBalanceMap,
                                j + 1);
                    }
                    // A passing voucher adds its amounts to the running totals of the same keys.
                    boolean check = this.check(curAccountBalanceMap, true);
                    if (check) {
                        for (Map.Entry<String, BizCurAccountBalance> cabMap : curAccountBalanceMap.entrySet()) {
                            if (allCurAccountBalanceMap.containsKey(cabMap.getKey())) {
                                BizCurAccountBalance cab = allCurAccountBalanceMap.get(cabMap.getKey());
                                cab.setAmount(cab.getAmount().add(cabMap.getValue().getAmount()));
                            } else {
                                allCurAccountBalanceMap.put(cabMap.getKey(), cabMap.getValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查余额对应的分配值不能为负数
     *
     * @param curAccountBalanceMap 当前凭证的科目币别余额信息
     * @return 返回校验结果
     */
    private boolean check(Map<String, BizCurAccountBalance> curAccountBalanceMap, boolean isFromPage) {

        // Stays true when no entry needs a balance check, for example when neither flag applies to
        // any key.
        boolean result = true;
        Set<String> accountNumbers = new HashSet<>();
        Set<Long> assgrps = new HashSet<>();
        Set<Long> currencyIds = new HashSet<>();

        // All entries in the map come from one voucher, so the first one gives the voucher. The
        // map must hold at least one entry, because next() on an empty map throws
        // NoSuchElementException.
        BizCurAccountBalance curAccountBalance = curAccountBalanceMap.values().iterator().next();
        DynamicObject voucher = curAccountBalance.getEntity().getDataEntity();
        long orgId = voucher.getLong("org_id");
        long bookTypeId = voucher.getLong("booktype.id");

        //凭证期间负债校验
        DynamicObject period = voucher.getDynamicObject("period");
        // The voucher's period, together with org and book type, selects the account table and the
        // balance period queried later.
        long periodId = period.getLong("id");

        //当前账簿,当前期间的科目余额表
        long curAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);

        //扣除已保存凭证中的原有金额
        this.checkDifcit(curAccountBalance.getEntity(), curAccountBalanceMap);

        // Only keys flagged for an enabled check contribute account numbers, currencies and assist
        // groups to the balance query filter.
        for (Map.Entry<String, BizCurAccountBalance> cabMap : curAccountBalanceMap.entrySet()) {
            BizCurAccountBalance cab = cabMap.getValue();
            //取科目+辅助核算项目信息，查出此类信息的余额和本次发生值进行大小比较
            if (this.doCashCheck(orgId) && cab.getType().contains("checkdeficit")) {
                accountNumbers.add(cab.getAccNumber());
                currencyIds.add(cab.getCurrency());
                // An assist group of 0 means the entry has none, so it is left out of the
                // assist-group filter.
                if (!cab.getAssgrp().equals(0L)) {
                    assgrps.add(cab.getAssgrp());
                }
            }
            if (this.doCurrentCheck(orgId) && cab.getType().contains("currentdeficit")) {
                accountNumbers.add(cab.getAccNumber());
                currencyIds.add(cab.getCurrency());
                if (!cab.getAssgrp().equals(0L)) {
                    assgrps.add(cab.getAssgrp());
                }
            }
        }
        // The balance query runs only if at least one key needs checking. checkDifcit has already
        // adjusted the amounts either way, and validate then adds those net amounts to the running
        // totals.
        if (accountNumbers.size() > 0) {
            result = this.checkCashDificit(orgId, bookTypeId, periodId, curAccountTableId, accountNumbers, assgrps,
                    currencyIds, curAccountBalanceMap, isFromPage);
        }
        return result;
    }

    /**
     * Adds one entry to the per-voucher map under the key "number&assgrp&currency". Entries with
     * the same key add up, and their row indexes are kept in order.
     */
    private void setAccountInfo(Long assgrp,
                                BigDecimal debitlocal,
                                BigDecimal creditlocal,
                                String acctNumber,
                                String dc,
                                Long currency,
                                ExtendedDataEntity entity,
                                boolean isCash,
                                boolean isRec,
                                Map<String, BizCurAccountBalance> curAccountBalanceMap,
                                int index) {

        // The signed amount is the change in the account's own balance direction. With dc "1"
        // (debit-normal), a debit of 80 gives +80 and a credit of 80 gives -80. With dc "-1", a
        // credit of 30 gives +30 and a debit of 30 gives -30.
        BizCurAccountBalance curAccountBalance = new BizCurAccountBalance();
        // This key format must match the ones built in checkDifcit and checkCashDificit, or
        // amounts will not line up with saved entries or balances.
        String key = acctNumber + "&" + assgrp + "&" + currency;
        //按科目余额方向折算发生额的正负
        BigDecimal amount;
        // The debit side decides the sign when it is non-zero; otherwise the credit amount is
        // used. A null debit or credit would throw here.
        if (debitlocal.compareTo(BigDecimal.ZERO) != 0) {
            amount = "1".equals(dc) ? debitlocal : debitlocal.negate();
        } else {
            amount = "-1".equals(dc) ? creditlocal : creditlocal.negate();
        }

        // A new key records org, account, assist group, currency, the owning entity, the first row
        // index and the check types. Types are taken from the first entry with that key only.
        BizCurAccountBalance old = curAccountBalanceMap.get(key);
        if (old == null) {
            curAccountBalance.setOrg(entity.getDataEntity().getLong("org_id"));
            curAccountBalance.setAccNumber(acctNumber);
            curAccountBalance.setAssgrp(assgrp);
            curAccountBalance.setCurrency(currency);
            curAccountBalance.setEntity(entity);
            curAccountBalance.setAmount(amount);

            List<Integer> list = new ArrayList<>();
            list.add(index);
            curAccountBalance.setIndexs(list);

            Set<String> set = new HashSet<>(1);
            if (isCash) {
                set.add("checkdeficit");
            }
            if (isRec) {
                set.add("currentdeficit");
            }
            curAccountBalance.setType(set);

            curAccountBalanceMap.put(key, curAccountBalance);
        } else {
            // A repeated key adds its amount and appends its row, so messages name the first row
            // that used the key.
            BizCurAccountBalance oldAmount = curAccountBalanceMap.get(key);
            oldAmount.setAmount(oldAmount.getAmount().add(amount));
            oldAmount.getIndexs().add(index);

            curAccountBalanceMap.put(key, oldAmount);
        }

    }

    /**
     * 单据状态为B时，从本次金额中扣除数据库中已保存分录的金额
     */
    private void checkDifcit(ExtendedDataEntity dataEntity, Map<String, BizCurAccountBalance> curAccountBalanceMap) {

        DynamicObject voucher = dataEntity.getDataEntity();
        String billstatus = voucher.getString("billstatus");
        // Only a voucher whose billstatus is "B" is compared with its saved copy. The saved
        // entries are reloaded from the database by primary key.
        if (billstatus.equals("B")) {
            DynamicObject dbVoucher = BusinessDataServiceHelper.loadSingle("ai_bizvoucher",
                    "entryentity.account,entryentity.assgrp,entryentity.debitlocal,entryentity.creditlocal," +
                            "entryentity.currency,vouchertype,book.accounttable,booktype,localcur",
                    new QFilter[]{new QFilter("id", QCP.equals, voucher.getPkValue())});
            DynamicObjectCollection dbEntry = dbVoucher.getDynamicObjectCollection("entryentity");
            for (DynamicObject dbEntryRow : dbEntry) {
                String dbAccount = dbEntryRow.getString("account.number");
                long dbAssgrop = dbEntryRow.getLong("assgrp.id");
                long dbCurrency = dbEntryRow.getLong("currency.id");
                String dc = dbEntryRow.getString("account.dc");
                //重新拼接KEY，从MAP中获取余额对象
                String dbKey = dbAccount + "&" + dbAssgrop + "&" + dbCurrency;
                BizCurAccountBalance cab = curAccountBalanceMap.get(dbKey);
                // Saved entries whose key no longer appears in the current voucher are ignored.
                if (cab != null) {
                    BigDecimal newAmount = cab.getAmount();
                    if (newAmount != null) {
                        BigDecimal debitlocal = dbEntryRow.getBigDecimal("debitlocal");
                        BigDecimal creditlocal = dbEntryRow.getBigDecimal("creditlocal");

                        BigDecimal dbAmount;
                        // The same sign rule as setAccountInfo is applied to the saved entry, and
                        // its amount is subtracted, so only the net change is checked. For
                        // example, a saved credit of 100 edited to 150 on a debit-normal account
                        // gives -150 - (-100) = -50.
                        if (dbEntryRow.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) != 0) {
                            dbAmount = "1".equals(dc) ? debitlocal : debitlocal.negate();
                        } else {
                            dbAmount = "-1".equals(dc) ? creditlocal : creditlocal.negate();
                        }
                        //MAP的金额减去存量中原值
                        cab.setAmount(newAmount.subtract(dbAmount));
                    }
                }
            }
        }
    }

    /**
     * 查询科目余额并累加本次已校验通过凭证的金额，校验现金类和往来类科目的负余额
     *
     * @return 校验结果
     */
    private boolean checkCashDificit(long orgId,
                                     long bookTypeId,
                                     long periodId,
                                     long curAccountTableId,
                                     Set<String> acctNumbers,
                                     Set<Long> assgrps,
                                     Set<Long> currencyIds,
                                     Map<String, BizCurAccountBalance> curAccountBalanceMap,
                                     boolean isFromPage) {

        // Balances are limited to leaf accounts with the collected numbers, currencies and assist
        // groups.
        QueryParam param = new QueryParam();
        param.setOnlyLeafAcctBal(true);
        param.setAccountFilter(new QFilter("number", QCP.in, acctNumbers));
        param.setCurrencyIds(currencyIds.toArray(new Long[currencyIds.size()]));
        param.setAssGrpIds(assgrps);

        BalanceQueryExecutor balanceQuery = BalanceQueryExecutor.getInstance();

        Map<String, BigDecimal> dbBalanceMap = new HashMap<>();
        //数据库查询出来的科目余额
        DataSet ds = balanceQuery.getBalance("account.number,account.dc,assgrp,endlocal,currency", new Long[]{orgId},
                bookTypeId, curAccountTableId, periodId, periodId, param);
        try {
            for (Row row : ds) {
                // The key is rebuilt in the same "number&assgrp&currency" format so balance rows
                // match the voucher's map.
                String key = row.getString("account.number") + "&" +
                        row.getLong("assgrp") + "&" + row.getLong("currency");
                // A credit-normal account's endlocal is negated so the balance uses the same sign
                // convention as the amounts from setAccountInfo.
                BigDecimal endfor = "-1".equals(row.getString("account.dc")) ?
                        row.getBigDecimal("endlocal").negate() : row.getBigDecimal("endlocal");
                //累加本次已校验通过凭证的余额
                if (allCurAccountBalanceMap.containsKey(key)) {
                    // Totals of vouchers already passed in this run are added on top of the
                    // database balance.
                    dbBalanceMap.put(key, endfor.add(allCurAccountBalanceMap.get(key).getAmount()));
                } else {
                    dbBalanceMap.put(key, endfor);
                }
            }
        } finally {
            ds.close();
        }

        List<ValidationErrorInfo> validationErrorInfos = new ArrayList<>(16);

        List<String> failEntries = new ArrayList<>(16);
        Boolean result = true;
        for (Map.Entry<String, BizCurAccountBalance> entry : curAccountBalanceMap.entrySet()) {
            //业务凭证余额不为负数时，校验通过
            BizCurAccountBalance cab = entry.getValue();
            // With no balance row, the running total alone stands in for the balance; if that is
            // also absent, dbBalance stays null.
            BigDecimal dbBalance = dbBalanceMap.get(entry.getKey());
            if (dbBalance == null && allCurAccountBalanceMap.containsKey(entry.getKey())) {
                dbBalance = allCurAccountBalanceMap.get(entry.getKey()).getAmount();
            }
            //现金类校验
            if (this.doCashCheck(orgId) && cab.getType().contains("checkdeficit")) {
                // Fails only when this voucher lowers the balance and the result is below zero. If
                // there is no balance row and no running total, any decrease fails. For example, a balance of 50 and a
                // change of -80 gives -30, which fails.
                if (cab.getAmount().compareTo(BigDecimal.ZERO) < 0 && (dbBalance == null || dbBalance.add(cab.getAmount()).compareTo(BigDecimal.ZERO) < 0)) {
                    this.addMessage(cab.getEntity(),
                            String.format(ResManager.loadKDString("第%1$s行，科目%2$s：现金类科目对应核算维度余额 < 0。",
                                    "BizVoucherDeficitValidator_0", "fi-ai-opplugin", new Object[0]),
                                    cab.getIndexs().get(0), cab.getAccNumber()), ErrorLevel.Error);
                    result = false;
                }
            }
            //往来类校验
            if (this.doCurrentCheck(orgId) && cab.getType().contains("currentdeficit")
                    && cab.getAmount().compareTo(BigDecimal.ZERO) < 0
                    && (dbBalance == null || dbBalance.add(cab.getAmount()).compareTo(BigDecimal.ZERO) < 0)) {
                // currentdeficit "1" only warns (the save still goes ahead) and "2" blocks with an
                // error. doCurrentCheck has already excluded null and "0", and any other value
                // does nothing.
                String currentDeficit = (String) GLUtil.getObjectParam("currentdeficit", orgId);
                switch (currentDeficit) {
                    case "1":
                        // On the form path the failing keys are only remembered here; they become
                        // warnings after the loop if nothing blocked the voucher.
                        if (isFromPage) {
                            failEntries.add(entry.getKey());
                        } else {
                            // 尚无错误时才记录保存提示
                            if (result) {
                                // The message records the bill number, primary key, data index and
                                // row positions of the entity, so the caller can show it against
                                // the right bill.
                                ExtendedDataEntity entity = cab.getEntity();
                                Object pkId = entity.getBillPkId();
                                int dataIndex = entity.getDataEntityIndex();
                                String content = String.format(
                                        // %1$s：【保存成功，但提示】：第%2$s行，科目 %3$s：往来类科目对应核算维度余额 < 0。
                                        ResManager.loadKDString("%1$s：【保存成功，但提示】：第%2$s行，科目 %3$s：往来类科目对应核算维度余额 < 0。 ",
                                                "BizVoucherDeficitValidator_1", "fi-ai-opplugin", new Object[0]),
                                        entity.getBillNo(), cab.getIndexs().get(0), cab.getAccNumber()
                                );
                                ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex,
                                        entity.getRowIndex(), "errorcode_001",
                                        ResManager.loadKDString("保存", "BizVoucherDeficitValidator_4", "fi-gl-opplugin", new Object[0]),
                                        content, ErrorLevel.Error);
                                info.setEntityKey(getEntityKey());
                                info.setSubRowIndex(entity.getSubRowIndex());

                                validationErrorInfos.add(info);
                            }
                        }
                        break;
                    case "2":
                        this.addMessage(cab.getEntity(),
                                String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：往来类科目对应核算维度余额 < 0。",
                                        "BizVoucherDeficitValidator_2", "fi-ai-opplugin", new Object[0]),
                                        cab.getIndexs().get(0), cab.getAccNumber()), ErrorLevel.Error);
                        result = false;
                        break;
                }
            }
        }

        // Warnings from mode "1" are emitted only when no cash or mode "2" error failed this
        // voucher; otherwise they are dropped.
        if (result) {
            if (isFromPage) {
                for (String failEntrieKey : failEntries) {
                    BizCurAccountBalance cab = curAccountBalanceMap.get(failEntrieKey);
                    this.addMessage(cab.getEntity(), "dificit",
                            String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：往来类科目对应核算维度余额 < 0。",
                                    "BizVoucherDeficitValidator_2", "fi-gl-opplugin", new Object[0]),
                                    cab.getIndexs().get(0), cab.getAccNumber()), ErrorLevel.Warning);
                }
            } else {
                // Hands the collected save warnings to the caller's list from the constructor.
                errorInfoList.addAll(validationErrorInfos);
            }
        }
        return result;
    }

    /**
     * The cash check is on only when the org's boolean checkdeficit parameter is true; it defaults
     * to false.
     */
    private boolean doCashCheck(Long orgId) {
        return GLUtil.getBooleanParam("checkdeficit", orgId, false);
    }

    /**
     * The current-account check is on for any non-null currentdeficit value other than "0".
     */
    private boolean doCurrentCheck(Long orgId) {
        Object currentControl = GLUtil.getObjectParam("currentdeficit", orgId);
        return currentControl != null && !"0".equals(currentControl);
    }
}
