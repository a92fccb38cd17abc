/*
 * Merges generated general-ledger vouchers that share a group key into fewer vouchers, saves the
 * survivors, repoints tracking tables to the surviving ids, runs the save and optional submit
 * operations, and either registers the outcome with a distributed-transaction session or deletes
 * and rolls back the failed vouchers. mergeGLVouchers splits its input by template id and then by
 * book id and calls mergeGLVoucherByOneTemplate once per group. Its finally block then deletes
 * entry rows whose voucher id has no header row in t_gl_voucher. Inside a group, gl2gl maps every
 * input id to its survivor and drives updateDap and setNewBvMap, while gl2glSet maps each survivor
 * to the ids it absorbed so a failure can be rolled back.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.factory.EntrySortFactory;
import kd.fi.ai.mservice.builder.factory.IVoucherEntrySort;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.builder.singlebillaction.UnionGLVoucherHelper;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.MergeUtil;
import kd.fi.ai.util.StringUtil;
import kd.fi.ai.util.TccUtil;
import kd.fi.ai.util.VoucherSaveHelper;
import kd.fi.bd.service.voucher.TempVoucherService;

import org.apache.commons.collections4.ListUtils;

/**
 * Holds only static methods; apart from the logger, all state lives in maps local to one call.
 */
public class MergeGLVoucherServiceUtil {

    private static Log logger = LogFactory.getLog(MergeGLVoucherServiceUtil.class);

