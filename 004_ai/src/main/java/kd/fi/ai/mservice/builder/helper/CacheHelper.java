/*
 * Keeps the shared state of a voucher build in two stores: the "ai" app cache, addressed by string
 * keys of the form id.suffix, and DapLocalCache, addressed by LocalCacheKey tuples under one
 * prefix. Entries belong to a transaction id (context, progress, cancel flag, id and sequence
 * maps), to a task id (task progress, results, error reports) or to a merge code (merge options
 * and pending vouchers). Most readers turn a missing entry into a fresh empty object, while the
 * merge-code getters return null. ClearCache drops everything of one transaction and its listed
 * tasks, and clearMergeCache drops everything of one merge code. Task results move from the local
 * store to the app cache once a process-wide counter passes 1000.
 */
package kd.fi.ai.mservice.builder.helper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.builder.BuildVchProgressInfo;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.ContextData;
import kd.fi.ai.mservice.builder.progresser.OverallProgressInfo;
import kd.fi.ai.mservice.builder.progresser.SimpleProgressInfo;
import kd.fi.ai.mservice.builder.progresser.TaskProgressInfo;
import kd.fi.ai.mservice.builder.reporter.SingleTaskErrReport;

public class CacheHelper {

  /**
   * Shared "ai" region of the app cache; every string-keyed entry in this class lives here.
   */
  private static IAppCache cache;
  /**
   * Process-wide counter of task results written, across all transactions. It decides where
   * putTaskResult stores.
   */
  private static AtomicInteger successIndex;

  static {
    cache = AppCache.get("ai");
    successIndex = new AtomicInteger();
  }

  /**
   * Removes all entries of one transaction. Per-task entries are found only through the task ids
   * that the progresser of ctx reports, so a task not listed there keeps its progress, result and
   * error report. Each clearTaskResult call here also lowers successIndex by one.
   */
  public static void ClearCache(BuildVchContext ctx) {
    final String transId = ctx.getTransId();
    clearCancelFlag(transId);
    clearContext(transId);
    clearOverallProgress(transId);
    clearProgressInfo(transId);
    clearSimpleProgress(transId);
    for (String taskId : ctx.getProgresser().getTaskIds()) {
      clearTaskErrReport(transId, taskId);
      clearTaskProgress(transId, taskId);
      clearTaskResult(transId, taskId);
    }
    // Book success sets are keyed by transaction and book id, so only the books present in ctx are
    // cleared.
    clearBookSuccessTaskIds(ctx);

    cache.remove(MessageFormat.format("{0}.{1}", transId, "billaivchidmap"));
    cache.remove(MessageFormat.format("{0}.{1}", transId, "billglvchidmap"));
    cache.remove(MessageFormat.format("{0}.{1}", transId, "aientryseqmap"));
    cache.remove(MessageFormat.format("{0}.{1}", transId, "glentryseqmap"));
  }

  /**
   * The cached map comes back with untyped keys. Only String keys are parsed into Long ids and any
   * other key type is dropped, e.g. {"1001": 3} becomes {1001: 3}. A non-numeric String key makes
   * Long.parseLong throw NumberFormatException. Returns an empty map when nothing is cached, never
   * null.
   */
  public static Map<Long,Integer> getGLEntrySeqMap(String transid){
    String key = MessageFormat.format("{0}.{1}", transid, "glentryseqmap");
    Map<Object,Integer> billvchmapStr = cache.get(key,Map.class);
    Map<Long,Integer> billvchmap = new HashMap<>();
    if (billvchmapStr != null){
      for (Map.Entry<Object,Integer> e : billvchmapStr.entrySet()){
        Long realKey = null;
        if (e.getKey() instanceof String){
          realKey = Long.parseLong((String) e.getKey());
        }
        if (realKey != null){
          billvchmap.put(realKey,e.getValue());
        }
      }
    }
    return billvchmap;
  }
  public static void setGLEntrySeqMap(String transid,  Map<Long, Integer> map){
    String key = MessageFormat.format("{0}.{1}", transid, "glentryseqmap");
    cache.put(key, map);
  }

