/*
 * Holds the working state of one voucher-building run: the chosen scheme, the loaded account-book
 * information and many lookup caches. All of that sits in one ContextData object, while the
 * logger, progress tracker and reporter sit beside it. A caller sets the scheme, which also sets
 * the transaction id, then calls Initialize to create the logger, progresser and reporter for that
 * id. It then calls ParseInputParameter to load books, source bills and voucher templates. Most
 * getters and setters pass straight through to ContextData, and merge folds another context's
 * caches into this one.
 */
package kd.fi.ai.mservice.builder.context;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountView;
import kd.fi.ai.AcctBook;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstactType;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.Currency;
import kd.fi.ai.ExchangeRate;
import kd.fi.ai.Org;
import kd.fi.ai.Period;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VoucherType;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.IBuildVchLogger;
import kd.fi.ai.builder.IBuildVchProgresser;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.builder.helper.AcctBookHelper;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.helper.TplHelper;
import kd.fi.ai.mservice.builder.logger.BuildVchLogger;
import kd.fi.ai.mservice.builder.progresser.BuildVchProgresser;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.FieldReplaceUtil;

public class BuildVchContext implements IBuildVchContext {

    /**
     * Every cache accessor below reads through whichever ContextData is current at call time, so
     * replacing it with setContextData swaps all caches, books and the scheme at once.
     */
    private ContextData contextData = new ContextData();


    public ContextData getContextData() {
        return contextData;
    }

    /**
     * Keeps the passed object itself, not a copy, so the caller and this context then share every
     * map inside it.
     */
    public void setContextData(ContextData data) {
        this.contextData = data;
    }

    public String getTransId() {
        return getContextData().getTransId();
    };

    public void setTransId(String transId) {
        getContextData().setTransId(transId);
    }


    /**
     * Marked transient, like the progresser and reporter, so Java serialization of the context
     * skips it; Initialize builds it again.
     */
    private transient IBuildVchLogger logger;

    public IBuildVchLogger getLogger() {
        return logger;
    }

    public void setLogger(IBuildVchLogger logger) {
        this.logger = logger;
    }

    private transient IBuildVchProgresser progresser;

    public IBuildVchProgresser getProgresser() {
        return progresser;
    }

    public void setProgresser(IBuildVchProgresser progresser) {
        this.progresser = progresser;
    }


    private transient IBuildVchReporter reporter;

    @Override
    public IBuildVchReporter getReporter() {
        return reporter;
    }

    public void setReporter(IBuildVchReporter reporter) {
        this.reporter = reporter;
    }

    public Map<Long, AcctBookInfo> getBooks() {
        return getContextData().getBooks();
    }

    public void setBooks(Map<Long, AcctBookInfo> books) {
        getContextData().setBooks(books);
    }

    public BuildVchScheme getScheme() {
        return getContextData().getScheme();
    }


    /**
     * Also copies the scheme's transaction id into the data, so this must run before Initialize,
     * which reads that id. A null scheme throws NullPointerException inside ContextData.setScheme,
     * before the id is copied.
     */
    public void setScheme(BuildVchScheme scheme) {
        getContextData().setScheme(scheme);
        getContextData().setTransId(scheme.getTransId());
    }

    /**
     * Helpers used only by ParseInputParameter, to load book info, source bill info and voucher
     * templates.
     */
    private transient AcctBookHelper bookHelper = new AcctBookHelper();
    private transient SourceBillHelper sourceBillHelper = new SourceBillHelper();
    private transient TplHelper tplHelper = new TplHelper();

    @Override
    public void Initialize() {

        this.logger = new BuildVchLogger(getTransId());
        this.progresser = new BuildVchProgresser();
        this.progresser.setTransId(getTransId());
        this.reporter = new BuildVchReporter();
    }

