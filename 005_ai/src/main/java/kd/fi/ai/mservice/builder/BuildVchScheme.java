/*
 * Carries the serializable input for a voucher-building run. It holds the selected books, each
 * with its source bills. It also holds ids for the transaction, page, background task and batch
 * cache, option strings, a bill-status flag, a source-to-template map, two lookup caches and an
 * optional memory-merge task. Each field has a getter, and all but sourceAndTmp have a setter.
 * Collection getters return the stored instance, so adding to a returned map or list changes this
 * scheme directly.
 */
package kd.fi.ai.mservice.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.ai.AcctBook;
import kd.fi.ai.GenVoucherMemoryMergeTask;

/**
 * 单据生成凭证的参数
 *
 */
public class BuildVchScheme implements Serializable {

    /**
     * Fixed stream id; changing it makes previously serialized schemes fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1908138422400918992L;

    /**
     * Starts as an empty string rather than null, like pageId, asyncId and batchCacheId.
     */
    private String transId = "";

    /**
     * Starts as an empty mutable list; setSelectedBooks replaces it outright and may store null.
     */
    private List<SelectedAcctBook> selectedBooks = new ArrayList<>();

    private String onTimeOperateKey = null;

    private String pageId = "";//前端界面标识

    private String asyncId = "";//后台任务标识

    private String batchCacheId = "";//批量缓存id

    /**
     * Has no replacing setter; entries are added one pair at a time through setSourceAndTmp.
     */
    private Map<Object,Object> sourceAndTmp = new HashMap<Object, Object>();

    private String opr = null;

    private Map<String,Map<String,List<String>>> billtypeAndCustomkey = new HashMap<String,Map<String,List<String>>>();

    private String buildType = null;

    private String reoper = null;

    private boolean ignorebillstatus = false ;

    /**
     * Null until setGvMemory is called; when set, serializing the scheme serializes this object
     * too, so its class must then support Java serialization.
     */
    private GenVoucherMemoryMergeTask gvMemory;

    public Map<Object, Object> getSourceAndTmp() {
        return sourceAndTmp;
    }

    public String getOpr() {
        return opr;
    }

    public void setOpr(String opr) {
        this.opr = opr;
    }

    public Map<String, Map<String, List<String>>> getBilltypeAndCustomkey() {
        return billtypeAndCustomkey;
    }

    public void setBilltypeAndCustomkey(Map<String, Map<String, List<String>>> billtypeAndCustomkey) {
        this.billtypeAndCustomkey = billtypeAndCustomkey;
    }

    /**
     * Adds or overwrites one entry: setSourceAndTmp(1L, 10L) then setSourceAndTmp(1L, 20L) leaves
     * only 1 mapped to 20.
     */
    public void setSourceAndTmp(Object sourceId, Object tempId) {
        this.sourceAndTmp.put(sourceId, tempId);
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getAsyncId() {
        return asyncId;
    }

    public void setAsyncId(String asyncId) {
        this.asyncId = asyncId;
    }

    /**
     * Long keys map to sets of Long; like the book cache below it starts empty, and the setter may
     * swap in any map, including null.
     */
    private Map<Long, Set<Long>> acctOrg2acctOrgCache = new HashMap<>();

    private Map<String, Set<AcctBook>> bizBook2AcctBookCache = new HashMap<>();

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getBatchCacheId() {
        return batchCacheId;
    }

    public void setBatchCacheId(String batchCacheId) {
        this.batchCacheId = batchCacheId;
    }

    public List<SelectedAcctBook> getSelectedBooks() {
        return selectedBooks;
    }

    public void setSelectedBooks(List<SelectedAcctBook> selectedBooks) {
        this.selectedBooks = selectedBooks;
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

    public String getOnTimeOperateKey() {
        return onTimeOperateKey;
    }

    public void setOnTimeOperateKey(String onTimeOperateKey) {
        this.onTimeOperateKey = onTimeOperateKey;
    }

    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    public String getReoper() {
        return reoper;
    }

    public void setReoper(String reoper) {
        this.reoper = reoper;
    }

    public boolean isIgnorebillstatus() {
        return ignorebillstatus;
    }

    public void setIgnorebillstatus(boolean ignorebillstatus) {
        this.ignorebillstatus = ignorebillstatus;
    }

    public GenVoucherMemoryMergeTask getGvMemory() {
        return gvMemory;
    }

    public void setGvMemory(GenVoucherMemoryMergeTask gvMemory) {
        this.gvMemory = gvMemory;
    }
}