  /**
   * Same key conversion as getGLEntrySeqMap, applied to the AI entry sequence map of the
   * transaction.
   */
  public static Map<Long,Integer> getAiEntrySeqMap(String transid){
    String key = MessageFormat.format("{0}.{1}", transid, "aientryseqmap");
    Map<Object,Integer> billvchmapStr = cache.get(key,Map.class);
    Map<Long,Integer> billvchmap = new HashMap<>();
    if (billvchmapStr != null){
      for (Map.Entry<Object,Integer> e : billvchmapStr.entrySet()){
        Long realKey = null;
        if (e.getKey() instanceof String){
          realKey = Long.parseLong((String) e.getKey());
        }
        if (realKey != null){
          billvchmap.put(realKey,e.getValue());
        }
      }
    }
    return billvchmap;
  }
  public static void setAiEntrySeqMap(String transid,  Map<Long, Integer> map){
    String key = MessageFormat.format("{0}.{1}", transid, "aientryseqmap");
    cache.put(key, map);
  }

  /**
   * Every key is turned into a String with toString, so a key read back as a number, e.g. 42,
   * becomes "42". A missing entry yields an empty map.
   */
  public static Map<String,Long> getBillAiVchIdMap(String transid){
    String key = MessageFormat.format("{0}.{1}", transid, "billaivchidmap");
    Map<Object,Long> billvchmapStr = cache.get(key,Map.class);
    Map<String,Long> billvchmap = new HashMap<>();
    if (billvchmapStr != null){
      for (Map.Entry<Object,Long> e : billvchmapStr.entrySet()){
        billvchmap.put(e.getKey().toString(),e.getValue());
      }
    }
    return billvchmap;
  }

  public static void setBillAiVchIdMap(String transid,  Map<String, Long> map){
    String key = MessageFormat.format("{0}.{1}", transid, "billaivchidmap");
    cache.put(key, map);
  }

  /**
   * Same conversion as getBillAiVchIdMap, applied to the bill to GL voucher id map.
   */
  public static Map<String,Long> getBillGLVchIdMap(String transid){
    String key = MessageFormat.format("{0}.{1}", transid, "billglvchidmap");
    Map<Object,Long> billvchmapStr = cache.get(key,Map.class);
    Map<String,Long> billvchmap = new HashMap<>();
    if (billvchmapStr != null){
      for (Map.Entry<Object,Long> e : billvchmapStr.entrySet()){
        billvchmap.put(e.getKey().toString(),e.getValue());
      }
    }
    return billvchmap;
  }

  public static void setBillGLVchIdMap(String transid,  Map<String, Long> map){
    String key = MessageFormat.format("{0}.{1}", transid, "billglvchidmap");
    cache.put(key, map);
  }

  /**
   * Only the ContextData of ctx is stored, in the local store, so getContext can rebuild a context
   * from it.
   */
  public static void putContext(BuildVchContext ctx) {
    DapLocalCache.put(getLocalCacheKey(ctx.getTransId(), "context"), ctx.getContextData());
  }

  /**
   * Works as read, merge and write back: the cached context absorbs ctx via merge and then
   * replaces the stored data. With no cached entry, getContext still returns a context, so the
   * merge runs against empty data.
   */
  public static void mergeContext(BuildVchContext ctx) {
    BuildVchContext oldCtx = getContext(ctx.getTransId());
    oldCtx.merge(ctx);
    DapLocalCache.put(getLocalCacheKey(oldCtx.getTransId(), "context"), oldCtx.getContextData());
  }