    @Override
    public void ParseInputParameter() {

        HashSet<String> entityNumbers = new HashSet<String>();


        for (SelectedAcctBook selectedBook : getScheme().getSelectedBooks()) {
            // The context itself is passed to the book helper, so the loader can use the caches
            // held here.
            AcctBookInfo bookInfo = bookHelper.LoadBookInfor(selectedBook,this);
            getBooks().put(selectedBook.getBookId(), bookInfo);

            for (SelectedSourceBill selectedBill : selectedBook.getSelectedSourceBills()) {

                String entityNumber = selectedBill.getEntityNumber();
                if (!entityNumbers.contains(entityNumber)) {
                    entityNumbers.add(entityNumber);
                }


                SourceBillInfo sourceBill = sourceBillHelper.LoadSourceBillInfor(selectedBill);
                // The scheme-wide ignore-bill-status flag is copied onto every source bill,
                // whichever book it belongs to.
                sourceBill.setIgnorebillstatus(getScheme().isIgnorebillstatus());

                // When this book already holds a bill for the same entity number, its bill ids are
                // added to the new SourceBillInfo before the put below replaces the old entry. For
                // example, two selections of one entity with ids {1,2} and then {3} end as one
                // entry holding 1, 2 and 3.
                SourceBillInfo old = bookInfo.getSourceBills().get(selectedBill.getEntityNumber());

                if (old != null) {
                    sourceBill.getBillIds().addAll(old.getBillIds());
                }

                Deque<Long> tmpIDs = selectedBill.getTemplateIds();
                // All templates for this bill are loaded in one call, then read back by id in the
                // order of the deque.
                Map<Long, VCHTemplate> tps = tplHelper.loadVchTemplates(tmpIDs);
                for (Long tpid : tmpIDs) {
                    VCHTemplate vchTemplate = tps.get(tpid);
                    // A template may be set up for a different source entity than the bill it is
                    // applied to. In that case its accounting-org field key is looked up in the
                    // field map FieldReplaceUtil builds for the two entities and replaced when
                    // found. A key absent from that map is left unchanged.
                    if (!entityNumber.equals(vchTemplate.getSourceBill())) {
                        Map<String, String> commonAndSourceFieldcol = FieldReplaceUtil
                                .getCommonAndSourceFieldcol(vchTemplate.getSourceBill(), entityNumber);
                        String acctOrg = vchTemplate.getAcctOrgSet();
                        if (commonAndSourceFieldcol.containsKey(acctOrg)) {
                            vchTemplate.setAcctOrgSet(commonAndSourceFieldcol.get(acctOrg));
                        }
                    }
                    // Templates are keyed by the id's string form; a repeated id in the deque
                    // overwrites the same entry.
                    sourceBill.getVchTemplates().put(tpid.toString(), vchTemplate);
                }
                bookInfo.getSourceBills().put(selectedBill.getEntityNumber(), sourceBill);
            }
        }

    }

    @Override
    public int GetAmountDigits(long currencyId) {
        // Amount precision of the currency, read from the Currency that BaseDataLoader returns
        // when given this context and the id.
        return BaseDataLoader.loadCurrency(this, currencyId).getAmtprecision();
    }

    public BigDecimal GetExchangeRate(long exchangeTableID, long cyFromId, long cyToId, Date date) {
        // Looks up the rate entity for the exchange table, source currency, target currency and
        // date, and returns only its rate value.
        ExchangeRate rate = BaseDataLoader.loadExchangeRateEntity(this, exchangeTableID, cyFromId, cyToId, date);
        return rate.getRate();
    }

    // region 缓存

    public Map<Long, AsstactType> getAsstTypes() {
        return getContextData().getAsstTypes();
    }

    public void setAsstTypes(Map<Long, AsstactType> asstTypes) {
        getContextData().setAsstTypes(asstTypes);
    }

    public Map<Long, AccountView> getAccounts() {
        return getContextData().getAccounts();
    }

    public void setAccounts(Map<Long, AccountView> accounts) {
        getContextData().setAccounts(accounts);
    }

    public Map<String, AccountView> getAccountNumAndOrgCache() {
        return getContextData().getAccountNumAndOrgCache();
    }

    public void setAccountNumAndOrgCache(Map<String, AccountView> accountNumAndOrgCache) {
        getContextData().setAccountNumAndOrgCache(accountNumAndOrgCache);
    }

    public Map<Long, AccountMapType> getAccountmaptypeCache() {
        return getContextData().getAccountmaptypeCache();
    }

    public void setAccountmaptypeCache(Map<Long, AccountMapType> accountmaptypeCache) {
        getContextData().setAccountmaptypeCache(accountmaptypeCache);
    }

    public Map<String, Object> getBaseDataMappingDataCache() {
        return getContextData().getBaseDataMappingDataCache();
    }

