/*
 * Serializable holder for one voucher-building run's state: the transaction id, the scheme, the
 * loaded books and a set of lookup maps, most of them starting as empty HashMaps. Nearly every
 * field has a plain getter and setter that hand out or replace the live map. The pre-cashflow map
 * is the one exception: it is read as a copy taken under a lock and written one entry at a time
 * under the same lock. setScheme also swaps in the scheme's business-book and account-org maps.
 */
package kd.fi.ai.mservice.builder.context;

import java.io.Serializable;
import java.util.HashMap;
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
import kd.fi.ai.LruCache;
import kd.fi.ai.Org;
import kd.fi.ai.Period;
import kd.fi.ai.VoucherType;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.mservice.builder.BuildVchScheme;

public class ContextData implements Serializable {

    /**
     * Fixed stream id for Java serialization. Every non-transient field, including the QFilter
     * values and the domain objects held in the maps, must itself be serializable, or writing an
     * instance throws NotSerializableException.
     */
    private static final long serialVersionUID = 7592001883297165463L;

    private String transId;

    private BuildVchScheme scheme;
    /**
     * Keyed by account-book id; BuildVchContext.ParseInputParameter fills it, one entry per
     * selected book.
     */
    private Map<Long, AcctBookInfo> books = new HashMap<Long, AcctBookInfo>();

    // region 缓存
    private Map<Long, AsstactType> asstTypes = new HashMap<Long, AsstactType>();
    /**
     * Kept apart from asstTypes; BuildVchContext exposes it as getAsstBizTypes.
     */
    private Map<Long, AsstactType> bizAsstTypes = new HashMap<Long, AsstactType>();
    private Map<Long, AccountView> accounts = new HashMap<Long, AccountView>();
    private Map<Long, Currency> currencys = new HashMap<Long, Currency>();
    private Map<String, QFilter> entitysToQfilters = new HashMap<String, QFilter>();
    private Map<String, AccountView> accountNumAndOrgCache = new HashMap<String, AccountView>();
    private Map<Long, CashFlowItem> cashflowItems = new HashMap<Long, CashFlowItem>();
    private Map<String, CashFlowItem> cashflowItemNumAndOrgCache = new HashMap<String, CashFlowItem>();

    private Map<Long, AccountMapType> accountmaptypeCache = new HashMap<Long, AccountMapType>();
    private Map<Long, AsstDimMapType> AsstmaptypeCache = new HashMap<Long, AsstDimMapType>();

    private Map<Long, VoucherType> vchTypeCache = new HashMap<Long, VoucherType>();
    private Map<String, VoucherType> vchTypeNameOrgCache = new HashMap<String, VoucherType>();

    private Map<String, Object> baseDataMappingDataCache = new HashMap<>();
    private Map<Long, Org> orgCache = new HashMap<>();
    private Map<Long, Period> periodCache = new HashMap<>();
    /**
     * The three maps starting here get an initial capacity of 32, which only sets their first
     * table size.
     */
    private Map<String, Object> acctItemMasterIDCache = new HashMap<String, Object>(32);
    private Map<String, Long> grpCache = new HashMap<String, Long>(32);

    // 现金流量期初取数任务
    private Map<String, Long> preCfItemCache = new HashMap<String, Long>(32);

    /**
     * Both this map and the next are replaced by setScheme with the maps the scheme returns.
     */
    private Map<Long, Set<Long>> acctOrg2acctOrgCache = new HashMap<Long, Set<Long>>();
    private Map<String, Set<AcctBook>> bizBook2AcctBookCache = new HashMap<String, Set<AcctBook>>();

    private Map<Object, List<Object>> basedataSubs = new HashMap<Object, List<Object>>();
    /**
     * Created as an LruCache with argument 1000 and held behind the Map interface like the other
     * caches.
     */
    private Map<String, Object> functionCache = new LruCache(1000);