  /**
   * Always returns a new context. Only books, scheme and transId are copied from the cached
   * ContextData, and with no entry the context wraps empty ContextData.
   */
  public static BuildVchContext getContext(String transId) {
    ContextData contextData = new ContextData();
    ContextData initContextData =
        DapLocalCache.get(getLocalCacheKey(transId, "context"), ContextData.class);
    if (initContextData != null) {
      contextData.setBooks(initContextData.getBooks());
      contextData.setScheme(initContextData.getScheme());
      contextData.setTransId(initContextData.getTransId());
    }
    BuildVchContext ctx = new BuildVchContext();
    ctx.setContextData(contextData);
    return ctx;
  }

  public static void clearContext(String transId) {
    DapLocalCache.remove(getLocalCacheKey(transId, "context"));
  }

  public static void putOverallProgress(String transId, OverallProgressInfo progressInfo) {
    final String key = MessageFormat.format("{0}.{1}", transId, "overallprogressinfo");
    cache.put(key, progressInfo);
  }

  public static void putSimpleProgress(String transId, SimpleProgressInfo progressInfo) {
    final String key = MessageFormat.format("{0}.{1}", transId, "simpleprogressinfo");
    cache.put(key, progressInfo);
  }

  /**
   * A miss yields a new OverallProgressInfo, so callers never get null; getSimpleProgress below
   * does the same.
   */
  public static OverallProgressInfo getOverallProgress(String transId) {
    final String key = MessageFormat.format("{0}.{1}", transId, "overallprogressinfo");

    OverallProgressInfo progressInfo = cache.get(key, OverallProgressInfo.class);
    if (progressInfo == null) {
      return new OverallProgressInfo();
    }
    return progressInfo;
  }

  public static SimpleProgressInfo getSimpleProgress(String transId) {
    final String key = MessageFormat.format("{0}.{1}", transId, "simpleprogressinfo");

    SimpleProgressInfo progressInfo = cache.get(key, SimpleProgressInfo.class);
    if (progressInfo == null) {
      return new SimpleProgressInfo();
    }
    return progressInfo;
  }

  public static void clearOverallProgress(String transId) {
    final String key = MessageFormat.format("{0}.{1}", transId, "overallprogressinfo");
    cache.remove(key);
  }

  public static void clearSimpleProgress(String transId) {
    final String key = MessageFormat.format("{0}.{1}", transId, "simpleprogressinfo");
    cache.remove(key);
  }

  /**
   * The transId argument is not part of the key. The task id is taken from the progress object
   * itself, and getTaskProgress and clearTaskProgress build the same key from their taskId
   * argument.
   */
  public static void putTaskProgress(String transId, TaskProgressInfo taskProgressInfo) {
    // 任务务进度写入key使用 taskId
    final String key =
        MessageFormat.format("{0}.{1}", taskProgressInfo.getTaskInfo().getTaskId(), "taskprogress");

    cache.put(key, taskProgressInfo);
  }

  /**
   * transId is not part of the key; a miss returns an empty TaskProgressInfo.
   */
  public static TaskProgressInfo getTaskProgress(String transId, String taskId) {
    final String key = MessageFormat.format("{0}.{1}", taskId, "taskprogress");

    TaskProgressInfo taskProgressInfo = cache.get(key, TaskProgressInfo.class);
    if (taskProgressInfo == null) {
      return new TaskProgressInfo();
    }
    return taskProgressInfo;
  }

  public static void clearTaskProgress(String transId, String taskId) {
    final String key = MessageFormat.format("{0}.{1}", taskId, "taskprogress");
    cache.remove(key);
  }

  public static void putProgressInfo(String transId, BuildVchProgressInfo progressInfo) {
    final String key = MessageFormat.format("{0}.{1}", transId, "progressInfo");
    cache.put(key, progressInfo);
  }

  /**
   * A miss returns a new BuildVchProgressInfo rather than null.
   */
  public static BuildVchProgressInfo getProgressInfo(String transId) {
    final String key = MessageFormat.format("{0}.{1}", transId, "progressInfo");
    BuildVchProgressInfo progressInfo = cache.get(key, BuildVchProgressInfo.class);
    if (progressInfo == null) {
      return new BuildVchProgressInfo();
    }
    return progressInfo;
  }

