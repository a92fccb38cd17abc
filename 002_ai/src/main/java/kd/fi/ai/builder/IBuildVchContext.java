/*
 * Declares the shared state of one voucher build run: a transaction id, the books to process keyed
 * by Long id, the logger, progresser and reporter, and many lookup caches for accounts, auxiliary
 * types, voucher types, orgs, periods, cash flow items, exchange rates and currencies. Each cache
 * is exposed as a get/set pair, so an implementation can be handed prebuilt maps. The other
 * members are Initialize, ParseInputParameter, two lookups for amount digits and exchange rates,
 * and merge, which takes another context and returns a context.
 */
package kd.fi.ai.builder;

import java.math.BigDecimal;
import java.util.Date;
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
import kd.fi.ai.VoucherType;

public interface IBuildVchContext
{
    String getTransId();
    void setTransId(String transId);
    
    /**
     * Values have the same type that ISingleTaskContext.getBookInfo and ISingleTplContext.getBook
     * return.
     */
    Map<Long, AcctBookInfo> getBooks();
    void setBooks(Map<Long, AcctBookInfo> books);
    
    IBuildVchLogger getLogger();
    void setLogger(IBuildVchLogger logger);
    
    IBuildVchProgresser getProgresser();
    void setProgresser(IBuildVchProgresser progresser);
    
    IBuildVchReporter getReporter();
    void setReporter(IBuildVchReporter reporter);
    
    void Initialize();
    
    void ParseInputParameter();
    
    int GetAmountDigits(long currencyId);
    /**
     * Takes ids for two currencies and a rate type plus a date, and gives the rate as a BigDecimal
     * rather than a double, so decimal rates are not rounded in binary.
     */
    BigDecimal GetExchangeRate(long orginalCurrId, long currencyId, long exchangeRateTypeId, Date exchangeDate);
    
    Map<Long, AsstactType> getAsstTypes();
    void setAsstTypes(Map<Long, AsstactType> asstTypes);
    
    Map<Long, AsstactType> getAsstBizTypes();
    void setAsstBizTypes(Map<Long, AsstactType> asstBizTypes);
    
    Map<Long, AccountView> getAccounts();
    void setAccounts(Map<Long, AccountView> accounts);
    
    /**
     * Holds AccountView values under String keys, next to getAccounts, which keys the same value
     * type by Long.
     */
    Map<String, AccountView> getAccountNumAndOrgCache();
    void setAccountNumAndOrgCache(Map<String, AccountView> accountNumAndOrgCache);
    
    Map<Long, AccountMapType> getAccountmaptypeCache();
    void setAccountmaptypeCache(Map<Long, AccountMapType> accountmaptypeCache);

    Map<String, Object> getBaseDataMappingDataCache();
    void setBaseDataMappingDataCache(Map<String, Object> baseDataMappingDataCache);
    
    Map<Long, AsstDimMapType> getAsstmaptypeCache();
    void setAsstmaptypeCache(Map<Long, AsstDimMapType> asstmaptypeCache);
    
    /**
     * VoucherType values here; ISingleTaskContext declares caches with the same names that hold
     * DynamicObject values instead, so the two are not interchangeable.
     */
    Map<Long, VoucherType> getVchTypeCache();
    void setVchTypeCache(Map<Long, VoucherType> vchTypeCache);
    
    Map<String, VoucherType> getVchTypeNameOrgCache();
    void setVchTypeNameOrgCache(Map<String, VoucherType> vchTypeNameOrgCache);
    
    Map<Long, Org> getOrgCache();
    void setOrgCache(Map<Long, Org> orgCache);
    
    Map<Long, Period> getPeriodCache();
    void setPeriodCache(Map<Long, Period> periodCache);
    
    Map<String, Object> getAcctItemMasterIDCache();
    void setAcctItemMasterIDCache(Map<String, Object> acctItemMasterIDCache);
    
    Map<String, Long> getGrpCache();
    void setGrpCache(Map<String, Long> grpCache);
    
    IBuildVchContext merge(IBuildVchContext buildVchContext); 
    
    Map<String, Long> getPreCfItemCache();
    void setPreCfItemCache(Map<String, Long> preCfItemCache);
    
    Map<Long, Set<Long>> getAcctOrg2acctOrgCache();
    void setAcctOrg2acctOrgCache(Map<Long, Set<Long>> acctOrg2acctOrgCache);
    
    Map<String, Set<AcctBook>> getBizBook2AcctBookCache();
    void setBizBook2AcctBookCache(Map<String, Set<AcctBook>> bizBook2AcctBookCache);
    
    Map<Long, CashFlowItem> getCashflowItems() ;
    void setCashflowItems(Map<Long, CashFlowItem> cashflowItems);
    
    /**
     * Same pairing as the account caches: CashFlowItem by Long id in getCashflowItems and by
     * String key here.
     */
    Map<String, CashFlowItem> getCashflowItemNumAndOrgCache();
    void setCashflowItemNumAndOrgCache(Map<String, CashFlowItem> cashflowItemNumAndOrgCache);
    
    Map<Object, List<Object>> getBasedataSubs();
    void setBasedataSubs(Map<Object, List<Object>> basedataSubs);

    Map<String, Object> getFunctionCache();
    void setFunctionCache(Map<String, Object> functionMap);

    Map<String, ExchangeRate> getExchangeRateCache();
    void setExchangeRateCache(Map<String, ExchangeRate> exchangeRateCache);
    
    Map<Long, Currency> getCurrencys();
    void setCurrencys(Map<Long, Currency> currencys);
    
    Map<String, QFilter> getEntitysToQfilters();
    void setEntitysToQfilters(Map<String, QFilter> entitysToQfilters);

    /**
     * Adds one String-to-Long entry, with the same key and value types as the map of
     * getPreCfItemCache.
     */
    void putPreCfItemCache(String key, Long value);

}