    public void setBaseDataMappingDataCache(Map<String, Object> baseDataMappingDataCache) {
        getContextData().setBaseDataMappingDataCache(baseDataMappingDataCache);
    }


    /**
     * The field behind this accessor is spelled AsstmaptypeCache in ContextData; the getter and
     * setter pair still match.
     */
    public Map<Long, AsstDimMapType> getAsstmaptypeCache() {
        return getContextData().getAsstmaptypeCache();
    }

    public void setAsstmaptypeCache(Map<Long, AsstDimMapType> asstmaptypeCache) {
        getContextData().setAsstmaptypeCache(asstmaptypeCache);
    }

    public Map<Long, VoucherType> getVchTypeCache() {
        return getContextData().getVchTypeCache();
    }

    public void setVchTypeCache(Map<Long, VoucherType> vchTypeCache) {
        getContextData().setVchTypeCache(vchTypeCache);
    }

    public Map<String, VoucherType> getVchTypeNameOrgCache() {
        return getContextData().getVchTypeNameOrgCache();
    }

    public void setVchTypeNameOrgCache(Map<String, VoucherType> vchTypeNameOrgCache) {
        getContextData().setVchTypeNameOrgCache(vchTypeNameOrgCache);
    }

    public Map<Long, Org> getOrgCache() {
        return getContextData().getOrgCache();
    }

    public void setOrgCache(Map<Long, Org> orgCache) {
        getContextData().setOrgCache(orgCache);
    }

    public Map<Long, Period> getPeriodCache() {
        return getContextData().getPeriodCache();
    }

    public void setPeriodCache(Map<Long, Period> periodCache) {
        getContextData().setPeriodCache(periodCache);
    }

    @Override
    public Map<String, Object> getAcctItemMasterIDCache() {
        return getContextData().getAcctItemMasterIDCache();
    }

    public void setAcctItemMasterIDCache(Map<String, Object> acctItemMasterIDCache) {
        getContextData().setAcctItemMasterIDCache(acctItemMasterIDCache);
    }

    public Map<String, Long> getGrpCache() {
        return getContextData().getGrpCache();
    }

    public void setGrpCache(Map<String, Long> grpCache) {
        getContextData().setGrpCache(grpCache);
    }

    public Map<String, Long> getPreCfItemCache() {
        return getContextData().getPreCfItemCache();
    }

    public void setPreCfItemCache(Map<String, Long> preCfItemCache) {
        getContextData().setPreCfItemCache(preCfItemCache);
    }

    // 合并识别后的缓存
    public IBuildVchContext merge(IBuildVchContext newCtx) {

        // Folds the other context's caches into this one with putAll, so on a shared key the other
        // context's value wins. This context is changed in place and returned. newCtx must be a
        // BuildVchContext, or the cast throws ClassCastException.
        ContextData oldData = this.getContextData();
        ContextData newData = ((BuildVchContext) newCtx).getContextData();
        oldData.getAccountmaptypeCache().putAll(newData.getAccountmaptypeCache());
        oldData.getAccountNumAndOrgCache().putAll(newData.getAccountNumAndOrgCache());
        oldData.getAccounts().putAll(newData.getAccounts());
        oldData.getAcctItemMasterIDCache().putAll(newData.getAcctItemMasterIDCache());
        oldData.getAsstmaptypeCache().putAll(newData.getAsstmaptypeCache());
        oldData.getAsstTypes().putAll(newData.getAsstTypes());
        oldData.getBaseDataMappingDataCache().putAll(newData.getBaseDataMappingDataCache());

        oldData.getGrpCache().putAll(newData.getGrpCache());
        oldData.getOrgCache().putAll(newData.getOrgCache());
        oldData.getPeriodCache().putAll(newData.getPeriodCache());
        oldData.getVchTypeCache().putAll(newData.getVchTypeCache());
        oldData.getVchTypeNameOrgCache().putAll(newData.getVchTypeNameOrgCache());
        // getPreCfItemCache 返回副本，需逐条写入
        newData.getPreCfItemCache().forEach(oldData::putPreCfItemCache);

        // These two maps are the objects ContextData.setScheme took from the scheme, so entries
        // merged here are written into those map objects.
        oldData.getAcctOrg2acctOrgCache().putAll(newData.getAcctOrg2acctOrgCache());
        oldData.getBizBook2AcctBookCache().putAll(newData.getBizBook2AcctBookCache());


        oldData.getCashflowItemNumAndOrgCache().putAll(newData.getCashflowItemNumAndOrgCache());
        oldData.getCashflowItems().putAll(newData.getCashflowItems());

        // Only map entries are added: a key present in both contexts keeps the other context's
        // list as it is, with no joining of the two lists.
        oldData.getBasedataSubs().putAll(newData.getBasedataSubs());

        oldData.getExchangeRateCache().putAll(newData.getExchangeRateCache());
        oldData.getCurrencys().putAll(newData.getCurrencys());

        oldData.getBizAsstTypes().putAll(newData.getBizAsstTypes());

        return this;
    }