  public static void clearProgressInfo(String transId) {
    final String key = MessageFormat.format("{0}.{1}", transId, "progressInfo");
    cache.remove(key);
  }

  /**
   * The flag is stored as the string "true"; only clearCancelFlag takes it away again.
   */
  public static void putCancelFlag(String transId) {
    final String key = MessageFormat.format("{0}.{1}", transId, "cancelflag");
    cache.put(key, Boolean.toString(true));
  }

  /**
   * A missing or blank value reads as false. Otherwise Boolean.valueOf decides, so any string
   * other than "true" (ignoring case) is also false.
   */
  public static Boolean getCancelFlag(String transId) {
    final String key = MessageFormat.format("{0}.{1}", transId, "cancelflag");
    String value = cache.get(key, String.class);
    if (StringUtils.isBlank(value)) {
      return false;
    }
    return Boolean.valueOf(value);
  }

  public static void clearCancelFlag(String transId) {
    final String key = MessageFormat.format("{0}.{1}", transId, "cancelflag");
    cache.remove(key);
  }

  /**
   * Copies the result into a TaskResultData. The GL voucher map is flattened to its values, and
   * getTaskResult rebuilds the keys from each voucher's group key.
   */
  public static void putTaskResult(String transId, String taskId, SingleTaskResult taskResult) {
    final String key = MessageFormat.format("{0}.{1}", taskId, "taskResult");
    TaskResultData cacheData = new TaskResultData();
    cacheData.setNewBizVouchers(taskResult.getNewBizVouchers());
    cacheData.setHistBizVouchers(taskResult.getHistBizVouchers());
    cacheData.setBizGroupToGlMap(taskResult.getBizGroupToGlMap());
    cacheData.setDelBizVoucherIds(taskResult.getDelBizVoucherIds());
    cacheData.getNewGLVouchers().addAll(taskResult.getNewGLVouchers().values());
    cacheData.setDapTrackers(taskResult.getDapTrackers());
    cacheData.setGroupEntryName(taskResult.getGroupEntryName());
    cacheData.setSecondBillId(taskResult.getSecondBillId());
    cacheData.setCustomKey(taskResult.getCustomKey());
    // The counter is read before it is raised. While it is 1000 or less the data goes to the local
    // store, so the first 1001 results written in the process stay local: at counter 1000 the
    // result is stored locally, and at 1001 it goes to the app cache.
    if (successIndex.get() > 1000) {
      cache.put(key, cacheData);
    } else {
      DapLocalCache.put(getLocalCacheKey(taskId), cacheData);
    }
    // The counter is raised after each write, whichever store was used; clearTaskResult lowers it
    // again.
    successIndex.incrementAndGet();
  }

  /**
   * Looks in the local store first, then falls back to the app cache; an entry missing from both
   * returns an empty SingleTaskResult.
   */
  public static SingleTaskResult getTaskResult(String transId, String taskId) {
    final String key = MessageFormat.format("{0}.{1}", taskId, "taskResult");
    TaskResultData cacheData =
        DapLocalCache.get(getLocalCacheKey(taskId), TaskResultData.class);
    if (cacheData == null) {
      cacheData = cache.get(key, TaskResultData.class);
    }
    if (cacheData == null) {
      return new SingleTaskResult();
    }
    SingleTaskResult taskResult = new SingleTaskResult();
    taskResult.setNewBizVouchers(cacheData.getNewBizVouchers());
    taskResult.setHistBizVouchers(cacheData.getHistBizVouchers());
    taskResult.setBizGroupToGlMap(cacheData.getBizGroupToGlMap());
    taskResult.setDelBizVoucherIds(cacheData.getDelBizVoucherIds());
    taskResult.setDapTrackers(cacheData.getDapTrackers());
    taskResult.setGroupEntryName(cacheData.getGroupEntryName());
    taskResult.setSecondBillId(cacheData.getSecondBillId());
    taskResult.setCustomKey(cacheData.getCustomKey());
    // Vouchers that share a group key collapse to the last one in the list.
    for (GLVoucher glVoucher : cacheData.getNewGLVouchers()) {
      taskResult.getNewGLVouchers().put(glVoucher.getGroupKey(), glVoucher);
    }
    return taskResult;
  }