    /**
     * 根据不同的模板进行处理
     */
    public static String mergeGLVouchers(List<GLVoucher> glVouchers, String billEntityKey,
                                         String vch_tpl_entry_sort, List<DynamicObject> trackersNotToSave) {
        // Null also means success, so an empty list returns the success value before any query or
        // delete runs.
        if (glVouchers.isEmpty()) {
            return null;
        }
        // Groups vouchers by template id (converted with Long.valueOf) so each group is merged
        // with its own template's entry merge option.
        Map<Long, List<GLVoucher>> templateGrpVoucher = new HashMap<>(2);
        // 所有生成的凭证ID，开始假设分录所有分录都没保存
        Set<Long> allGLVoucherIds = new HashSet<>(glVouchers.size());
        for (GLVoucher v : glVouchers) {
            templateGrpVoucher
                    .computeIfAbsent(Long.valueOf(v.getTemplateId()), (k) -> new ArrayList<>())
                    .add(v);
            allGLVoucherIds.add(v.getId());
        }
        String result = null;
        try {
            // One query loads every template needed; templates whose fxml is blank are left out of
            // the returned map.
            Map<Long, VCHTemplate> tps = loadVchTemplates(templateGrpVoucher.keySet());
            for (Map.Entry<Long, List<GLVoucher>> gp : templateGrpVoucher.entrySet()) {
                VCHTemplate tp = tps.get(gp.getKey());
                // Each template group is split again by book, because mergeGLVoucherByOneTemplate
                // reads the book id and exchange table from the first voucher of its list.
                Map<Long, List<GLVoucher>> bookGrpVoucher = new HashMap<>(2);
                for (GLVoucher v : gp.getValue()) {
                    bookGrpVoucher.computeIfAbsent(v.getBookId(), (k) -> new ArrayList<>()).add(v);
                }
                for (Map.Entry<Long, List<GLVoucher>> bvs : bookGrpVoucher.entrySet()) {
                    String tpr = mergeGLVoucherByOneTemplate(tp.getEntryMergeOption(), billEntityKey,
                            bvs.getValue(), vch_tpl_entry_sort, trackersNotToSave);
                    // Only one message is kept: a later failing group overwrites an earlier one,
                    // and groups that succeed never reset it.
                    if (tpr != null) {
                        result = String
                                .format(ResManager.loadKDString("合并失败:%s", "MergeGLVoucherImpl_2",
                                        "fi-ai-mservice"), tpr);
                    }
                }

            }
        } finally {
            // 保存分录的但没成功的，删除分录，不然会造成数据冗余。
            SqlBuilder sbd = new SqlBuilder();
            // Runs even when merging threw, listing which of the input ids ended up with a header
            // row.
            sbd.append("select fid from t_gl_voucher where ").appendIn("fid",
                    new ArrayList<>(allGLVoucherIds));
            List<Object> existIDs = new ArrayList<>(16);
            try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.mservice.service.MergeGLVoucherImpl",
                    DBRoute.of("fi"),
                    sbd)) {
                for (Row row : queryDataSet) {
                    existIDs.add(row.getLong("fid"));
                }
            }
            // 剔除存在的凭证ID，剩下的大部分情况下是需要清除分录的
            allGLVoucherIds.removeAll(existIDs);
            // Deletes in batches of up to 1000 ids; for example, 2500 leftover ids give deletes of
            // 1000, 1000 and 500.
            if (allGLVoucherIds.size() > 0) {
                Set<Long> tmpIDs = new HashSet<>(1000);
                int i = 0;
                for (long glid : allGLVoucherIds) {
                    tmpIDs.add(glid);
                    // The counter is incremented before the test, so a batch is flushed at every
                    // 1000th id and at the last id.
                    if (++i % 1000 != 0 && i != allGLVoucherIds.size()) {
                        continue;
                    }
                    List<Object[]> params = tmpIDs.stream().map(l -> new Object[]{l})
                            .collect(Collectors.toList());
                    // Each id becomes one parameter row of the batched delete.
                    wrap(DBRoute.of("gl"), "delete from t_gl_voucherentry where fid = ?", params);
                    tmpIDs.clear();
                }
            }
        }
        return result;
    }

    private static String mergeGLVoucherByOneTemplate(VchTplEntryMergeOption entryOption,
                                                      String billEntityKey, List<GLVoucher> glVouchers, String vch_tpl_entry_sort, List<DynamicObject> trackersNotToSave) {
        // One voucher flagged issubmit is enough to submit the whole group; for example, three
        // vouchers with one flagged give "submit".
        List<GLVoucher> isSubmitGlVoucherCol =
                glVouchers.stream().filter(v -> v.getIssubmit()).collect(Collectors.toList());
        String mergeOp = isSubmitGlVoucherCol.isEmpty() ? "save" : "submit";
        logger.info("####mergeGLVoucherByOneTemplate:mergeOp-" + mergeOp);
        // 用生成凭证时的辅助类方式进行合并
        UnionGLVoucherHelper unionHelper = new UnionGLVoucherHelper(new AcctBookInfo(), entryOption);
        // 合并根据GLVoucherGroupKey进行合并
        Map<GLVoucherGroupKey, GLVoucher> result = new HashMap<>(glVouchers.size());
        // Maps each input voucher id to the id of the voucher it was merged into; survivors map to
        // themselves, which makes their rows in updateDap no-op updates.
        Map<Long, Long> gl2gl = new HashMap<>(glVouchers.size());
        // Maps each survivor id to every id folded into it, itself included, and is read on
        // failure to roll back the merge.
        Map<Long, Set<Long>> gl2glSet = new HashMap<>(16);
        // Maps survivor ids to source bill ids, which buildFailReport uses to write one error line
        // per source bill.
        Map<Long, Set<Long>> voucherIdAndSourcebillIds = new HashMap<>(16);
        for (GLVoucher glVoucher : glVouchers) {
            // The first voucher seen for a group key becomes the survivor, so the order of
            // glVouchers decides which id is kept.
            if (result.containsKey(glVoucher.getGroupKey())) {
                // 如果已存在,进行合并
                GLVoucher oldVoucher = result.get(glVoucher.getGroupKey());
                GLVoucher newVoucher = glVoucher;
                // 重建Key
                Map<GLVoucherEntryGroupKey, GLVoucherEntry> oldRows = BuildVoucherUtils
                        .rebuildEntryGroupKey(oldVoucher, unionHelper);
                Map<GLVoucherEntryGroupKey, GLVoucherEntry> newRows = BuildVoucherUtils
                        .rebuildEntryGroupKey(newVoucher, unionHelper);
                // 合并凭证
                mergeOneVoucher(oldVoucher, oldRows, newVoucher, newRows, unionHelper);
                // 构建关系
                gl2gl.put(newVoucher.getId(), oldVoucher.getId());
                // The survivor already has a set from when it was first stored, but compute also
                // handles a missing one.
                gl2glSet.compute(oldVoucher.getId(), (k, v) -> {
                    if (v == null) {
                        v = new HashSet<>();
                    }
                    v.add(newVoucher.getId());
                    return v;
                });
                // The key is the survivor's id, and the value stored is the absorbed voucher's
                // source bill id.
                Set<Long> idsSet = voucherIdAndSourcebillIds.computeIfAbsent(oldVoucher.getId(),
                        (v) -> new HashSet<>(16));
                idsSet.add(newVoucher.getSourceBillId());
            } else {
                // 如果不存在，放入Result
                result.put(glVoucher.getGroupKey(), glVoucher);
                // Self-mapping keeps every survivor in gl2gl, so its trackers, report rows and
                // entries are included in the update batches too.
                gl2gl.put(glVoucher.getId(), glVoucher.getId());
                gl2glSet.compute(glVoucher.getId(), (k, v) -> {
                    if (v == null) {
                        v = new HashSet<>();
                    }
                    v.add(glVoucher.getId());
                    return v;
                });
                Set<Long> idsSet = voucherIdAndSourcebillIds.computeIfAbsent(glVoucher.getId(),
                        (v) -> new HashSet<>(16));
                idsSet.add(glVoucher.getSourceBillId());
            }
        }
        // The context uses the first voucher's book; the caller guarantees every voucher in this
        // list shares that book id.
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setBookInfo(new AcctBookInfo());
        DynamicObject bookObj = BusinessDataServiceHelper
                .loadSingleFromCache(glVouchers.get(0).getBookId(), "gl_accountbook");
        taskContext.getBookInfo().setBookId(glVouchers.get(0).getBookId());
        // The exchange-rate table id comes from the cached gl_accountbook record of that book.
        taskContext.getBookInfo().setExchangeTableID(bookObj.getLong("exratetable.id"));
        IBuildVchContext bvc = new BuildVchContext();
        taskContext.setBuildVchContext(bvc);
        // Maps survivor ids to voucher numbers; it is refreshed after bill numbers are assigned
        // because updateDap writes these numbers into the build report.
        Map<Long, String> glVoucherNoMap = new HashMap<>(result.size());
        for (GLVoucher gv : result.values()) {
            glVoucherNoMap.put(gv.getId(), gv.getNumber());
        }
        DBRoute glRoute = DBRoute.of("gl");

        // Batch size for the operation calls and the tracker queries; the system property
        // dap.daptracker.querybatch overrides 1000, and a non-numeric value makes parseInt throw.
        int batch = 1000;
        String querybatch = System.getProperty("dap.daptracker.querybatch");
        if (StringUtils.isNotEmpty(querybatch)) {
            batch = Integer.parseInt(querybatch);
        }
        long s1 = System.currentTimeMillis();
        // 合并后保留的凭证ID
        Set<Object> ids = new HashSet<>(glVoucherNoMap.keySet());
        /** DTX */
        ECSession ecSession = DtxFactory.createEC("generate_voucher");
        ecSession.setDbRoute(DBRoute.of("ai"));
        String sortType = vch_tpl_entry_sort;
        // A positive integer string such as "2" selects a sort type by code; any other non-blank
        // value, including "0", is parsed as a JSON VchTplEntryNewSortOption.
        if (StringUtils.isNotBlank(vch_tpl_entry_sort)) {
            if (!isInteger(vch_tpl_entry_sort)) {
                VchTplEntryNewSortOption op = SerializationUtils.fromJsonString(sortType, VchTplEntryNewSortOption.class);
                IVoucherEntrySort entrySort = EntrySortFactory.getEntryNewSort(op, taskContext);
                if (entrySort != null) {
                    // Sorts each voucher of the input list, survivors included, after merging and
                    // before entries are numbered.
                    for (IVoucher<?> glVoucher : glVouchers) {
                        entrySort.SortVchEntryRows(glVoucher);
                    }
                }
            } else {
                int type = Integer.parseInt(sortType);
                IVoucherEntrySort entrySort = EntrySortFactory.getEntrySort(type, taskContext);
                if (entrySort != null) {
                    for (IVoucher<?> glVoucher : glVouchers) {
                        entrySort.SortVchEntryRows(glVoucher);
                    }
                }
            }
        }
        // Everything up to the catch runs in its own new transaction, which the catch block marks
        // for rollback on any Throwable.
        try (TXHandle x = TX.requiresNew()) {
            try {
                // Only trackers whose voucherid belongs to this group are saved, leaving those of
                // other groups for their own call.
                List<DynamicObject> trackersToSave = new ArrayList<>(trackersNotToSave.size());
                for (GLVoucher gv : glVouchers) {
                    List<DynamicObject> fcol = trackersNotToSave.stream().filter(f -> f.getLong("voucherid") == gv.getId()).collect(Collectors.toList());
                    trackersToSave.addAll(fcol);
                }
                if(trackersToSave.size() > 0) {
                    // All trackers are saved with the data entity type of the first one, so they
                    // must share one type.
                    SaveServiceHelper.save(trackersToSave.get(0).getDataEntityType(), trackersToSave.toArray());
                }



                // After merging and sorting, each entry's id is set to its voucher's id and its
                // seq is renumbered from 1.
                result.values().forEach(v -> {
                    List<GLVoucherEntry> entries = v.getEntryRows();
                    logger.info("合并后的凭证" + v.getId() + "分录数量：" + entries.size());
                    int sq = 1;
                    for (GLVoucherEntry ge : entries) {
                        ge.setId(v.getId());
                        ge.setSeq(sq++);
                    }
                    // A survivor with more than 10000 entries has them written directly and its
                    // list cleared, so the header save below carries no entries for it.
                    if (entries.size() > 10000) {
                        DynamicObject glD = v.toDynamicObjectVoucher(taskContext);
                        VoucherSaveHelper
                                .saveGLVoucherEntries(v.getOrgId(), v.getPeriodId(),
                                        glD.getDynamicObjectCollection("entries"));
                        entries.clear();
                    }
                });
                // 设置单号
                DapBillnoUtil
                        .setGLVoucherBillNo("gl_voucher", new ArrayList<>(result.values()), taskContext);
                // Copies the numbers just assigned into glVoucherNoMap.
                result.values().forEach(v -> {
                    long id1 = v.getId();
                    String number = v.getNumber();
                    glVoucherNoMap.put(id1, number);
                });
                // Only survivor headers are saved; absorbed vouchers never get a header row, and
                // updateDap moves their entry, tracker and report rows onto the survivor.
                SaveServiceHelper.save(result.values().stream().map(e -> e.toDynamicObjectVoucher(taskContext))
                        .collect(Collectors.toList()).toArray(new DynamicObject[0]));
                logger.info("保存凭证耗时：" + (System.currentTimeMillis() - s1));
                logger.info("保存合并后的凭证ID：" + ids);
                s1 = System.currentTimeMillis();
                // Each parameter row is [survivor id, original id], matching the placeholder order
                // in updateDap; rows flush every 1000, so 2300 mappings give batches of 1000, 1000
                // and 300.
                List<Object[]> params = new ArrayList<>(gl2gl.size());
                int i = 0;
                for (Map.Entry<Long, Long> me : gl2gl.entrySet()) {
                    params.add(new Object[]{me.getValue(), me.getKey()});
                    i++;
                    if (i % 1000 == 0) {
                        // The list is cleared and reused after each flush, so the final partial
                        // batch is sent after the loop.
                        updateDap(glRoute, params, glVoucherNoMap);
                        params.clear();
                    }
                }
                if (params.size() > 0) {
                    updateDap(glRoute, params, glVoucherNoMap);
                }
                logger.info("保存凭证后更新Dap相关数据耗时：" + (System.currentTimeMillis() - s1));
                List<Object> succPks = new ArrayList<>();
                if (mergeOp != null) {
                    Map<Object, Object> errorCode = new HashMap<>(ids.size());
                    s1 = System.currentTimeMillis();
                    OperateOption option = OperateOption.create();
                    // The isdap variable is passed to both the save and the submit operations.
                    option.setVariableValue("isdap", "true");
                    List<List<Object>> ids1 = ListUtils.partition(new ArrayList<>(ids), batch);
                    OperationResult result1;
                    List<IOperateInfo> error = new ArrayList<>();
                    for (List<Object> ids2 : ids1) {
                        // Runs the gl_voucher save operation on each batch of survivor ids,
                        // collecting success ids and all error or validation messages.
                        result1 = OperationServiceHelper
                                .executeOperate("save", "gl_voucher", ids2.toArray(), option);
                        succPks.addAll(result1.getSuccessPkIds());
                        result1.getAllErrorOrValidateInfo().stream()
                                .forEach(v -> errorCode.put(v.getPkValue(), v.getMessage()));
                        error.addAll(result1.getAllErrorOrValidateInfo());
                    }
                    logger.info("保存凭证操作耗时：" + (System.currentTimeMillis() - s1));
                    s1 = System.currentTimeMillis();
                    // Only vouchers that passed save are submitted, and succPks is replaced by the
                    // submit successes, so it ends holding ids that passed both steps.
                    if ("submit".equals(mergeOp) && ids != null && !ids.isEmpty()) {
                        List<List<Object>> ids2 = ListUtils.partition(new ArrayList<>(succPks), batch);
                        succPks.clear();
                        for (List<Object> ids4 : ids2) {
                            result1 = OperationServiceHelper
                                    .executeOperate("submit", "gl_voucher", ids4.toArray(), option);
                            result1.getAllErrorOrValidateInfo().stream()
                                    .forEach(v -> errorCode.put(v.getPkValue(), v.getMessage()));
                            succPks.addAll(result1.getSuccessPkIds());
                            error.addAll(result1.getAllErrorOrValidateInfo());
                        }
                    }
                    logger.info("提交凭证操作耗时：" + (System.currentTimeMillis() - s1));
                    // On any error, ids is narrowed to the survivors that did not succeed.
                    if (!error.isEmpty()) {
                        ids.removeAll(succPks);
                        // The build type is read from the build report of one failed voucher and
                        // used for every failure line.
                        DynamicObject queryOne = QueryServiceHelper
                                .queryOne("ai_buildreport", "buildtype",
                                        new QFilter("glvoucher", "=", (Long) ids.iterator().next()).toArray());
                        buildFailReport(error, billEntityKey, queryOne.getString("buildtype"), voucherIdAndSourcebillIds);
                        s1 = System.currentTimeMillis();
                        // deleteVoucher can remove ids from this set when its delete operation
                        // only partly succeeds.
                        deleteVoucher(ids);
                        logger.info("回滚数据删除凭证操作耗时：" + (System.currentTimeMillis() - s1));
                        Set<Object> rollBackGLVouherIDs = new HashSet<>(16);
                        for (Object id : ids) {
                            // Collects every original id folded into each remaining survivor,
                            // survivors included, for the merge rollback.
                            rollBackGLVouherIDs.addAll(gl2glSet.get(id));
                        }
                        logger.info("####glVoucherIds:" + ids + ";rollBackGLVouherIDs:" + rollBackGLVouherIDs);
                        MergeUtil.rollbackMergeDataByGlVoucher(rollBackGLVouherIDs);
                        // The first error message is returned to mergeGLVouchers, which wraps it
                        // as the merge failure text.
                        return error.get(0).getMessage();
                    }
                }
                // Maps source bill type to a map from source bill id to the voucher created for
                // it.
                Map<String, Map<Long, Voucher>> newBvMap = new HashMap<>(16);
                if (succPks.size() > 0) {
                    List<List<Long>> keyLists = ListUtils
                            .partition(succPks.stream().map(v -> Long.parseLong(v.toString()))
                                    .collect(Collectors.toList()), batch);
                    for (List<Long> kl : keyLists) {
                        // Tracker rows are read in batches of the configured size.
                        setNewBvMap(gl2gl, glVoucherNoMap, glRoute, newBvMap, kl);
                    }
                    if ("submit".equals(mergeOp)) {
                        // For submit, voucher numbers are re-read from gl_voucher rows with
                        // billstatus B; a voucher not returned by this query gets a null number.
                        try (DataSet ds = QueryServiceHelper
                                .queryDataSet("kd.fi.ai.mservice.service.MergeGLVoucherServiceUtil",
                                        "gl_voucher", "id,billno", new QFilter[]{
                                                new QFilter("id", "in", succPks),
                                                new QFilter("billstatus", "=", "B")},
                                        null)) {
                            Map<Long, String> needChangeNum = new HashMap<>(succPks.size());
                            ds.forEach(v -> needChangeNum.put(v.getLong("id"), v.getString("billno")));
                            for (Map<Long, Voucher> bvMap : newBvMap.values()) {
                                bvMap.entrySet().stream().forEach(e -> e.getValue()
                                        .setVoucherNo(needChangeNum.get(e.getValue().getId())));
                            }
                        }
                    }
                    /** DTX */
                    if (TccUtil.isDtxEnable()) {
                        String cloudId = "fi";
                        String appId = "ai";
                        try {
                            for (Map.Entry<String, Map<Long, Voucher>> nbvMap : newBvMap.entrySet()) {
                                String sbilltype = nbvMap.getKey();
                                Map<Long, Voucher> bvMap = nbvMap.getValue();
                                VoucherParam voucherParam = new VoucherParam();
                                voucherParam.setBillEntityNumber(sbilltype);
                                voucherParam.setBillVoucherMap(bvMap);
                                if ("submit".equals(mergeOp)) {
                                    // These three bill types get AddSubmit when submitting; every
                                    // other type gets Submit, and a plain save gets Create.
                                    if ("cal_costadjust_subentity".equals(sbilltype)
                                            || "cal_costrecord_subentity".equals(sbilltype)
                                            || "ap_finapbill".equals(sbilltype)) {
                                        voucherParam.setVoucherOperation(VoucherOperation.AddSubmit);
                                    } else {
                                        voucherParam.setVoucherOperation(VoucherOperation.Submit);
                                    }
                                } else {
                                    voucherParam.setVoucherOperation(VoucherOperation.Create);
                                }
                                // The registration key is the first source bill id in the map's
                                // iteration order, or empty if the map has no entries.
                                String sourceBillId = "";
                                Iterator<Long> iter = bvMap.keySet().iterator();
                                if (iter.hasNext()) {
                                    sourceBillId = Long.toString(iter.next());
                                }
                                logger.info("#" + sbilltype + "#invorke DapService");
                                ecSession
                                        .register(cloudId, appId, "DapService", voucherParam, null,
                                                sourceBillId);
                            }
                        } catch (Exception tccEx) {
                            logger.error("tcc log localtx table error.", tccEx);
                            // Wrapping the failure in a KDException sends it to the outer catch,
                            // which rolls back the transaction and the DTX session.
                            throw new KDException(BosErrorCode.systemError, "tcc log localtx table error.", tccEx);
                        }
                    }
                }

            } catch (Throwable e1) {
                logger.error("#MergeGLVoucher保存凭证进入数据库失败");
                x.markRollback();
                logger.error(e1);
                if (e1 instanceof Exception) {
                    Exception ext = (Exception) e1;
                    try (TXHandle xc = TX.requiresNew()) {
                        try {
                            DapVoucherUtil.generateNewExceptionReport(ext, billEntityKey, e1.getMessage(), null);
                        } catch (Throwable t) {
                            // A failure while writing the report only rolls back the report's own
                            // transaction, so the original error is still rethrown.
                            xc.markRollback();
                        }
                    }
                }
                try {
                    ecSession.rollback();
                } catch (Exception exception) {
                    logger.error("tcc rollback error.", exception);
                }
                throw e1;
            }
        }
        // Null tells mergeGLVouchers that this group saved without error.
        return null;

    }

    /**
     * Folds newVoucher into oldVoucher: the helper merges the headers, the four local-amount
     * totals are summed, and each new entry either merges into the old entry with the same key or
     * is appended. For example, old keys A and B with new keys B and C leave the old voucher with
     * entries A, B and C, with B merged. Appended entries go into both oldRows and the old
     * voucher's entry list so later merges see them.
     */
    private static void mergeOneVoucher(GLVoucher oldVoucher,
                                        Map<GLVoucherEntryGroupKey, GLVoucherEntry> oldRows, GLVoucher newVoucher,
                                        Map<GLVoucherEntryGroupKey, GLVoucherEntry> newRows, UnionGLVoucherHelper unionHelper) {
        // 合并凭证头
        unionHelper.MergeHead(oldVoucher, newVoucher);
        oldVoucher.setCreditlocamount(oldVoucher.getCreditlocamount().add(newVoucher.getCreditlocamount()));
        oldVoucher.setDebitlocamount(oldVoucher.getDebitlocamount().add(newVoucher.getDebitlocamount()));
        oldVoucher.setCreditlocamount_saved(
                oldVoucher.getCreditlocamount_saved().add(newVoucher.getCreditlocamount_saved()));
        oldVoucher.setDebitlocamount_saved(
                oldVoucher.getDebitlocamount_saved().add(newVoucher.getDebitlocamount_saved()));
        //合并凭证分录，key相同进行合并。
        // 遍历newRows，如果oldRows里存在，则合并。如果不存在，则新增分录oldRows, oldRows和vo中的分录都需要更新
        for (Map.Entry<GLVoucherEntryGroupKey, GLVoucherEntry> newItem : newRows.entrySet()) {
            // 如果已存在,进行合并
            if (oldRows.containsKey(newItem.getKey())) {
                GLVoucherEntry oldEntryRow = oldRows.get(newItem.getKey());
                GLVoucherEntry newEntryRow = newItem.getValue();
                unionHelper.MergeVchEntryRow(oldVoucher, oldEntryRow, newEntryRow);
            } else {
                // 如果旧id中不存在组，则将新增加的凭证分录加入旧凭证中
                oldRows.put(newItem.getKey(), newItem.getValue());
                oldVoucher.getEntryRows().add(newItem.getValue());
            }
        }
    }

    /**
     * Builds the template map from one query; templates are fetched through DapCache by id, and
     * the id from the row is set on each one as a string.
     */
    private static Map<Long, VCHTemplate> loadVchTemplates(Collection<Long> tmpIDs) {
        DynamicObjectCollection objs = QueryServiceHelper
                .query("ai_vchtemplate", "id,fxml,newsortorder", new QFilter[]{new QFilter("id", "in", tmpIDs)});
        Map<Long, VCHTemplate> tps = new HashMap<>();
        for (DynamicObject obj : objs) {
            String toJson = obj.getString("fxml");
            if (!StringUtils.isBlank(toJson)) {
                VCHTemplate vchTemplate = DapCache.getTemplate(obj.getLong("id"), toJson);
                vchTemplate.setId(obj.getString("id"));

                // A non-blank newsortorder value is parsed as JSON into the template's new sort
                // option.
                if (StringUtils.isNotBlank(obj.get("newsortorder"))) {
                    String newSortObj = (String) obj.get("newsortorder");
                    vchTemplate.setEntryNewSortOption(
                            SerializationUtils.fromJsonString(newSortObj, VchTplEntryNewSortOption.class));
                }
                tps.put(obj.getLong("id"), vchTemplate);
            }
        }
        return tps;
    }

    /**
     * Reads tracker rows for a batch of voucher ids and adds one Voucher per source bill to
     * newBvMap under its bill type. The ids are Longs from succPks, joined into the IN list. A
     * later row for the same bill type and source bill id replaces an earlier one.
     */
    private static void setNewBvMap(Map<Long, Long> gl2gl, Map<Long, String> glVoucherNoMap, DBRoute glRoute,
                                    Map<String, Map<Long, Voucher>> newBvMap, List<Long> kl) {
        DB.query(glRoute, "select fsourcebillid,fvoucherid,freoper,fbilltype from t_ai_daptracker where fvoucherid in("
                + StringUtil.join(kl.toArray(), ",") + ")", (rs) -> {
            while (rs.next()) {
                long billid = rs.getLong("fsourcebillid");
                long voucherid = rs.getLong("fvoucherid");
                String reoper = rs.getString("freoper");
                String billtype = rs.getString("fbilltype");
                // updateDap has already repointed trackers to survivors, and survivors map to
                // themselves in gl2gl, so this normally returns the same id.
                long realVoucherID = gl2gl.get(voucherid);
                Voucher vch = new Voucher();
                vch.setId(realVoucherID);
                vch.setReoper(reoper);
                // voucherNo后面再根据submit操作结果处理
                vch.setVoucherNo(glVoucherNoMap.get(realVoucherID));
                newBvMap.computeIfAbsent(billtype, (v) -> new HashMap<>(16)).put(billid, vch);
            }
            return null;
        });
    }

    /**
     * Accepts only digit strings without a leading zero: "12" matches, while "0", "012" and "-1"
     * do not; the pattern is compiled on every call.
     */
    private static boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[1-9]\\d*$"); // 正整数（如1，2，3）（不包括负整数和0）
        return pattern.matcher(str).matches();
    }


    /**
     * 执行更新
     *
     * @param db    dbroute
     * @param sql   更新语句
     * @param param 参数
     */
    private static void wrap(DBRoute db, String sql, List<Object[]> param) {
        DB.executeBatch(db, sql, param);
    }

    /**
     * Rewrites voucher ids from original to survivor in the tracker, business-voucher and entry
     * tables using rows of [survivor id, original id]; the build report also gets the survivor's
     * number, so its rows are rebuilt as [survivor id, number, original id] to match its
     * placeholders.
     */
    private static void updateDap(DBRoute glRoute, List<Object[]> params, Map<Long, String> glVoucherNoMap) {
        DB.executeBatch(glRoute, "update t_ai_daptracker set fvoucherid=? where fvoucherid=?", params);
        DB.executeBatch(glRoute, "update t_ai_bizvoucher set fglvoucherid=? where fglvoucherid=?", params);
        DB.executeBatch(glRoute, "update t_gl_voucherentry set fid=? where fid=?", params);
        List<Object[]> reportParams = new ArrayList<>(params.size());
        for (Object[] param : params) {
            Object[] rpParam = new Object[]{param[0], glVoucherNoMap.get(param[0]), param[1]};
            reportParams.add(rpParam);
        }
        DB.executeBatch(glRoute,
                "update t_ai_buildreport set fglvoucherid=?,fglvoucherno=? where fglvoucherid=?",
                reportParams);
    }

    /**
     * Writes one error report line per source bill for each failed voucher. It adds source bill
     * ids found in t_ai_bizvoucher for the failed ids into the caller's map before reporting. Each
     * error's key is cast to Long, and the report is saved to "gl".
     */
    private static void buildFailReport(List<IOperateInfo> errorlist, String billtype, String buildType,
                                        Map<Long, Set<Long>> voucherIdAndSourcebillIds) {
        logger.info("--DAP--start  buildFailReport");
        List<Object> failids = errorlist.stream().map(v -> v.getPkValue()).collect(Collectors.toList());
        logger.info("--DAP--FailReport failids:" + failids + ";voucherIdAndSourcebillIds" + voucherIdAndSourcebillIds);
        IBuildVchReporter reporter = new BuildVchReporter();
        SourceBillInfo billInfo = new SourceBillInfo();
        billInfo.setEntityNumber(billtype);
        // 查询生成业务凭证的数据
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select fsourcebillid as sid,fglvoucherid as gid from t_ai_bizvoucher where ").appendIn(
                "fglvoucherid", failids);
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.mservice.service.MergeGLVoucherImpl", DBRoute.of("fi"),
                sbd)) {
            for (Row row : queryDataSet) {
                Set<Long> sidcol = voucherIdAndSourcebillIds.computeIfAbsent(row.getLong("gid"), (v) -> new HashSet<>(16));
                sidcol.add(row.getLong("sid"));
            }
        }
        logger.info("--DAP--FailReport  voucherIdAndSourcebillIds:" + voucherIdAndSourcebillIds);
        for (IOperateInfo error : errorlist) {
            String msg = error.getMessage();
            Set<Long> ids = voucherIdAndSourcebillIds.get((Long) error.getPkValue());
            // Every source bill of a failed voucher gets the same error message and build type.
            for (Long id : ids) {
                reporter.AddErrorReport(null, billInfo, id, null, null, VoucherCheckItem.Bill,
                        VoucherErrLevel.Error, msg, buildType, "");
            }
        }
        reporter.SaveReoprt("gl");
    }

    /**
     * Tries the gl_voucher delete operation first. If it does not fully succeed, the ids it did
     * delete are removed from the caller's set, and the rest are deleted directly, along with temp
     * vouchers, business vouchers and DAP trackers.
     */
    private static void deleteVoucher(Set<Object> ids) {
        OperationResult operationResult = OperationServiceHelper
                .executeOperate("delete", "gl_voucher", ids.toArray(), OperateOption.create());
        int size = operationResult.getSuccessPkIds().size();
        logger.info(String.format("通过删除操作删除的记录有---%s---条", size));
        if (!operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                for (Object successPkId : successPkIds) {
                    ids.remove(successPkId);
                }
            }
            if (!ids.isEmpty()) {
                size = DeleteServiceHelper.delete("gl_voucher", new QFilter("id", "in", ids).toArray());
                TempVoucherService.deleteByIds(ids.toArray(new Long[]{}));
                logger.info(String.format("通过数据库删除的记录有---%s---条", size));
                // The set holds Long ids, so joining them builds a plain numeric IN list.
                String joinids = StringUtils.join(ids.toArray(), ',');

                logger.info("开始删除失败的业务凭证");
                // Entry rows are deleted before their headers because the subquery finds them
                // through the header rows.
                DB.execute(DBRoute.of("gl"),
                        "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in ("
                                + joinids + "))");
                DB.execute(DBRoute.of("gl"),
                        "delete from t_ai_bizvoucher where fglvoucherid in (" + joinids + ")");

                logger.info("开始删除失败的DAP关系");
                DB.execute(DBRoute.of("gl"),
                        "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in ("
                                + joinids + "))");
                DB.execute(DBRoute.of("gl"),
                        "delete from t_ai_daptracker where fvoucherid in (" + joinids + ")");
                logger.info(String.format("总记录有---%s---条", ids.size()));
            }
        }
    }
}