    private Map<String, ExchangeRate> exchangeRateCache = new HashMap<String, ExchangeRate>();

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public BuildVchScheme getScheme() {
        return scheme;
    }

    /**
     * Stores the scheme first, then takes the scheme's two maps in place of the current ones,
     * dropping whatever those fields held. A null scheme is stored and then throws
     * NullPointerException on the next line.
     */
    public void setScheme(BuildVchScheme scheme) {
        this.scheme = scheme;
        this.bizBook2AcctBookCache = scheme.getBizBook2AcctBookCache();
        this.acctOrg2acctOrgCache = scheme.getAcctOrg2acctOrgCache();
    }

    public Map<Long, AcctBookInfo> getBooks() {
        return books;
    }

    /**
     * Keeps the caller's map itself, so changes made through either reference are seen by both;
     * the other setters here do the same.
     */
    public void setBooks(Map<Long, AcctBookInfo> books) {
        this.books = books;
    }

    public Map<Long, AsstactType> getBizAsstTypes() {
        return bizAsstTypes;
    }

    public void setBizAsstTypes(Map<Long, AsstactType> bizAsstTypes) {
        this.bizAsstTypes = bizAsstTypes;
    }

    public Map<Long, AsstactType> getAsstTypes() {
        return asstTypes;
    }

    public void setAsstTypes(Map<Long, AsstactType> asstTypes) {
        this.asstTypes = asstTypes;
    }

    public Map<Long, AccountView> getAccounts() {
        return accounts;
    }

    public void setAccounts(Map<Long, AccountView> accounts) {
        this.accounts = accounts;
    }

    public Map<String, AccountView> getAccountNumAndOrgCache() {
        return accountNumAndOrgCache;
    }

    public void setAccountNumAndOrgCache(Map<String, AccountView> accountNumAndOrgCache) {
        this.accountNumAndOrgCache = accountNumAndOrgCache;
    }

    public Map<Long, AccountMapType> getAccountmaptypeCache() {
        return accountmaptypeCache;
    }

    public void setAccountmaptypeCache(Map<Long, AccountMapType> accountmaptypeCache) {
        this.accountmaptypeCache = accountmaptypeCache;
    }

    public Map<String, Object> getBaseDataMappingDataCache() {
        return baseDataMappingDataCache;
    }

    public void setBaseDataMappingDataCache(Map<String, Object> baseDataMappingDataCache) {
        this.baseDataMappingDataCache = baseDataMappingDataCache;
    }

    public Map<Long, AsstDimMapType> getAsstmaptypeCache() {
        return AsstmaptypeCache;
    }

    public void setAsstmaptypeCache(Map<Long, AsstDimMapType> asstmaptypeCache) {
        this.AsstmaptypeCache = asstmaptypeCache;
    }

    public Map<Long, VoucherType> getVchTypeCache() {
        return vchTypeCache;
    }

    public void setVchTypeCache(Map<Long, VoucherType> vchTypeCache) {
        this.vchTypeCache = vchTypeCache;
    }

    public Map<String, VoucherType> getVchTypeNameOrgCache() {
        return vchTypeNameOrgCache;
    }

    public void setVchTypeNameOrgCache(Map<String, VoucherType> vchTypeNameOrgCache) {
        this.vchTypeNameOrgCache = vchTypeNameOrgCache;
    }

    public Map<Long, Org> getOrgCache() {
        return orgCache;
    }

    public void setOrgCache(Map<Long, Org> orgCache) {
        this.orgCache = orgCache;
    }

    public Map<Long, Period> getPeriodCache() {
        return periodCache;
    }

    public void setPeriodCache(Map<Long, Period> periodCache) {
        this.periodCache = periodCache;
    }

    public Map<String, Object> getAcctItemMasterIDCache() {
        return acctItemMasterIDCache;
    }

    public void setAcctItemMasterIDCache(Map<String, Object> acctItemMasterIDCache) {
        this.acctItemMasterIDCache = acctItemMasterIDCache;
    }