  /**
   * Uses the class-level lock shared with the add and put methods, so a read here does not
   * interleave with their read-modify-write. A miss returns a new empty set that is not stored.
   */
  public static synchronized Set<String> getBookSuccessTaskIds(String transId, long bookId) {
    Set<String> res =
        DapLocalCache.get(getLocalCacheKey(transId, bookId), Set.class);
    if (res == null) {
      return new HashSet<>(0);
    }
    return res;
  }

  /**
   * Reads, adds and writes back under the class lock, and the first success of a book creates the
   * set. Adding a task id that is already present leaves the set unchanged.
   */
  public static synchronized void addBookSuccessTaskIds(
      String transId, long bookId, String succTaskId) {
    Set<String> tasks =
        DapLocalCache.get(getLocalCacheKey(transId, bookId), Set.class);
    if (tasks == null) {
      tasks = new HashSet<>();
    }
    tasks.add(succTaskId);
    DapLocalCache.put(getLocalCacheKey(transId, bookId), tasks);
  }

  /**
   * Replaces the whole set of the book, dropping task ids added earlier.
   */
  public static synchronized void putBookSuccessTaskIds(
      String transId, long bookId, Set<String> succTaskIds) {
    DapLocalCache.put(getLocalCacheKey(transId, bookId), succTaskIds);
  }

  public static void clearBookSuccessTaskIds(BuildVchContext ctx) {
    ctx.getBooks()
        .keySet()
        .forEach(k -> DapLocalCache.remove(getLocalCacheKey(ctx.getTransId(), k)));
  }