    public Map<Long, Set<Long>> getAcctOrg2acctOrgCache() {
        return getContextData().getAcctOrg2acctOrgCache();
    }

    public void setAcctOrg2acctOrgCache(Map<Long, Set<Long>> acctOrg2acctOrgCache) {
        getContextData().setAcctOrg2acctOrgCache(acctOrg2acctOrgCache);
    }


    // 业务账簿对应会计账簿
    public Map<String, Set<AcctBook>> getBizBook2AcctBookCache() {
        return getContextData().getBizBook2AcctBookCache();
    }

    public void setBizBook2AcctBookCache(Map<String, Set<AcctBook>> bizBook2AcctBookCache) {
        getContextData().setBizBook2AcctBookCache(bizBook2AcctBookCache);
    }

    public Map<Long, CashFlowItem> getCashflowItems() {
        return getContextData().getCashflowItems();
    }

    public void setCashflowItems(Map<Long, CashFlowItem> cashflowItems) {
        getContextData().setCashflowItems(cashflowItems);
    }

    public Map<String, CashFlowItem> getCashflowItemNumAndOrgCache() {
        return getContextData().getCashflowItemNumAndOrgCache();
    }

    public void setCashflowItemNumAndOrgCache(Map<String, CashFlowItem> cashflowItemNumAndOrgCache) {
        getContextData().setCashflowItemNumAndOrgCache(cashflowItemNumAndOrgCache);
    }


    /**
     * Returns ContextData's live map; callers add to it directly.
     */
    public Map<Object, List<Object>> getBasedataSubs() {
        return getContextData().getBasedataSubs();
    }


    public void setBasedataSubs(Map<Object, List<Object>> basedataSubs) {
        getContextData().setBasedataSubs(basedataSubs);
    }


    public Map<String, Object> getFunctionCache() {
        return getContextData().getFunctionCache();
    }

    public void setFunctionCache(Map<String, Object> functionCache) {
        getContextData().setFunctionCache(functionCache);
    }


    public Map<String, ExchangeRate> getExchangeRateCache() {
        return getContextData().getExchangeRateCache();
    }


    public void setExchangeRateCache(Map<String, ExchangeRate> exchangeRateCache) {
        getContextData().setExchangeRateCache(exchangeRateCache);
    }


    public Map<Long, Currency> getCurrencys() {
        return getContextData().getCurrencys();
    }


    public void setCurrencys(Map<Long, Currency> currencys) {
        getContextData().setCurrencys(currencys);
    }

    public Map<String, QFilter> getEntitysToQfilters() {
        return getContextData().getEntitysToQfilters();
    }


    public void setEntitysToQfilters(Map<String, QFilter> entitysToQfilters) {
        getContextData().setEntitysToQfilters(entitysToQfilters);
    }

    /**
     * Goes through ContextData's locked put. Writing into the map from getPreCfItemCache would
     * change only a copy.
     */
    public void putPreCfItemCache(String k, Long v) {
        getContextData().putPreCfItemCache(k, v);
    }


    /**
     * Backed by ContextData's bizAsstTypes, a map kept apart from getAsstTypes; merge copies both.
     */
    public Map<Long, AsstactType> getAsstBizTypes() {
        return getContextData().getBizAsstTypes();
    }


    public void setAsstBizTypes(Map<Long, AsstactType> bizAsstTypes) {
        getContextData().setBizAsstTypes(bizAsstTypes);
    }

    // endregion
}