    public Map<String, Long> getGrpCache() {
        return grpCache;
    }

    public void setGrpCache(Map<String, Long> grpCache) {
        this.grpCache = grpCache;
    }

    /**
     * Builds the copy while holding the map's lock, so a concurrent putPreCfItemCache cannot
     * change the map halfway through the copy. Writes to the returned map never reach the cache.
     * For example, after puts a→1 and b→2 the copy holds both; putting c into the copy leaves the
     * cache at two entries.
     */
    public Map<String, Long> getPreCfItemCache() {
        synchronized (this.preCfItemCache) {
            Map<String, Long> newCopy = new HashMap<String, Long>(this.preCfItemCache.size());
            newCopy.putAll(this.preCfItemCache);
            return newCopy;
        }
    }

    /**
     * Locks the same object as the getter, so puts and snapshot copies never interleave; a
     * duplicate key replaces its earlier value.
     */
    public void putPreCfItemCache(String k, Long v) {
        synchronized (this.preCfItemCache) {
            preCfItemCache.put(k, v);
        }
    }


    /**
     * Replaces the map object itself, which is also the object the getter and putter lock on.
     */
    public void setPreCfItemCache(Map<String, Long> preCfItemCache) {
        this.preCfItemCache = preCfItemCache;
    }

    public Map<Long, Set<Long>> getAcctOrg2acctOrgCache() {
        return acctOrg2acctOrgCache;
    }

    public void setAcctOrg2acctOrgCache(Map<Long, Set<Long>> acctOrg2acctOrgCache) {
        this.acctOrg2acctOrgCache = acctOrg2acctOrgCache;
    }

    public Map<String, Set<AcctBook>> getBizBook2AcctBookCache() {
        return bizBook2AcctBookCache;
    }

    public void setBizBook2AcctBookCache(Map<String, Set<AcctBook>> bizBook2AcctBookCache) {
        this.bizBook2AcctBookCache = bizBook2AcctBookCache;
    }


    public Map<Long, CashFlowItem> getCashflowItems() {
        return cashflowItems;
    }

    public void setCashflowItems(Map<Long, CashFlowItem> cashflowItems) {
        this.cashflowItems = cashflowItems;
    }

    public Map<String, CashFlowItem> getCashflowItemNumAndOrgCache() {
        return cashflowItemNumAndOrgCache;
    }

    public void setCashflowItemNumAndOrgCache(Map<String, CashFlowItem> cashflowItemNumAndOrgCache) {
        this.cashflowItemNumAndOrgCache = cashflowItemNumAndOrgCache;
    }


    public Map<Object, List<Object>> getBasedataSubs() {
        return basedataSubs;
    }


    public void setBasedataSubs(Map<Object, List<Object>> basedataSubs) {
        this.basedataSubs = basedataSubs;
    }


    /**
     * Returns the live map, not a copy like the pre-cashflow getter.
     */
    public Map<String, Object> getFunctionCache() {
        return functionCache;
    }

    public void setFunctionCache(Map<String, Object> functionCache) {
        this.functionCache = functionCache;
    }


    public Map<String, ExchangeRate> getExchangeRateCache() {
        return exchangeRateCache;
    }


    public void setExchangeRateCache(Map<String, ExchangeRate> exchangeRateCache) {
        this.exchangeRateCache = exchangeRateCache;
    }


    public Map<Long, Currency> getCurrencys() {
        return currencys;
    }


    public void setCurrencys(Map<Long, Currency> currencys) {
        this.currencys = currencys;
    }


    /**
     * Entity-keyed QFilter values; they are kept in this data object and take part in its
     * serialization.
     */
    public Map<String, QFilter> getEntitysToQfilters() {
        return entitysToQfilters;
    }


    public void setEntitysToQfilters(Map<String, QFilter> entitysToQfilters) {
        this.entitysToQfilters = entitysToQfilters;
    }

    // endregion

}
