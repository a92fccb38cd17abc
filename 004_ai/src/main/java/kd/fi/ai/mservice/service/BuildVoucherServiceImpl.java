/*
 * Generates vouchers for a set of bills and reports progress in a distributed cache entry named by
 * a generate-process key. Each public entry point does the following, and all except
 * iepBuildVoucher first write an initial progress note: it takes batch mutex locks on the bills,
 * runs generateVoucherProcess on the locked ids, and releases the locks in a finally block.
 * generateVoucherProcess splits the ids into batches. It sends each batch down one of two paths,
 * depending on whether an unpushed business voucher already exists. It joins the result strings of
 * every GenerateVoucherProcess run and performs a final merge unless gvMemory reports a single
 * bill. Options such as opr, buildType and the process key are all read from the same JSON
 * parameter string.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.service.BuildVoucherService;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

public class BuildVoucherServiceImpl implements BuildVoucherService {

    /**
     * 构造凭证
     */
    public String buildVoucher(String entityKey, Set<Long> billids) {
        return buildVoucher(entityKey, billids, null, null);
    }

    /**
     * 构造凭证
     */
    public String buildVoucher(String entityKey, Set<Long> billids, String paramJson) {
        return buildVoucher(entityKey, billids, paramJson, null);
    }

    /**
     * 构造凭证
     */
    public String buildVoucher(String entityKey, Set<Long> billids, String paramJson, String schemeStr) {

        // Runs before locking, so anyone polling the process key sees progress 1 and the locking
        // message before any lock is requested.
        genVoucherTip(paramJson);
        // Starts empty so that, if requireMutexBatch throws, the finally block releases an empty
        // set instead of working on null.
        Set<Long> lockIDs = new HashSet<>();
        try {
            lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            // Only the ids returned by requireMutexBatch are generated and later released. A null
            // paramJson gives opr "generateVoucher" and buildType "A", and a null schemeStr gives
            // no scheme.
            return generateVoucherProcess(entityKey, lockIDs, false, paramJson, false, null, getschema(schemeStr),
                getopr(paramJson), getbuildType(paramJson), 0L);
        } finally {
            // The release runs inside a handle from TX.requiresNew. Any Throwable it raises only
            // marks that handle for rollback and is not rethrown, so a failed release never
            // replaces the result or exception from generation.
            try (TXHandle x = TX.requiresNew();) {
                try {
                    MutexRequireUtil.batchRelease(entityKey, lockIDs);
                } catch (Throwable t) {
                    x.markRollback();
                }
            }
        }
    }

    public String onTimeBuildVoucher(String entityKey, Set<Long> billids) {
        // Delegates with a null operate key and null params.
        return onTimeBuildVoucher(entityKey, null, billids);
    }

    public String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids) {
        return onTimeBuildVoucher(entityKey, onTimeOperateKey, billids, null);
    }

    /**
     * 计划任务根据设置下推凭证。 onTimeOperateKey 为空传相应业务插件的操作key
     */
    @Override
    public String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids, String params) {
        genVoucherTip(params);
        Set<Long> lockIDs = new HashSet<>();
        try {
            lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            // Scheduled runs set onTime to true and fix opr to "generateVoucher" and buildType to
            // "E" whatever params hold. Params still supply the process key and BuildVoucherType.
            return generateVoucherProcess(entityKey, lockIDs, true, params, false, onTimeOperateKey, null, "generateVoucher", "E", 0L);
        } finally {
            try (TXHandle x = TX.requiresNew();) {
                try {
                    MutexRequireUtil.batchRelease(entityKey, lockIDs);
                } catch (Throwable t) {
                    x.markRollback();
                }
            }
        }

    }

    /**
     * 计划任务根据设置适配器下推凭证。
     */
    @Override
    public String iepBuildVoucher(String entityKey, Set<Long> billids) {
        // No initial locking progress is written here. With null params, generateVoucherProcess
        // creates a new random process key for this call.
        Set<Long> lockIDs = new HashSet<>();
        try {
            lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            // The adapter path passes iep as true, buildType "B" and no params at all.
            return generateVoucherProcess(entityKey, lockIDs, false, null, true, null, null, "generateVoucher", "B", 0L);
        } finally {
            try (TXHandle x = TX.requiresNew();) {
                try {
                    MutexRequireUtil.batchRelease(entityKey, lockIDs);
                } catch (Throwable t) {
                    x.markRollback();
                }
            }

        }

    }

    public String eventBuildVoucher(String entityKey, Set<Long> billids, String paramJson, Long eventClass) {
        genVoucherTip(paramJson);
        Set<Long> lockIDs = new HashSet<>();
        try {
            lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            String opr = getopr(paramJson);
            String buildType = getbuildType(paramJson);
            // The only entry point that forwards a caller-supplied eventClass. The others pass 0,
            // which makes the ec flag of the exception report false.
            return generateVoucherProcess(entityKey, lockIDs, false, paramJson, false, null, null, opr, buildType, eventClass);
        } finally {
            try (TXHandle x = TX.requiresNew();) {
                try {
                    MutexRequireUtil.batchRelease(entityKey, lockIDs);
                } catch (Throwable t) {
                    x.markRollback();
                }
            }
        }

    }

    public String mergeGLVouchers(String mergeCode, String billEntityKey) {
        // MergeGLVoucherImpl.mergeGLVouchers returns null for any input, so this method does too.
        return new MergeGLVoucherImpl().mergeGLVouchers(mergeCode, billEntityKey);
    }

    /**
     *
     * @param billTypeKey
     * @param billids
     * @param onTime 定时任务
     * @param paramJson
     */
    private String generateVoucherProcess(String billTypeKey, Set<Long> billids, boolean onTime, String paramJson, boolean iep, String onTimeOperateKey,
                                          BuildVchScheme schema, String opr, String buildType, Long eventClass) {
        // Progress is stored under the process key as a JSON map holding currProgress,
        // currProgress_info, billids and, after a failure, currProgress_error; it is rewritten
        // after each step. Exceptions are caught and not rethrown, so the caller receives whatever
        // result text was joined before the failure.
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        // 计算整个待生成任务的进度
        String generateProcessKey = getGenerateProcessKey(paramJson);
        String currTaskKey = "currProgress";
        Date start = new Date();

        // The same gvMemory is handed to every GenerateVoucherProcess run below. It later supplies
        // the progress value, the done ids and the data for the final merge.
        GenVoucherMemoryMergeTask gvMemory = new GenVoucherMemoryMergeTask(generateProcessKey, billids, billTypeKey);
        Map<String, Object> cacheDataMap = new HashMap<>(8);
        String progressinfo = String.format(ResManager.loadKDString("正在执行处理分批数据,当前总任务单据数为： %1$s", "BuildVoucherServiceImpl_0", "fi-ai-mservice"), billids.size());

        cacheDataMap.put(currTaskKey, gvMemory.getCurr_progress());
        cacheDataMap.put(currTaskKey + "_info", progressinfo);
        cacheDataMap.put("billids", SerializationUtils.toJsonString(billids));

        distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

        // 拆分聚合
        // 如果待下推数据超过10000条则，拆分出2000条数据进行生成凭证
        // 如果待下推数据未超过10000条则，拆分出1000条数据进行生成凭证
        int split_size = billids.size() > 10000 ? 2000 : 1000;
        // Example: exactly 10000 ids are not over 10000, so they are split with size 1000; 10001
        // ids are split with size 2000.
        List<Set<Long>> all_task_billids = DapBuildVoucherCommonUtil.splitSet(billids, split_size);
        String result = null;
        // Stays 0 until the run finishes (99) or fails (100). The finally block writes it as the
        // last progress value.
        int currprogressjilu = 0;
        try {
            for (Set<Long> currIds : all_task_billids) {
                // Per-batch progress text is written only when gvMemory is not a single task.
                if (!gvMemory.isSingleTask()) {
                    progressinfo = String.format(ResManager.loadKDString(
                        "当前生成凭证批次 %1$s 条，已完成生成凭证 %2$s 条", "BuildVoucherServiceImpl_1", "fi-ai-mservice"),
                        currIds.size(), gvMemory.getProgressTaskHasDone().size() + " / " + billids.size());

                    cacheDataMap.put(currTaskKey, gvMemory.getCurr_progress());
                    cacheDataMap.put(currTaskKey + "_info", progressinfo);
                    distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
                }

                // 按是否已有未下推的业务凭证拆分单据
                Map<String, Set<Long>> spitBillBuildVoucherType = spitBillBuildVoucherType(billTypeKey, currIds);
                // spitBillBuildVoucherType always fills both keys, so neither lookup returns null.
                Set<Long> isHasBizVoucher = spitBillBuildVoucherType.get("isHasBizVoucher");
                Set<Long> isNotHasBizVoucher = spitBillBuildVoucherType.get("isNotHasBizVoucher");

                if (!isHasBizVoucher.isEmpty()) {// 未下推 走业务凭证流程

                    // Bills that have an unpushed business voucher get params with
                    // isBizGenerateVoucher set to true. The other group below receives paramJson
                    // unchanged.
                    GenerateVoucherProcess generateVoucherProcess = new GenerateVoucherProcess(billTypeKey, isHasBizVoucher, onTime,
                        insertisBizGenerateVoucherParams(paramJson), iep, schema, opr, buildType, gvMemory, eventClass);
                    generateVoucherProcess.setOnTimeOperateKey(onTimeOperateKey);
                    generateVoucherProcess.setBuildVoucherType(getbuildVoucherType(paramJson));
                    String generateVoucher = generateVoucherProcess.generateVoucher();
                    if (generateVoucher != null) {
                        // Results from every batch, both groups and the final merge are appended
                        // in order. Null results are skipped, so the output is null only if every
                        // run returned null.
                        result = result != null ? result + generateVoucher : generateVoucher;
                    }

                }
                if (!isNotHasBizVoucher.isEmpty()) {// 无业务凭证的单据

                    GenerateVoucherProcess generateVoucherProcess = new GenerateVoucherProcess(billTypeKey, isNotHasBizVoucher, onTime, paramJson, iep, schema,
                        opr, buildType, gvMemory, eventClass);
                    generateVoucherProcess.setOnTimeOperateKey(onTimeOperateKey);
                    generateVoucherProcess.setBuildVoucherType(getbuildVoucherType(paramJson));
                    String generateVoucher = generateVoucherProcess.generateVoucher();
                    if (generateVoucher != null) {
                        result = result != null ? result + generateVoucher : generateVoucher;
                    }

                }
                // Marks the batch as done only after both groups have run. The next batch's
                // progress text counts these ids.
                gvMemory.currTaskToDone(currIds);
            }
            // 最终合并
            if (!gvMemory.isOneBill()) {
                // 如果单据数超过1条
                // 合并
                int mergeSize = gvMemory.getNeed_mergeVoucher_headerSize();
                progressinfo = String.format(ResManager.loadKDString(
                    "正在执行最终合并，需要执行最终合并凭证数据为 %1$s 份", "BuildVoucherServiceImpl_2", "fi-ai-mservice"), mergeSize);

                // 进入最终合并环节
                cacheDataMap.put(currTaskKey, 90);
                cacheDataMap.put(currTaskKey + "_info", progressinfo);
                distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

                // Merges the vouchers gathered across all batches, using the template entry order
                // and the trackers held in gvMemory.
                String mergeGLVouchers = MergeGLVoucherServiceUtil.mergeGLVouchers(gvMemory.getCurr_task_needMergeVoucher(), billTypeKey,
                    gvMemory.getVch_tpl_entry_sort(), gvMemory.getTrackersNotToSave());

                if (mergeGLVouchers != null) {
                    result = result != null ? result + mergeGLVouchers : mergeGLVouchers;
                }
            }

            // 到此完成进度99%
            currprogressjilu = 99;
            cacheDataMap.put(currTaskKey, currprogressjilu);
            cacheDataMap.put(currTaskKey + "_info",  ResManager.loadKDString(
                    "生成凭证完成,正在构造凭证生成报告,正在组装操作结果。", "BuildVoucherServiceImpl_3", "fi-ai-mservice"));
            distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

        } catch (Exception e) {
            // 构造报告
            boolean ec = eventClass != 0;
            // ec is true only for a nonzero eventClass. The report lists every bill of the call,
            // not just the failing batch.
            DapVoucherUtil.generateExceptionReport(e, billTypeKey, new ArrayList<>(billids), e.getMessage(), null, null, ec, null, start);
            cacheDataMap.put(currTaskKey + "_error", ResManager.loadKDString("生成凭证异常，请查看凭证生成报告。", "BuildVoucherServiceImpl_4", "fi-ai-mservice"));
            currprogressjilu = 100;
            cacheDataMap.put(currTaskKey, currprogressjilu);

            distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

            // 生成异常 回退当前任务的生成凭证数据
            BuildVoucherUtils.rebackCurrTaskBuildVoucherData(billids, start, billTypeKey);
        } finally {
            // 写入最终进度
            cacheDataMap.put(currTaskKey, currprogressjilu);
            distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
        }

        return result;
    }

    /**
     * Only the four-argument buildVoucher supplies a scheme string; a null string gives a null
     * scheme.
     */
    private BuildVchScheme getschema(String schemeStr) {
        BuildVchScheme schema = null;
        if (schemeStr != null) {
            schema = (BuildVchScheme)SerializationUtils.fromJsonString(schemeStr, BuildVchScheme.class);
        }
        return schema;
    }

    /**
     * Parses params again on each call. A missing or null opr becomes "generateVoucher".
     */
    private String getopr(String params) {
        String opr = null;
        if (params != null) {
            Map<String, Object> paramuse = (Map<String, Object>)SerializationUtils.fromJsonString(params, Map.class);
            opr = paramuse.get("opr") != null ? paramuse.get("opr").toString() : null;
        }
        opr = opr == null ? "generateVoucher" : opr;
        return opr;
    }

    /**
     * Defaults to "A" when params is null or has no buildType.
     */
    private String getbuildType(String params) {
        String buildType = null;
        if (params != null) {
            Map<String, Object> paramuse = (Map<String, Object>)SerializationUtils.fromJsonString(params, Map.class);
            buildType = paramuse.get("buildType") != null ? paramuse.get("buildType").toString() : null;
        }
        buildType = buildType == null ? "A" : buildType;
        return buildType;
    }

    /**
     * Defaults to "0". The value is cast rather than converted, so it has to be a string in the
     * JSON.
     */
    private String getbuildVoucherType(String params) {
        String bvType = "0";
        if (params != null) {
            Map<String, Object> param = (Map<String, Object>)SerializationUtils.fromJsonString(params, Map.class);
            if (param != null && param.get("BuildVoucherType") != null) {
                bvType = (String)param.get("BuildVoucherType");
            }
        }

        return bvType;
    }

    /** 取参数中携带的GenerateProcessKey，未携带时生成随机键 */
    private String getGenerateProcessKey(String params) {
        // The "0" prefix plus a random UUID gives each call without a supplied key its own cache
        // entry.
        String gpk = "0" + UUID.randomUUID().toString();
        if (params != null) {
            Map<String, Object> param = (Map<String, Object>)SerializationUtils.fromJsonString(params, Map.class);
            if (param != null && param.get("GenerateProcessKey") != null) {
                gpk = (String)param.get("GenerateProcessKey");
            }
        }

        return gpk;
    }

    /**
     * Example: ids {1,2,3}, with ai_bizvoucher rows for bill 2 whose glvoucherid is 0, give
     * isHasBizVoucher {2} and isNotHasBizVoucher {1,3}. Repeated rows for one bill change nothing,
     * because both collections are sets.
     */
    private Map<String, Set<Long>> spitBillBuildVoucherType(String billTypeKey, Set<Long> billids) {
        Map<String, Set<Long>> result = new HashMap<>(2);
        Set<Long> isNotHasBizVoucherCol = new HashSet<>(billids);// 未生成业务凭证的单据
        Set<Long> isHasBizVoucherCol = new HashSet<>(billids.size());
        // 判断是否已生成过业务凭证

        QFilter billtypeFilter = new QFilter("sourcebill", "=", billTypeKey);
        QFilter billids_filter = new QFilter("sourcebillid", "in", billids);
        QFilter qFilter = new QFilter("glvoucherid", "=", 0L);// 未下推

        // Try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.service.BuildVoucherServiceImpl", "ai_bizvoucher", "sourcebillid",
            new QFilter[] {billtypeFilter, billids_filter, qFilter}, null);) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long sid = row.getLong("sourcebillid");
                isHasBizVoucherCol.add(sid);
                isNotHasBizVoucherCol.remove(sid);// 走业务凭证流程部分
            }
        }
        result.put("isHasBizVoucher", isHasBizVoucherCol);
        result.put("isNotHasBizVoucher", isNotHasBizVoucherCol);
        return result;
    }

    /**
     * Keeps every existing key and adds isBizGenerateVoucher set to true. A null input yields JSON
     * holding only that flag.
     */
    private String insertisBizGenerateVoucherParams(String paramJson) {
        String params = "";
        if (paramJson != null) {
            Map<String, Object> pj = (Map<String, Object>)SerializationUtils.fromJsonString(paramJson, Map.class);
            pj.put("isBizGenerateVoucher", true);
            params = SerializationUtils.toJsonString(pj);
        } else {
            Map<String, Object> pj = new HashMap<>(1);
            pj.put("isBizGenerateVoucher", true);
            params = SerializationUtils.toJsonString(pj);
        }
        return params;
    }

    /**
     * Writes progress 1 with the locking message, replacing any earlier map stored under the same
     * key.
     */
    private void genVoucherTip(String paramJson) {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        // 计算整个待生成任务的进度
        String generateProcessKey = getGenerateProcessKey(paramJson);
        String currTaskKey = "currProgress";
        Map<String, Object> cacheDataMap = new HashMap<>(8);
        String progressinfo = ResManager.loadKDString("正在对待生成凭证单据进行锁定...", "BuildVoucherServiceImpl_5", "fi-ai-mservice");
        cacheDataMap.put(currTaskKey, 1);
        cacheDataMap.put(currTaskKey + "_info", progressinfo);
        distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
    }

    public String getVoucherEntity(Long voucherid) {
        // Both voucher lookups pass their arguments straight to VchPlugProxy.
        return VchPlugProxy.getVoucherEntity(voucherid);
    }

    public String getPreviewVoucherEntity(Long orgId, Long booktypeId) {
        return VchPlugProxy.getPreviewVoucherEntity(orgId, booktypeId);
    }

}