  /**
   * Every local-store key shares one prefix and is built from the given parts, so (transId,
   * "context"), (taskId) and (transId, bookId) name separate entries.
   */
  private static LocalCacheKey getLocalCacheKey(Object... keys) {
    return LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE, keys);
  }

  /**
   * Merge-code entries live in the app cache apart from any transaction and are removed only by
   * clearMergeCache. The list is wrapped in NotMergedGLVoucher before storing.
   */
  public static void putNotMergedGLVouchers(
      String mergeCode, List<GLVoucher> glvouchers) {
    final String key = MessageFormat.format("{0}.{1}", mergeCode, "notmergedvoucher");
    NotMergedGLVoucher v = new NotMergedGLVoucher();
    v.setVouchers(glvouchers);
    cache.put(key, v);
  }

  /**
   * Returns null, not an empty list, when nothing is cached for the merge code.
   */
  public static List<GLVoucher> getNotMergedGLVouchers(String mergeCode) {
    final String key = MessageFormat.format("{0}.{1}", mergeCode, "notmergedvoucher");
    NotMergedGLVoucher v = cache.get(key, NotMergedGLVoucher.class);
    if (v == null) {
      return null;
    } else {
      return v.getVouchers();
    }
  }

  public static void putEntryMergeOption(
      String mergeCode, VchTplEntryMergeOption entryMergeOption) {
    final String key = MessageFormat.format("{0}.{1}", mergeCode, "entrymergeoption");
    cache.put(key, entryMergeOption);
  }

  /**
   * Returns null when no option is cached.
   */
  public static VchTplEntryMergeOption getEntryMergeOption(String mergeCode) {
    final String key = MessageFormat.format("{0}.{1}", mergeCode, "entrymergeoption");
    return cache.get(key, VchTplEntryMergeOption.class);
  }

  public static void putMergeVchOperation(
      String mergeCode, String operateKey) {
    final String key = MessageFormat.format("{0}.{1}", mergeCode, "mergevchoperation");
    MergeVchOperation op = new MergeVchOperation();
    op.setOperateKey(operateKey);
    cache.put(key, op);
  }

  public static String getMergeVchOperation(String mergeCode) {
    final String key = MessageFormat.format("{0}.{1}", mergeCode, "mergevchoperation");
    MergeVchOperation v = cache.get(key, MergeVchOperation.class);
    if (v == null) {
      return null;
    } else {
      return v.getOperateKey();
    }
  }

  /**
   * Stored under the sortType suffix, the same key that getSecondMergeVchOperation reads and
   * clearMergeCache removes.
   */
  public static void putSecondMergeVchOperation(
      String mergeCode, String operateKey) {
    final String key = MessageFormat.format("{0}.{1}", mergeCode, "sortType");
    SecondMergeVchOperation op = new SecondMergeVchOperation();
    op.setOperateKey(operateKey);
    cache.put(key, op);
  }

  public static String getSecondMergeVchOperation(String mergeCode) {
    final String key = MessageFormat.format("{0}.{1}", mergeCode, "sortType");
    SecondMergeVchOperation v = cache.get(key, SecondMergeVchOperation.class);
    if (v == null) {
      return null;
    } else {
      return v.getOperateKey();
    }
  }

  /**
   * The org value is stored as the operate key of an OrgOperation wrapper.
   */
  public static void putOrg(String mergeCode, String operateKey) {
    final String key = MessageFormat.format("{0}.{1}", mergeCode, "org");
    OrgOperation op = new OrgOperation();
    op.setOperateKey(operateKey);
    cache.put(key, op);
  }

  public static String getOrg(String mergeCode) {
    final String key = MessageFormat.format("{0}.{1}", mergeCode, "org");
    OrgOperation v = cache.get(key, OrgOperation.class);
    if (v == null) {
      return null;
    } else {
      return v.getOperateKey();
    }
  }

  /**
   * Covers all five merge-code suffixes written by the put methods above.
   */
  public static void clearMergeCache(String mergeCode) {
    final String key1 = MessageFormat.format("{0}.{1}", mergeCode, "entrymergeoption");
    final String key2 = MessageFormat.format("{0}.{1}", mergeCode, "notmergedvoucher");
    final String key3 = MessageFormat.format("{0}.{1}", mergeCode, "mergevchoperation");
    final String key4 = MessageFormat.format("{0}.{1}", mergeCode, "sortType");
    final String key5 = MessageFormat.format("{0}.{1}", mergeCode, "org");
    cache.remove(key1);
    cache.remove(key2);
    cache.remove(key3);
    cache.remove(key4);
    cache.remove(key5);
  }

  /**
   * Removes the entry from both stores, since putTaskResult may have used either one; the local
   * key built here equals getLocalCacheKey(taskId).
   */
  public static void clearTaskResult(String transId, String taskId) {
    final String key = MessageFormat.format("{0}.{1}", taskId, "taskResult");
    cache.remove(key);
    DapLocalCache.remove(
        LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE, new Object[] {taskId}));
    // Lowered on every call, even when no result was stored for the task.
    successIndex.decrementAndGet();
  }

  public static void putTaskErrReport(
      String transId, String taskId, SingleTaskErrReport taskErrReport) {
    final String key = MessageFormat.format("{0}.{1}", taskId, "taskErrReport");
    cache.put(key, taskErrReport);
  }

  /**
   * A miss returns an empty SingleTaskErrReport; transId is not part of the key.
   */
  public static SingleTaskErrReport getTaskErrReport(String transId, String taskId) {
    final String key = MessageFormat.format("{0}.{1}", taskId, "taskErrReport");

    SingleTaskErrReport taskErrReport = cache.get(key, SingleTaskErrReport.class);
    if (taskErrReport == null) {
      return new SingleTaskErrReport();
    }
    return taskErrReport;
  }

  public static void clearTaskErrReport(String transId, String taskId) {
    final String key = MessageFormat.format("{0}.{1}", taskId, "taskErrReport");
    cache.remove(key);
  }
}
