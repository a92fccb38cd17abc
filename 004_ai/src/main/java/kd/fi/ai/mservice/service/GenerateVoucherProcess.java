/*
 * Drives voucher generation for a set of source bills of one bill type. It reads run options from
 * a JSON parameter string, loads the voucher templates that apply, and groups the bill ids by
 * accounting book, delegated operation and template. It then builds and runs one scheme per group,
 * splitting a scheme that holds several books into one copy per book. Each group's
 * GenerateVoucherResult feeds three report steps once every group has been tried: the run's
 * generated-state reports are pruned, vouchers of bills that failed on another book type of the
 * same org are deleted, and bills with no success get an error report. The caches and flags are
 * instance fields that every step reads, so calls to generateVoucher on one instance must not
 * overlap; any uncaught exception reports and rolls back the run.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.AcctBook;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.GenerateVoucherResult;
import kd.fi.ai.SingleSplitAcctBook;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.dap.DapBookHelper;
import kd.fi.ai.dap.DapBookHelper.BilBookResult;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.BuildVchService;
import kd.fi.ai.mservice.builder.BuildVchServiceImpl;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.builder.reporter.DapReportUtil;
import kd.fi.ai.mservice.builder.reporter.DapReportUtil.ReportData;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;
import kd.fi.ai.mservice.service.helper.SortTemplateDy;
import kd.fi.ai.mservice.service.helper.VchTemplateMainData;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.operation.AutoBuildVchSchemeHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.EventVchTemplateUtil;

import org.apache.commons.collections4.ListUtils;

public class GenerateVoucherProcess {
    private static Log logger = LogFactory.getLog(GenerateVoucherProcess.class);

    /**
     * Shared with bookHelper and handed to every scheme and split copy, so org lookups made while
     * books are resolved are reused during voucher building; generateVoucher clears it at the
     * start of each run.
     */
    private Map<Long, Set<Long>> acctOrg2acctOrgCache = new HashMap<>();
    /**
     * Filled through bookHelper while books are resolved and handed by reference to every scheme;
     * cleared at the start of each run and logged once splitting succeeds.
     */
    private Map<String, Set<AcctBook>> bizBook2AcctBookCache = new HashMap<>();

    /**
     * Filled in generateVoucher from the template list, so buildScheme gets each group's template
     * data by template id. It is not among the caches cleared per run, so entries from an earlier
     * run stay until the same id overwrites them.
     */
    private Map<Long, VchTemplateMainData> vchtemplateDataCache = new HashMap<>();// 模板id与模板数据

    /**
     * Created in initGenVoucherParams over the two shared caches, so it exists only after that
     * call; loadBillOrgAndBookType depends on it.
     */
    private DapBookHelper bookHelper;
    /**
     * Org id to org name, filled only when a bill's org has no book, so each such org is loaded
     * from bos_org once per run for the error message.
     */
    private Map<Long, String> orgNameCache = new HashMap<>();

    private String billTypeKey;// 单据标识
    /**
     * Every bill id of the run: used for the rollback, the final error reports and the
     * intermediate-record clean-up, while each group carries its own subset.
     */
    private Set<Long> billids; // 单据id
    private boolean onTime; // 是否定时作业
    private String paramJson;// 生成凭证扩展json
    private boolean iep;
    private BuildVchScheme defScheme;
    /**
     * Null unless setOnTimeOperateKey is called; when set, template lookup keeps only templates
     * with this oper value and every scheme receives it, so it must be set before generateVoucher.
     */
    private String onTimeOperateKey = null;
    private String opr = null;
    private String buildType = null;
    /**
     * Zero selects bill-type mode; any other value switches template lookup, DAP config lookup and
     * the bill-number field to event-class mode. It is unboxed in every comparison with 0L, so it
     * must not be null.
     */
    private Long eventClass = 0L;
    /**
     * Passed to every result, scheme and error report; setBuildVoucherType must be called before
     * generateVoucher for a different value to apply.
     */
    private String BuildVoucherType = "0";
    private boolean multiDap = false;// 是否支持多账簿完全随业务单据操作
    private boolean vchtemplatePrevoucher = false;// 是否启用前置凭证
    private boolean ignoreTemplateUnique = false;// 是否忽略模板唯一
    private String mergeCode = null;// 合并提交凭证
    private String previewPageid = null; // 生成凭证预览
    private boolean isBizGenGlVch = false;// 是否更新业务中间表的凭证id字段
    private boolean hasReOper = false;// 是否设置委托核算后执行用户
    private boolean ignoreBillStatus = false;//忽略单据状态

    /**
     * True only when the run has exactly one bill id; it enables the per-book tracker check that
     * skips books already holding a voucher.
     */
    private boolean isSingleBill = false;// 是否是单个单据
    private GenVoucherMemoryMergeTask gvMemory;
    /**
     * key是单据，value为选中的模板id
     */
    private Map<Object, List<Object>> tempSelect = new HashMap<>(8);

    /**
     * Only stores arguments: the default scheme's build type and operation take precedence over
     * the passed ones when they are non-null, and all work starts in generateVoucher.
     */
    public GenerateVoucherProcess(String billTypeKey, Set<Long> billids, boolean onTime, String paramJson, boolean iep,
                                  BuildVchScheme defScheme, String opr, String buildType,
                                  GenVoucherMemoryMergeTask gvMemory, Long eventClass) {
        this.billTypeKey = billTypeKey;
        this.billids = billids;
        this.onTime = onTime;
        this.paramJson = paramJson;
        this.iep = iep;
        this.defScheme = defScheme;
        this.buildType = (defScheme != null && defScheme.getBuildType() != null) ? defScheme.getBuildType() : buildType;
        this.opr = (defScheme != null && defScheme.getOpr() != null) ? defScheme.getOpr() : opr;
        this.gvMemory = gvMemory;
        this.eventClass = eventClass;
    }

    /**
     * Runs one full generation pass and returns null when it ends with nothing to show, or a
     * message text. The steps must stay in order: parameters are parsed, templates loaded, bills
     * split into groups, one scheme per group built and run, and report clean-up done only after
     * every group has been tried, since it reads every group's result.
     */
    public String generateVoucher() {
        // Cleared so an instance reused for a second run does not carry book mappings from the
        // previous bills.
        acctOrg2acctOrgCache.clear();
        bizBook2AcctBookCache.clear();
        orgNameCache.clear();

        // Marks the run's start: the report deletes, the existing-report lookup and the voucher
        // query only touch rows created at or after this time, and it is also passed to the
        // exception reports and the rollback.
        Date start = new Date();
        // Must run first: it sets bookHelper, tempSelect, multiDap, mergeCode, previewPageid and
        // the other flags read by every later step.
        initGenVoucherParams();
        String errorMessage = null;
        // 获取模板：包含业务单元的分组信息，先过滤的账簿，再过滤的模板的
        List<VchTemplateMainData> vchTemData = getVchtemplateDataFromTaskInfo();// 获取凭证模板
        // Template data is cached by id here so that each group can later fetch its own template
        // row for buildScheme.
        vchTemData.stream().forEach(f -> vchtemplateDataCache.put(f.getTemId(), f));
        Map<SingleSplitAcctBook, Set<Long>> acctBookWithOperBillGroup = new HashMap<>();// 账簿和选择的ids的组合信息
        // 按账簿、操作和模板拆分单据分组
        String spliterror = startToSplitTaskGroup(acctBookWithOperBillGroup, vchTemData);
        // A split failure returns before any voucher is built, so there is nothing to roll back
        // and the try block below is never entered.
        if (spliterror != null) {
            return spliterror;
        }
        // 单个单据是否存在尚未生成凭证的账簿
        boolean singleBillNotHasBuild = false;
        // 构建出的方案数
        int schemaCount = 0;
        try {// 出现异常时回退本次生成的数据
            // Holds every group's result in processing order, including groups whose scheme comes
            // back null, because the report steps after the loop read all of them.
            List<GenerateVoucherResult> buildVoucherResult = new ArrayList<>(acctBookWithOperBillGroup.size());
            // Tells the shared progress task how many groups exist; gv_index below reports each
            // finished group to it.
            gvMemory.setSingle_currAcctBookSize(acctBookWithOperBillGroup.size());
            int gv_index = 0;
            for (Map.Entry<SingleSplitAcctBook, Set<Long>> singleBookData : acctBookWithOperBillGroup.entrySet()) {
                SingleSplitAcctBook bookData = singleBookData.getKey();
                Set<Long> billids = singleBookData.getValue();
                logger.info(
                        "--DAP--开始执行本批次任务，任务参数：booktype:" + bookData.getBookTypeID() + ";orgfield:"
                                + bookData.getBizOrgField() + ";oper:" + bookData.getOper() + ";orgId:"
                                + bookData.getAcctOrgID() + "bookId:" + bookData.getBookID() + ";vchtemplateId:"
                                + bookData.getVchtemplateId() + ";biliids.length:" + billids.size());
                // 构建生成结果
                GenerateVoucherResult gvResult = new GenerateVoucherResult(bookData, new ArrayList<>(billids), billTypeKey,
                        BuildVoucherType);
                buildVoucherResult.add(gvResult);
                // Builds the scheme from the group's template, book, operation and the run flags;
                // a null result means this group produces nothing and only counts toward progress.
                BuildVchScheme scheme = AutoBuildVchSchemeHelper.buildScheme(bookData.getVchtemplate(), billTypeKey,
                        bookData, billids, multiDap, ignoreTemplateUnique, mergeCode, eventClass, previewPageid,
                        buildType, bookData.getOper(), BuildVoucherType, isBizGenGlVch,
                        vchtemplateDataCache.get(bookData.getVchtemplateId()));
                if (scheme != null) {
                    // Counts every scheme built, including ones the single-bill tracker check
                    // skips below; the final log and the all-built message use it.
                    schemaCount++;
                    // Run-level values override what buildScheme set: the timed-job operation key,
                    // the operation, the build type, the group's delegated operation and the
                    // bill-status flag.
                    scheme.setOnTimeOperateKey(getOnTimeOperateKey());
                    scheme.setOpr(opr);
                    scheme.setBuildType(buildType);
                    scheme.setReoper(bookData.getOper());
                    scheme.setIgnorebillstatus(ignoreBillStatus);
                    if (multiDap) {// 多账簿模式下加载单据类型配置的自定义唯一键
                        // Loads the bill type's custom unique key into the scheme before it is
                        // split, so every split copy shares the same map.
                        setBilltypeAndcustomKey(scheme, billTypeKey);
                    }
                    // With a default scheme, its voucher build type and union settings are copied
                    // from its first selected book and first source bill onto the first book and
                    // bill of the new scheme; both schemes must have at least one of each or
                    // get(0) throws.
                    if (defScheme != null) {
                        SelectedAcctBook s = defScheme.getSelectedBooks().get(0);
                        scheme.getSelectedBooks().get(0).setBuildVoucherType(s.getBuildVoucherType());

                        SelectedSourceBill b = s.getSelectedSourceBills().get(0);
                        SelectedSourceBill realB = scheme.getSelectedBooks().get(0).getSelectedSourceBills().get(0);
                        realB.setUnionFields(b.getUnionFields());
                        realB.setUnionType(b.getUnionType());
                    }
                    if (isSingleBill && !multiDap) {// 单个单据不是多账簿生成凭证的时候
                        // 判断是否生成过凭证
                        if (QueryServiceHelper.exists("ai_daptracker", new QFilter[]{
                                new QFilter("sourcebillid", "in", billids), new QFilter("org", "=", bookData.getAcctOrgID()),
                                new QFilter("booktype", "=", bookData.getBookTypeID()),
                                new QFilter("reoper", "=", bookData.getOper()), new QFilter("billtype", "=", billTypeKey)})) {
                            continue;
                        }
                        // Reaching here means at least one book of the single bill still needed a
                        // voucher, which suppresses the all-built message below.
                        singleBillNotHasBuild = true;
                    }
                    // The list holds the original scheme first, followed by one copy per selected
                    // book when there are several.
                    List<BuildVchScheme> splitScheme = splitScheme(scheme);
                    for (BuildVchScheme schema : splitScheme) {
                        schema.setGvMemory(gvMemory);
                        if (previewPageid != null) {
                            logger.info("--DAP--previewPageid:" + previewPageid);
                            // The preview page id goes on each split scheme; if the distributed
                            // cache already holds a preview voucher for the page, the whole run
                            // returns null at once, skipping the report steps but still running
                            // the finally block.
                            schema.setPageId(previewPageid);
                            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);
                            if (cache.get(previewPageid + "_perviewvoucher") != null) {
                                return null;
                            }
                        }
                        // A fresh service per scheme, so nothing from one scheme's build carries
                        // into the next except the shared caches set below.
                        BuildVchService buildVchService = new BuildVchServiceImpl();
                        try {
                            schema.setBizBook2AcctBookCache(bizBook2AcctBookCache);
                            schema.setAcctOrg2acctOrgCache(acctOrg2acctOrgCache);
                            buildVchService.BuildVoucher(schema);
                            // Set only when BuildVoucher returns normally; a later failing split
                            // of the same group is reported but does not clear it.
                            gvResult.setThisBookBuildStatus(true);
                        } catch (Exception e) {
                            // Build failures are caught per scheme so the remaining schemes and
                            // groups still run; a DapException carries its template id, book id
                            // and stack for a detailed report.
                            if (e instanceof DapException) {
                                DapException de = (DapException)e;
                                // Collects every bill id of every selected book in the failing
                                // scheme so the report covers all the bills it was building.
                                List<Object> asList = new ArrayList<>();
                                for (SelectedAcctBook selectedBooks : schema.getSelectedBooks()) {
                                    for (SelectedSourceBill selectedSourceBills : selectedBooks.getSelectedSourceBills()) {
                                        asList.addAll(selectedSourceBills.getBillIds());
                                    }
                                }
                                Boolean ec = eventClass != 0L ? true : false;
                                String massage;
                                // When the exception carries an extra message, the two texts are
                                // joined with the extra one first.
                                if (de.getMassage() != null) {
                                    massage = de.getMassage() + de.getMessage();
                                } else {
                                    massage = de.getMessage();
                                }
                                DapVoucherUtil.generateExceptionReport(de, billTypeKey, asList, massage, de.getTemplateid(),
                                    de.getBookid(), ec, de.getExceptionstack(), start);
                            } else {
                                // Any other exception gets one general report with the fixed
                                // failure text and no template or book id.
                                DapVoucherUtil.generateNewExceptionReport(e, billTypeKey,
                                    ResManager.loadKDString("生成凭证失败，请查看凭证生成报告", "GenerateVoucherProcess_4",
                                        "fi-ai-mservice", new Object[0]),
                                    null, null);
                            }
                        }

                    }
                    // Marks the group finished after all its split schemes have been tried,
                    // whether they succeeded or not.
                    gvResult.taskToEnd();
                }
                gv_index++;
                // Reports the number of groups handled so far, including groups that produced no
                // scheme.
                gvMemory.currAcctBookToDone(gv_index);
            }
            // Example: one bill, two books, both already tracked; both groups hit the continue,
            // singleBillNotHasBuild stays false and schemaCount is 2, so the all-built message is
            // prepared. Multi-book and iep runs never get it.
            if (!singleBillNotHasBuild && schemaCount > 0 && isSingleBill && !multiDap && !iep) {
                errorMessage = ResManager.loadKDString("单据在所有委托核算账簿下都已生成凭证。", "GenerateVoucherProcess_11",
                    "fi-ai-mservice", new Object[0]);

            }
            List<GenerateVoucherResult> bvResult = buildVoucherResult.stream()
                .filter(f -> f.getHasDaptrackerBillCol().size() > 0).collect(Collectors.toList());
            // The message is returned here only when no group gained a tracker row; otherwise the
            // report steps run and the same message is returned at the end.
            if (bvResult.isEmpty() && errorMessage != null) {// 提示信息
                return errorMessage;
            }
            // The report steps must keep this order: success reports are pruned first, multi-book
            // failures then delete vouchers and add their reports, and buildErrorReport runs last
            // so it skips bills that already got a report in this run, including those just added.
            deleteFailBuildReport(buildVoucherResult, start);
            // 多账簿需同时成功：删除其他账簿生成成功的凭证并生成报告
            insertMultiBuildReport(buildVoucherResult, start);
            // 补全生成异常报告
            buildErrorReport(buildVoucherResult, start);
            logger.info("--DAP--执行生成凭证完毕：本次生成凭证共拆分了" + schemaCount + "个方案，共执行了"
                + this.billids.size() + "张单据。");
        } catch (Exception e) {
            // 生成异常报告
            List<Object> ids = new ArrayList<>(this.billids);
            Boolean ec = eventClass != 0L ? true : false;
            DapVoucherUtil.generateExceptionReport(e, billTypeKey, ids, e.getMessage(), null, null, ec, null, start);
            // Short messages are shown as they are: a message of 6 to 49 characters, such as a
            // 20-character one, is returned, while null, 5 or fewer, or 50 or more characters fall
            // back to the generic text.
            if (e.getMessage() != null && e.getMessage().length() > 5 && e.getMessage().length() < 50) {
                errorMessage = e.getMessage();
            } else {
                errorMessage = ResManager.loadKDString("生成凭证异常", "GenerateVoucherProcess_5", "fi-ai-mservice", new Object[0]);
            }
            // 回退本次生成的数据
            BuildVoucherUtils.rebackCurrTaskBuildVoucherData(this.billids, start, billTypeKey);
            return errorMessage;
        } finally {
            // 删除业务中间表中未关联凭证的记录
            if (isBizGenGlVch) {
                needDelFailBizVoucher(this.billids);
            }
        }
        return errorMessage;
    }

    /**
     * Keeps book types of one accounting org all-or-nothing: a bill that succeeded under one book
     * type but failed under another in the same org loses the vouchers created for it in this run
     * and gets an error report. Returns the number of such bills. Example: org 1, book type A
     * succeeded {10, 11}, book type B failed {11}; for A, B's failures kept against A's successes
     * give {11}, and for B, A's empty failure set adds nothing.
     */
    private int insertMultiBuildReport(List<GenerateVoucherResult> buildVoucherResult, Date start) {
        // Org id to book type id to the bill ids that failed the multi-book rule; the success map
        // has the same shape.
        Map<Long, Map<Long, Set<Long>>> allTaskFailBills = new HashMap<>(8);
        Map<Long, Map<Long, Set<Long>>> allTaskSuccBills = new HashMap<>(8);
        for (GenerateVoucherResult gvr : buildVoucherResult) {
            Set<Long> multiFailsBillIds = gvr.getMultiFailsBillIds();
            Set<Long> hasDaptrackerBillCol = gvr.getHasDaptrackerBillCol();
            Long mainOrg = gvr.getAcctBook().getAcctOrgID();
            // Both nested maps are created for the same org and book type in every pass, so the
            // two maps always hold the same keys and the lookups by those keys below are never
            // null.
            Map<Long, Set<Long>> currFailData = allTaskFailBills.computeIfAbsent(mainOrg, v -> new HashMap<>());
            Map<Long, Set<Long>> currSuccData = allTaskSuccBills.computeIfAbsent(mainOrg, v -> new HashMap<>());
            Long bookTypeID = gvr.getAcctBook().getBookTypeID();
            Set<Long> currFailids = currFailData.computeIfAbsent(bookTypeID, v -> new HashSet<>());
            Set<Long> currSuccids = currSuccData.computeIfAbsent(bookTypeID, v -> new HashSet<>());
            currFailids.addAll(multiFailsBillIds);
            currSuccids.addAll(hasDaptrackerBillCol);
        }
        Set<Long> failBillIds = new HashSet<>(8);
        for (Entry<Long, Map<Long, Set<Long>>> allFailData : allTaskFailBills.entrySet()) {
            Long currOrgId = allFailData.getKey();
            Map<Long, Set<Long>> failData = allFailData.getValue();
            Map<Long, Set<Long>> succData = allTaskSuccBills.get(currOrgId);
            // Union of this org's book types; with both key sets equal it matches either one.
            Set<Long> bookTypeIds = new HashSet<>(8);
            bookTypeIds.addAll(failData.keySet());
            bookTypeIds.addAll(succData.keySet());
            for (Entry<Long, Set<Long>> sd : succData.entrySet()) {
                Long btid = sd.getKey();
                Set<Long> ids = sd.getValue();
                Set<Long> allfailids = new HashSet<>(16);
                for (Long bt : bookTypeIds) {
                    // A bill's own book type is skipped, so a failure there cannot cancel its
                    // success under the same book type.
                    if (bt.equals(btid)) {
                        continue;
                    }
                    allfailids.addAll(failData.get(bt));
                }
                // Only failures that also appear among this book type's successes count; bills
                // that never succeeded have no voucher to remove.
                allfailids.retainAll(ids);
                failBillIds.addAll(allfailids);
            }
        }
        logger.info("生成凭证有过失败的id" + failBillIds);
        // The filters limit the delete to not-generated reports created in this run for the
        // affected bills.
        QFilter timeFilter = new QFilter("createtime", ">=", start);
        QFilter stateFilter = new QFilter("buildstate", "=", "0");
        QFilter idFilter = new QFilter("fsourcebillid", "in", failBillIds);
        // 删除本次生成的未生成状态报告
        try (TXHandle txHandle = TX.requiresNew()) {
            DeleteServiceHelper.delete("ai_buildreport", new QFilter[]{stateFilter, idFilter, timeFilter});
        }
        Set<Long> voucherids = new HashSet<>();
        if (!failBillIds.isEmpty()) {
            // 查询失败单据已生成的凭证
            SqlBuilder sbd = new SqlBuilder();
            // Only t_gl_voucher rows with one of these source bill ids made in this run are selected.
            sbd.append("select fid from t_gl_voucher where fcreatetime >= ? and ", start)
                .appendIn("fsourcebillid", new ArrayList<>(failBillIds));
            // Queries the voucher table on the fi route for ids of vouchers created since start
            // for the affected bills.
            try (DataSet queryDataSet = DB.queryDataSet(GenerateVoucherProcess.class.getName(), DBRoute.of("fi"), sbd);) {
                for (Row row : queryDataSet) {
                    voucherids.add(row.getLong("fid"));
                }
            }
            logger.info("需要删除成功的凭证" + voucherids);
        }
        if (!voucherids.isEmpty()) {
            OperationResult executeOperate = null;
            // Deletes through the gl_voucher delete operation in a new transaction, so the
            // operation's own checks decide which vouchers go; its result lists the ones removed.
            try (TXHandle delTxHandle = TX.requiresNew();) {
                executeOperate = OperationServiceHelper.executeOperate("delete", "gl_voucher", voucherids.toArray(),
                    OperateOption.create());
            }
            if (executeOperate != null) {
                List<Object> successPkIds = executeOperate.getSuccessPkIds();
                logger.info("执行删除的凭证成功结果：" + "size:" + successPkIds.size() + ";successPkIds:" + successPkIds);
                // 从未合并凭证缓存中排除已删除的凭证
                List<GLVoucher> glVouchers = kd.fi.ai.mservice.builder.helper.CacheHelper.getNotMergedGLVouchers(mergeCode);
                if (glVouchers != null) {
                    List<GLVoucher> newGlVoucher = glVouchers.stream().filter(v ->!successPkIds.contains(v.getId()))
                        .collect(Collectors.toList());
                    kd.fi.ai.mservice.builder.helper.CacheHelper.putNotMergedGLVouchers(mergeCode, newGlVoucher);
                }
                logger.info("删除凭证的结果" + executeOperate.isSuccess());
                logger.info("删除凭证的失败信息" + executeOperate.getMessage() + "----"
                    + executeOperate.getValidateResult().getMessage() + "----"
                    + (executeOperate.getAllErrorInfo().size() > 0 ? executeOperate.getAllErrorInfo().get(0).getMessage() : null));
            }
        }
        if (!failBillIds.isEmpty()) {
            IBuildVchReporter reporter = new BuildVchReporter();
            // The bill type comes from the first result; the list cannot be empty here because
            // failBillIds was filled from its entries.
            String billType = buildVoucherResult.get(0).getBillType();

            SourceBillInfo billInfo = new SourceBillInfo();
            billInfo.setEntityNumber(billType);
            // 编号
            String billno = eventClass != 0L ? "number" : DapBuildVoucherCommonUtil.getBillNoFormBill(billType);
            String selectcol = "id," + billno;
            // Bill numbers are read for every bill of the run, although only the failed ones are
            // looked up.
            Map<Object, String> idAndNo = new HashMap<>(billids.size());
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(DapVoucherUtil.class.getName(), billType, selectcol,
                new QFilter("id", "in", billids).toArray(), null)) {
                for (Row row : queryDataSet) {
                    Object id = row.get("id");
                    String no = row.getString(billno);
                    idAndNo.put(id, no);
                }
            }
            String msg = ResManager.loadKDString(
                "当前组织多账簿机制凭证需同时生成成功，请检查参数设置或者查看凭证生成报告", "GenerateVoucherProcess_7", "fi-ai-mservice",
                new Object[0]);
            // One error report per affected bill, with no template or book, saved together under
            // gl.
            for (Long id : failBillIds) {
                reporter.AddErrorReport(null, billInfo, id, idAndNo.get(id), null, VoucherCheckItem.Bill,
                    VoucherErrLevel.Error, msg, buildType, BuildVoucherType);
            }
            reporter.SaveReoprt("gl");
        }
        return failBillIds.size();
    }

    /**
     * 删除本次生成的已生成状态报告，返回涉及的单据数
     */
    private int deleteFailBuildReport(List<GenerateVoucherResult> buildVoucherResult, Date start) {
        // Per result, bills that gained a tracker row minus those that must succeed on every book.
        // Example: tracker {1, 2, 3} and must-succeed {2} give {1, 3}, so only bills 1 and 3 lose
        // this run's generated-state reports.
        Set<Long> neeDel = new HashSet<>(8);
        for (GenerateVoucherResult gvr : buildVoucherResult) {
            Set<Long> del = new HashSet<>();
            del.addAll(gvr.getHasDaptrackerBillCol());
            del.removeAll(gvr.getMultiBookNeedSuccessIds());
            neeDel.addAll(del);
        }
        QFilter timeFilter = new QFilter("createtime", ">=", start);
        QFilter stateFilter = new QFilter("buildstate", "=", "1");
        QFilter idFilter = new QFilter("fsourcebillid", "in", neeDel);
        // 删除本次生成的已生成状态报告
        try (TXHandle txHandle = TX.requiresNew()) {
            DeleteServiceHelper.delete("ai_buildreport", new QFilter[]{stateFilter, idFilter, timeFilter});
        }
        return neeDel.size();
    }

    /**
     * Parses paramJson twice: params may be replaced by the JSON text under its parameter key,
     * while preOrSelect always stays the top-level map. Most options come from the top level;
     * multidap prefers the nested map, and vchtemplateprevoucher reads only the map held in
     * params. A blank paramJson leaves every option at its default.
     */
    private void initGenVoucherParams() {
        // Created fresh for each run over the same cache maps that generateVoucher has just
        // cleared.
        bookHelper = new DapBookHelper(bizBook2AcctBookCache, acctOrg2acctOrgCache);
        // 初始化参数信息
        logger.info("--DAP--paramJson:" + paramJson);
        Map<String, Object> params = null;
        Map<String, Object> preOrSelect = null;
        if (StringUtils.isNotBlank(paramJson)) {
            params = SerializationUtils.fromJsonString(paramJson, Map.class);
            preOrSelect = SerializationUtils.fromJsonString(paramJson, Map.class);
            // 操作参数
            String opParams = (String)params.get("parameter");
            if (StringUtils.isNotBlank(opParams)) {
                params = SerializationUtils.fromJsonString(opParams, Map.class);
            }
        }
        // A nested multidap value wins, and the top-level one is used only when the nested map
        // lacks it; the value must be a JSON boolean for the cast.
        if (params != null && params.get("multidap") != null) {
            multiDap = (boolean)params.get("multidap");
        } else if (preOrSelect != null && preOrSelect.get("multidap") != null) {
            multiDap = (boolean)preOrSelect.get("multidap");
        }
        if (params != null) {
            // Presence alone enables the option, whatever the value, even false.
            if (params.get("vchtemplateprevoucher") != null) {
                vchtemplatePrevoucher = true;
            }
        }
        if (preOrSelect != null) {
            // Same presence rule: any value, even false, turns template uniqueness off.
            if (preOrSelect.get("ignoretemplateunique") != null) {
                ignoreTemplateUnique = true;
            }
        }
        if (preOrSelect != null) {
            if (preOrSelect.get("mergeCode") != null) {
                mergeCode = (String)preOrSelect.get("mergeCode");
            }
        }
        if (preOrSelect != null) {
            if (preOrSelect.get("previewpageid") != null) {
                previewPageid = (String)preOrSelect.get("previewpageid");
            }
        }
        if (preOrSelect != null) {
            if (preOrSelect.get("isBizGenerateVoucher") != null) {
                // Parsed from text, so only the word true in any letter case enables it; any other
                // value leaves it false.
                isBizGenGlVch = Boolean.parseBoolean(preOrSelect.get("isBizGenerateVoucher").toString());
            }
        }
        // Set when the bill type has any configured voucher-build operation.
        if (!DapWriteAndBlackOpSetUtil.getBuildVoucherOptFromBill(billTypeKey).isEmpty()) {
            hasReOper = true;
        }
        if (preOrSelect != null) {
            if (preOrSelect.get("ignorebillstatus") != null) {
                ignoreBillStatus = Boolean.parseBoolean(preOrSelect.get("ignorebillstatus").toString());
            }
        }
        if (preOrSelect != null) {
            if (preOrSelect.get("tempInfo") != null) {
                // The value is turned back into text and parsed again to get a map.
                tempSelect = SerializationUtils.fromJsonString(preOrSelect.get("tempInfo") + "", Map.class);
            }
        }
        if (billids.size() == 1) {
            isSingleBill = true;
        }
        logger.info("--DAP--initGenVoucherParams--multidap:" + multiDap + ";ignoretemplateunique:"
            + ignoreTemplateUnique + ";isBizGenGlVch:" + isBizGenGlVch + ";ignorebillstatus:" + ignoreBillStatus + ";hasReOper:"
            + hasReOper + ";billsize:" + billids.size() + ";billtype:" + billTypeKey + ";BuildVoucherType:"
            + BuildVoucherType + ";iep:" + iep + ";previewPageid:" + previewPageid);
    }

    /**
     * Deletes ai_bizvoucher rows of this bill type for the given bills whose voucher id is still
     * 0, through the delete operation; an empty id set returns before any query.
     */
    private void needDelFailBizVoucher(Set<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        Set<Long> needDel = new HashSet<>(ids.size());
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(GenerateVoucherProcess.class.getName(), "ai_bizvoucher",
            "id,sourcebillid", new QFilter[]{new QFilter("sourcebillid", "in", ids), new QFilter("glvoucherid", "=", 0L),
            new QFilter("sourcebill", "=", billTypeKey)},
            null)) {
            for (Row row : queryDataSet) {
                Long id = row.getLong("id");
                needDel.add(id);
            }
        }
        // 删除未关联凭证的记录
        if (!needDel.isEmpty()) {
            OperationServiceHelper.executeOperate("delete", "ai_bizvoucher", needDel.toArray(), OperateOption.create());
        }
    }

    /**
     * Adds an error report for each bill that gained no tracker row in any group, using the error
     * message of each group it was in, unless the bill already has a report created since start.
     */
    private void buildErrorReport(List<GenerateVoucherResult> buildVoucherResult, Date start) {
        if (buildVoucherResult.isEmpty()) {
            return;
        }
        // Example: run bills {1, 2, 3} with a tracker row only for 1 give failures {2, 3}.
        Set<Long> failBillId = new HashSet<>(billids);
        Set<Long> hasSuccessBillId = new HashSet<>(8);
        for (GenerateVoucherResult gvr : buildVoucherResult) {
            hasSuccessBillId.addAll(gvr.getHasDaptrackerBillCol());
        }
        failBillId.removeAll(hasSuccessBillId);
        if (!failBillId.isEmpty()) {
            IBuildVchReporter reporter = new BuildVchReporter();
            SourceBillInfo billInfo = new SourceBillInfo();
            billInfo.setEntityNumber(billTypeKey);
            // 编号
            String billno = eventClass != 0L ? "number" : DapBuildVoucherCommonUtil.getBillNoFormBill(billTypeKey);
            String selectcol = "id," + billno;
            Map<Object, String> idAndNo = new HashMap<>(billids.size());
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(DapVoucherUtil.class.getName(), billTypeKey, selectcol,
                new QFilter("id", "in", failBillId).toArray(), null)) {
                for (Row row : queryDataSet) {
                    Object id = row.get("id");
                    String no = row.getString(billno);
                    idAndNo.put(id, no);
                }
            }
            // 本次已生成过报告的单据
            Set<Long> hasBuild = new HashSet<>(8);
            // Bills that already have a report created since start, such as the multi-book ones
            // just saved, are not reported again.
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(DapVoucherUtil.class.getName(), "ai_buildreport",
                "id,fsourcebillid",
                new QFilter[]{new QFilter("fsourcebillid", "in", failBillId), new QFilter("createtime", ">=", start)},
                null)) {
                for (Row row : queryDataSet) {
                    hasBuild.add(row.getLong("fsourcebillid"));
                }
            }
            // Reverses the caller's list in place, so groups are reported in the opposite order of
            // processing; this is the list's last use. A failed bill in several groups with
            // messages gets one report from each.
            Collections.reverse(buildVoucherResult);
            for (GenerateVoucherResult gve : buildVoucherResult) {
                String msg = gve.getAcctBookErrorMessage();
                logger.info("getAcctBookErrorMessage:" + msg);

                // Groups without a book-level error message add nothing, so a failed bill whose
                // groups all lack one gets no report here.
                if (msg != null) {
                    List<Long> sids = gve.getBillIds();
                    for (Long billid : sids) {
                        if (!hasBuild.contains(billid) && failBillId.contains(billid)) {
                            reporter.AddErrorReport(null, billInfo, billid, idAndNo.get(billid), null, VoucherCheckItem.Bill,
                                VoucherErrLevel.Error, msg, buildType, BuildVoucherType);
                        }
                    }
                }
            }
            reporter.SaveReoprt("gl");
        }
    }

    /**
     * Resolves the accounting books of each bill and records the bill id under each book in
     * acctBookBillGroup. Only the needed fields are loaded: id, bill number, each org field, the
     * book field and the book-type field, plus the id of every leading segment of a dotted path.
     * Bills with no book get an error report, and all reports are saved once at the end.
     */
    private void loadBillOrgAndBookType(String billTypeKey, Set<Long> billids,
                                        Map<AcctBook, Set<Long>> acctBookBillGroup, List<String> orgPropNames, String bookPropName,
                                        String bookTypePropName, Long eventClass) {
        StringBuilder selector = new StringBuilder();
        String billno = eventClass != 0L ? "number" : DapBuildVoucherCommonUtil.getBillNoFormBill(billTypeKey);

        selector.append("id,");
        selector.append(billno);
        // 组织
        for (String orgPropName : orgPropNames) {
            selector.append(",");
            selector.append(orgPropName);
            // Example: the org field entry.subentry.org also adds entry.id and subentry.id to the
            // selector.
            String[] pops = orgPropName.split("\\.");
            if (pops.length > 1) {
                for (int i = 0; i < (pops.length - 1); i++) {
                    selector.append(",");
                    selector.append(pops[i]);
                    selector.append(".id");
                }
            }
        }
        // 账簿字段
        if (StringUtils.isNotBlank(bookPropName)) {
            selector.append(",");
            selector.append(bookPropName);
            String[] pops = bookPropName.split("\\.");
            if (pops.length > 1) {
                for (int i = 0; i < (pops.length - 1); i++) {
                    selector.append(",");
                    selector.append(pops[i]);
                    selector.append(".id");
                }
            }
        }
        // 账簿类型
        if (StringUtils.isNotBlank(bookTypePropName)) {
            selector.append(",");
            selector.append(bookTypePropName);
            String[] pops = bookTypePropName.split("\\.");
            if (pops.length > 1) {
                for (int i = 0; i < (pops.length - 1); i++) {
                    selector.append(",");
                    selector.append(pops[i]);
                    selector.append(".id");
                }
            }
        }

        // Loads in batches of up to 1000 ids; 2500 ids give batches of 1000, 1000 and 500.
        List<List<Long>> keyLists = ListUtils.partition(new ArrayList<Long>(billids), 1000);
        List<ReportData> reports = new ArrayList<>();
        for (List<Long> ids : keyLists) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(billTypeKey, selector.toString(),
                new QFilter[]{new QFilter("id", "in", ids)});
            logger.info("##############selector#########" + selector + "########orgPropNames#######" + orgPropNames);
            for (DynamicObject bill : bills) {
                // A bill may map to several books and is added to every one of them.
                BilBookResult result = bookHelper.getSingleBillAcctBook(billTypeKey, orgPropNames, bookPropName,
                    bookTypePropName, bill);
                Set<AcctBook> books = result.getAcctBooks();
                for (AcctBook book : books) {
                    if (acctBookBillGroup.containsKey(book)) {
                        acctBookBillGroup.get(book).add(bill.getLong("id"));
                    } else {
                        Set<Long> billIdSet = new HashSet<>();
                        billIdSet.add(bill.getLong("id"));
                        acctBookBillGroup.put(book, billIdSet);
                    }
                }
                // 没有会计核算体系生成失败
                if (books.size() == 0 && result.isNoOrg()) {
                    ReportData rep = new ReportData();
                    SourceBillInfo billInfo = new SourceBillInfo();
                    billInfo.setEntityNumber(billTypeKey);
                    rep.setSourceBill(billInfo);
                    rep.setSourceBillId(bill.getLong("id"));
                    String billNumber = "";
                    // A failure reading the bill number leaves the stored number empty.
                    try {
                        billNumber = bill.getString(billno);
                    } catch (Exception e) {
                    }
                    rep.setSourceBillNo(billNumber);

                    // The report is tied to no template, so its template id is 0.
                    rep.setVchTemplateID("0");
                    rep.setCheckItem(VoucherCheckItem.Other);
                    rep.setErrLevel(VoucherErrLevel.Error);
                    rep.setErrMessage(String.format(
                        ResManager.loadKDString("根据凭证模板业务单元配置获取单据[%s]业务单元出错，请检查所有凭证模板业务单元配置",
                            "GenerateVoucherProcess_8", "fi-ai-mservice", new Object[0]),
                        bill.getString(billno)));
                    reports.add(rep);
                }
                // 业务单元没有对应的会计账簿
                if (books.size() == 0 && result.getNoBookOrgs().size() > 0) {
                    Set<Long> orgs = result.getNoBookOrgs();
                    for (Long orgid : orgs) {
                        String orgName = "";
                        if (orgNameCache.containsKey(orgid)) {
                            orgName = orgNameCache.get(orgid);
                        } else {
                            // Loaded once per org id per run; the org must exist, since its name
                            // is read directly.
                            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgid, "bos_org", "id,name");
                            orgName = org.getString("name");
                            orgNameCache.put(orgid, orgName);
                        }
                        ReportData rep = new ReportData();
                        SourceBillInfo billInfo = new SourceBillInfo();
                        billInfo.setEntityNumber(billTypeKey);
                        rep.setSourceBill(billInfo);
                        rep.setSourceBillId(bill.getLong("id"));
                        String billNumber = "";
                        try {
                            billNumber = bill.getString(billno);
                        } catch (Exception e) {
                        }
                        rep.setSourceBillNo(billNumber);

                        rep.setVchTemplateID("0");
                        rep.setCheckItem(VoucherCheckItem.Other);
                        rep.setErrLevel(VoucherErrLevel.Error);
                        String mesg = ResManager.loadKDString("获取业务单元[%s]对应会计账簿失败，请检查总账会计账簿与业务账簿配置，或检查核算体系及记账范围设置！",
                            "GenerateVoucherProcess_10", "fi-ai-mservice", new Object[0]);
                        rep.setErrMessage(String.format(mesg, orgName));

                        reports.add(rep);
                    }

                }
            }
        }
        // The reports of all batches are saved in one call after loading ends.
        if (reports.size() > 0) {
            DapReportUtil.saveReport(reports.toArray(new ReportData[0]), buildType, BuildVoucherType);
        }
    }

    public String getOnTimeOperateKey() {
        return onTimeOperateKey;
    }

    /**
     * Must be called before generateVoucher: template lookup filters by this key and every built
     * scheme copies it.
     */
    public void setOnTimeOperateKey(String onTimeOperateKey) {
        this.onTimeOperateKey = onTimeOperateKey;
    }

    /**
     * Reads the bill type's custom unique key from t_ai_dapconfig and stores it in the scheme's
     * map under the bill type, split into bill fields, voucher fields and numbered entries. Does
     * nothing when the type is blank or already has a non-empty entry. Example: 'a.f && $vno'
     * loses its spaces, splits on && into a.f and $vno, and gives bill [a.f], voucher [vno] and
     * customuniquekey [1-a.f, 2-vno].
     */
    private void setBilltypeAndcustomKey(BuildVchScheme scheme, String billType) {
        if (StringUtils.isBlank(billType)) {
            return;
        }
        Map<String, Map<String, List<String>>> billtypeAndCustomkey = scheme.getBilltypeAndCustomkey();
        if (billtypeAndCustomkey.get(billType) != null && !billtypeAndCustomkey.get(billType).isEmpty()) {
            return;
        }
        String sql = "select fcustomuniquekey as ck from t_ai_dapconfig where fbillentity = ?";
        List<String> bill = new ArrayList<>();
        List<String> voucher = new ArrayList<>();
        List<String> customuniquekey = new ArrayList<>();
        try (DataSet queryDataSet = DB.queryDataSet(GenerateVoucherProcess.class.getName(), DBRoute.of("fi"), sql,
            new Object[]{billType})) {
            for (Row row : queryDataSet) {
                String cks = row.getString("ck");
                if (StringUtils.isNotBlank(cks)) {
                    // Spaces are removed first so keys written as 'x && y' split cleanly.
                    String ckrs = cks.replaceAll(" ", "");
                    String[] split = ckrs.split("&&");
                    int index = 1;
                    for (String s : split) {
                        // A leading $ marks a voucher field; replace removes every $ in the part,
                        // not only the first.
                        if (s.startsWith("$")) {
                            String replace = s.replace("$", "");
                            voucher.add(replace);
                            customuniquekey.add(index + "-" + replace);
                        } else {
                            bill.add(s);
                            customuniquekey.add(index + "-" + s);
                        }
                        // Numbering restarts at 1 for each config row, while the lists gather
                        // parts from all rows.
                        index++;
                    }
                }
            }
        }
        Map<String, List<String>> customKeyMap = new HashMap<>(2);
        customKeyMap.put("bill", bill);
        customKeyMap.put("voucher", voucher);
        customKeyMap.put("customuniquekey", customuniquekey);
        // Always stored, even when no row or no key was found, and then all three lists are empty.
        billtypeAndCustomkey.put(billType, customKeyMap);
    }

    /**
     * Crosses every book with every delegated operation: each pair gets the book's bill ids that
     * the operation also covers. Example: book ids {1, 2, 3} and operation ids {2, 4} give {2} for
     * that pair. Pairs with no shared bills are still added with an empty set.
     */
    private void mergeBookAndOperBill(Map<AcctBook, Set<Long>> acctBookBillGroup,
                                      Map<SingleSplitAcctBook, Set<Long>> acctBookWithOperBillGroup, Set<Long> billids2) {
        // 按委托核算操作拆分单据
        Map<String, Set<Long>> splitReloperAndBilltype =
            DapWriteAndBlackOpSetUtil.splitReloperAndBilltype(billTypeKey, new HashSet<>(billids2));
        // The iterator is only read; acctBookBillGroup is left unchanged.
        Iterator<Entry<AcctBook, Set<Long>>> iterator = acctBookBillGroup.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<AcctBook, Set<Long>> next = iterator.next();
            AcctBook key = next.getKey();
            Set<Long> value = next.getValue();
            for (Entry<String, Set<Long>> sr : splitReloperAndBilltype.entrySet()) {
                String oper = sr.getKey();
                Set<Long> ids = sr.getValue();
                SingleSplitAcctBook abwo = new SingleSplitAcctBook(key, oper);
                Set<Long> newIds = new HashSet<>(value);
                newIds.retainAll(ids);
                acctBookWithOperBillGroup.put(abwo, newIds);
            }
        }
    }

    public String getBuildVoucherType() {
        return BuildVoucherType;
    }

    /**
     * Must be called before generateVoucher to change the type used for results, schemes and
     * reports.
     */
    public void setBuildVoucherType(String buildVoucherType) {
        this.BuildVoucherType = buildVoucherType;
    }

    /**
     * 获取凭证模板：有选中模板时取选中模板，否则按单据类型或事件类型查询并匹配模板
     */
    private List<VchTemplateMainData> getVchtemplateDataFromTaskInfo() {
        List<VchTemplateMainData> result = new ArrayList<>(8);
        // Selected templates are used as chosen, without the bill-matching step that the query
        // path applies.
        if (!tempSelect.isEmpty()) {
            // Only the first entry's template ids are read; each value is turned into a Long
            // through its text, so numbers and numeric strings both work.
            List<Long> selectIds =
                tempSelect.entrySet().iterator().next().getValue().stream()
                    .map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
            DynamicObject[] templateCol = BusinessDataServiceHelper
                .loadFromCache(selectIds.toArray(), "ai_vchtemplate").values().toArray(new DynamicObject[0]);
            result = Arrays.asList(templateCol).stream().map(m -> new VchTemplateMainData(m, billids, billTypeKey))
                .collect(Collectors.toList());
        } else {
            List<QFilter> filterList = new ArrayList<>();
            // Templates whose enable value is 0 are never loaded.
            filterList.add(new QFilter("enable", "!=", "0"));
            // 事件的情况下
            if (eventClass != 0L) {
                filterList.add(new QFilter("eventclass", "=", eventClass));
                filterList.add(new QFilter("fsourcebill", "=", "ai_eventclass"));
            } else {
                QFilter billTypeFilter = new QFilter("fsourcebill", "=", billTypeKey);
                // Templates of a configured parent bill type also apply to this bill type, joined
                // with or.
                DynamicObject dapConfig = BusinessDataServiceHelper.loadSingleFromCache("ai_dapconfig", "parentbill.id",
                    new QFilter("billentity.id", "=", billTypeKey).toArray());
                if (dapConfig != null && StringUtils.isNotEmpty(dapConfig.getString("parentbill.id"))) {
                    billTypeFilter.or(new QFilter("fsourcebill", "=", dapConfig.getString("parentbill.id")));
                }
                filterList.add(billTypeFilter);
            }

            if (onTimeOperateKey != null) {
                filterList.add(new QFilter("oper", "=", onTimeOperateKey));
            }
            DynamicObject[] templateCol = BusinessDataServiceHelper
                .loadFromCache("ai_vchtemplate", filterList.toArray(new QFilter[0])).values()
                .toArray(new DynamicObject[0]);
            result = Arrays.asList(templateCol).stream().map(m -> new VchTemplateMainData(m, billids, billTypeKey))
                .collect(Collectors.toList());
            // matchTemplate narrows the loaded templates against the run's bills; the matched bill
            // ids of each kept template drive the split step.
            result = SelectTemplateUtil.matchTemplate(result, billTypeKey, billids);
        }

        for (VchTemplateMainData vt : result) {
            logger.info("--DAP--vchtemplatematchresult---vchid:" + vt.getTemId() + ";matchid:" + vt.getMatchSourcebillid());
        }
        return result;
    }

    /**
     * Fills acctBookWithOperBillGroup with groups keyed by org, book type, book, delegated
     * operation and template, each holding the bill ids to build, and returns an error message or
     * null. It needs both a DAP config and at least one template; otherwise it returns the
     * not-enabled message without touching the map.
     */
    private String startToSplitTaskGroup(Map<SingleSplitAcctBook, Set<Long>> acctBookWithOperBillGroup,
                                         List<VchTemplateMainData> vchTemData) {
        // Each distinct business-org field of the templates is read from the bills, so bills are
        // grouped by every field some template uses.
        List<String> bizOrgFileCol =
            vchTemData.stream().map(v -> v.getBizOrgField()).distinct().collect(Collectors.toList());
        Map<AcctBook, Set<Long>> acctBookBillGroup = new HashMap<>();
        DapConfig cg = null;
        if (eventClass != 0L) {
            // Event mode reads the config of the event-class entity, while the book and book-type
            // fields still come from the bill type.
            cg = DapCache.getDapConfigCache("ai_eventclass");
        } else {
            cg = DapCache.getDapConfigCache(billTypeKey);
        }
        String billBookTypeField = DapCache.getBillBookTypeField(billTypeKey);
        String billBookField = DapCache.getBillBookField(billTypeKey);
        if (cg != null && bizOrgFileCol.size() > 0) {
            logger.info("--DAP--############开始加载账簿MAP信息###########orgFile ===" + bizOrgFileCol);
            loadBillOrgAndBookType(billTypeKey, billids, acctBookBillGroup, bizOrgFileCol, billBookField,
                billBookTypeField, eventClass);
            // 按操作拆分账簿分组
            mergeBookAndOperBill(acctBookBillGroup, acctBookWithOperBillGroup, billids);
            // 最后过滤下模板
            String error = dipliVchtemAndAcctBookOper(acctBookWithOperBillGroup, vchTemData);
            logger.info("--DAP--############取得账簿信息" + acctBookWithOperBillGroup.size() + "##############");
            if (error != null) {
                return error;
            }
            logger.info("--DAP--业务账簿和会计账簿缓存bizBook2AcctBookCache：" + bizBook2AcctBookCache);
        } else {
            // Also taken when no template was found, since the field list is then empty.
            String orgFieldsStr = ((bizOrgFileCol != null) ? bizOrgFileCol.toString() : "");
            logger.info("NoConfig:billTypeKey=" + billTypeKey + ",cg=" + cg + ",bizOrgFields=" + orgFieldsStr);
            return ResManager.loadKDString(
                "获取单据的DAP配置失败，单据未开启参与生成凭证，请先开启参与生成凭证配置。", "GenerateVoucherProcess_0",
                "fi-ai-mservice", new Object[0]);
        }
        return null;
    }

    /**
     * Replaces the content of acctBookWithOperBillGroup with book and template pairs: for each
     * book-operation group and each template the org may use with the same business-org field, the
     * bills the template matched within the group go to every book of the template's book types
     * that the org has. With a default scheme only its org and book are kept. Returns a message
     * when no pair is found or when every pair loses all its bills.
     */
    private String dipliVchtemAndAcctBookOper(Map<SingleSplitAcctBook, Set<Long>> acctBookWithOperBillGroup,
                                              List<VchTemplateMainData> vchTemData) {
        Set<Long> allBookTypeId = new HashSet<>(8);
        // Orgs come from the groups and book types from all templates, so one query finds every
        // candidate book.
        Set<Long> allOrgId = acctBookWithOperBillGroup.keySet().stream().map(m -> m.getAcctOrgID())
            .collect(Collectors.toSet());
        vchTemData.stream().forEach(f -> allBookTypeId.addAll(f.getBookTypeIds()));
        Map<String, Long> bookIdCache = new HashMap<>(8);
        try (DataSet queryDataSet =
            QueryServiceHelper.queryDataSet(GenerateVoucherProcess.class.getName(), "gl_accountbook",
                "id,org.id org,bookstype.id booktype,bookstype.name btname",
                new QFilter[]{new QFilter("org.id", "in", allOrgId), new QFilter("bookstype.id", "in", allBookTypeId)},
                null)) {
            for (Row row : queryDataSet) {
                // Book id keyed by the org id text followed by the book type id text; later keys
                // are built the same way.
                String key = row.getString("org") + row.getString("booktype");
                bookIdCache.put(key, row.getLong("id"));
            }
        }
        Long schemaOrgId = 0L;
        Long schemaBooktypeId = 0L;
        Long schemaBookId = 0L;
        // With a default scheme, its first selected book sets the only org, book type and book
        // allowed; a missing book ends the step with a message.
        if (defScheme != null) {
            long schemeBookID = defScheme.getSelectedBooks().get(0).getBookId();
            DynamicObject dyoBook = BusinessDataServiceHelper.loadSingle("gl_accountbook",
                "id,org.id,bookstype.id,bookstype.name", new QFilter[]{new QFilter("id", "=", schemeBookID)});
            if (dyoBook == null) {
                return ResManager.loadKDString("找不到会计账簿的数据。", "GenerateVoucherProcess_13",
                    "fi-ai-mservice", new Object[0]);
            }
            schemaOrgId = dyoBook.getLong("org.id");
            schemaBooktypeId = dyoBook.getLong("bookstype.id");
            schemaBookId = schemeBookID;
        }
        Map<Long, List<Long>> temIdCache = new HashMap<>(8);
        // Permitted template ids per org, loaded once per org instead of once per group.
        allOrgId.stream().forEach(v -> temIdCache.put(v, getPreesionTemplateFormOrgId(v)));
        // The input map is copied and then cleared, so the caller's map object is refilled with
        // the result at the end.
        Map<SingleSplitAcctBook, Set<Long>> copyAcctBookData = new HashMap<>(acctBookWithOperBillGroup);
        Map<SingleSplitAcctBook, Set<Long>> copyBakData = new HashMap<>(acctBookWithOperBillGroup.size());
        acctBookWithOperBillGroup.clear();
        for (Entry<SingleSplitAcctBook, Set<Long>> cab : copyAcctBookData.entrySet()) {
            SingleSplitAcctBook sab = cab.getKey();
            Set<Long> ids = cab.getValue();
            List<Long> temId = temIdCache.get(sab.getAcctOrgID());
            // With a default scheme, groups of any other org are dropped.
            if (defScheme != null && !schemaOrgId.equals(sab.getAcctOrgID())) {
                continue;
            }
            for (VchTemplateMainData vtm : vchTemData) {
                // Templates the org may not use, or whose business-org field differs from the
                // group's, are skipped.
                if (!temId.contains(vtm.getTemId())) {
                    continue;
                }
                if (!sab.getBizOrgField().equals(vtm.getBizOrgField())) {
                    continue;
                }
                Set<Long> currBookTypeIdCol = new HashSet<>(8);
                // With a default scheme, a book type is kept only when it is the scheme's book
                // type and the org's book of that type is the scheme's book.
                if (defScheme != null) {
                    for (Long btId : vtm.getBookTypeIds()) {
                        if (schemaBooktypeId.equals(btId)) {
                            String key = "" + sab.getAcctOrgID() + btId;
                            Long bookId = bookIdCache.get(key);
                            if (schemaBookId.equals(bookId)) {
                                currBookTypeIdCol.add(btId);
                            }
                        }
                    }
                    if (currBookTypeIdCol.isEmpty()) {
                        continue;
                    }
                } else {
                    currBookTypeIdCol = new HashSet<>(vtm.getBookTypeIds());
                }
                // Example: a template that matched bills {1, 2, 5} in a group holding {2, 5, 7}
                // builds {2, 5}.
                Set<Long> currTemSid = new HashSet<>(vtm.getMatchSourcebillid());
                currTemSid.retainAll(ids);
                if (currTemSid.isEmpty()) {
                    continue;
                }
                for (Long currBookTypeId : currBookTypeIdCol) {
                    String currKey = "" + sab.getAcctOrgID() + currBookTypeId;
                    Long bookid = bookIdCache.get(currKey);
                    // Book types the org has no book for are skipped.
                    if (bookid == null) {
                        continue;
                    }
                    AcctBook ab =
                        new AcctBook(sab.getAcctOrgID(), currBookTypeId, bookid, sab.getBizOrgID(), sab.getBizOrgField());
                    // The new key adds the template to the book and operation, so one bill can sit
                    // in several groups here; sortAndDiplicateData decides which template keeps
                    // it.
                    SingleSplitAcctBook ssab = new SingleSplitAcctBook(ab, sab.getOper(), vtm.getTemId(), vtm.getVchTemplate());
                    copyBakData.put(ssab, currTemSid);
                }
            }
        }
        int cindex = copyBakData.size();
        // No pair at all: no permitted template has a book for these bills.
        if (cindex == 0) {
            return ResManager.loadKDString(
                "当前单据符合条件模板匹配账簿失败，可能是模板配置对应的账簿不存在或者符合条件模板不存在。", "GenerateVoucherProcess_16", "fi-ai-mservice", new Object[0]);
        }
        logger.info("--DAP--acctBookWithOperBillGroup2222:" + cindex);
        // A non-empty candidate set can still come out empty once already-built bills are removed
        // and each bill keeps only one template, which gives the second message.
        acctBookWithOperBillGroup.putAll(sortAndDiplicateData(copyBakData));
        int aindex = acctBookWithOperBillGroup.size();
        if (cindex > 0 && aindex == 0) {
            return ResManager.loadKDString("当前单据符合条件的模板不满足构造生成凭证的条件，可能开启允许同账簿内多次生成凭证但是当前模板已经生成（可以开启忽略模板唯一性参数，仅开发可以开启）。",
                "GenerateVoucherProcess_15", "fi-ai-mservice", new Object[0]);
        }
        return null;
    }

    /**
     * First, in multi-book mode without ignoring template uniqueness, removes from each group the
     * bills that already have a tracker row for the same template, org, book type and operation.
     * Then it groups keys by toQuickGroupString and lets sortAndDiplicate choose one template per
     * bill within each group.
     */
    private Map<SingleSplitAcctBook, Set<Long>>
        sortAndDiplicateData(Map<SingleSplitAcctBook, Set<Long>> acctBookWithOperBillGroup) {
        Map<SingleSplitAcctBook, Set<Long>> result = new HashMap<>(8);
        // 将已经生成凭证的剔除掉
        if (multiDap && !ignoreTemplateUnique) {
            // 多账簿并且不忽略多次生成凭证的时候
            Map<String, Set<Long>> hasGenVoucherVchtemplate = new HashMap<>(8);
            // Tracker rows for the run's bills, keyed by template id, org id, book type id and
            // operation joined as text, in the same order as the group key below.
            try (DataSet queryDataSet =
                QueryServiceHelper.queryDataSet(SelectTemplateUtil.class.getName(), "ai_daptracker",
                    "vchtemplateid,sourcebillid,org,org.id,booktype,booktype.id,reoper", new QFilter[]{
                        new QFilter("sourcebillid", "in", billids), new QFilter("billtype", "=", billTypeKey)},
                    null)) {
                for (Row row : queryDataSet) {
                    String key = row.getLong("vchtemplateid") + "" + row.getLong("org.id") + ""
                        + row.getLong("booktype.id") + row.getString("reoper");
                    Set<Long> list = hasGenVoucherVchtemplate.computeIfAbsent(key, v -> new HashSet<>());
                    list.add(row.getLong("sourcebillid"));
                }
            }
            for (Map.Entry<SingleSplitAcctBook, Set<Long>> act : acctBookWithOperBillGroup.entrySet()) {
                SingleSplitAcctBook acctBook = act.getKey();
                String key = acctBook.getVchtemplateId() + "" + acctBook.getAcctOrgID() + ""+ acctBook.getBookTypeID() + acctBook.getOper();
                Set<Long> hasBuildVchIds = hasGenVoucherVchtemplate.get(key);
                if (hasBuildVchIds != null) {
                    // Removes from the group's set in place; a group can end with no bills, and
                    // sortAndDiplicate then leaves it out.
                    act.getValue().removeAll(hasBuildVchIds);
                }
            }
        }

        Map<String, Map<SingleSplitAcctBook, Set<Long>>> MultiGroupAcctBookData = new HashMap<>(8);
        for (Map.Entry<SingleSplitAcctBook, Set<Long>> abg : acctBookWithOperBillGroup.entrySet()) {
            // Keys with the same quick group string compete for the same bills.
            String key = abg.getKey().toQuickGroupString();
            Map<SingleSplitAcctBook, Set<Long>> map = MultiGroupAcctBookData.computeIfAbsent(key, v -> new HashMap<>(8));
            map.put(abg.getKey(), abg.getValue());
        }
        for (Map<SingleSplitAcctBook, Set<Long>> mga : MultiGroupAcctBookData.values()) {
            result.putAll(sortAndDiplicate(mga));
        }
        return result;
    }

    /**
     * Template ids the org may use: those from EventVchTemplateUtil plus those in the base-data
     * filter for ai_vchtemplate and this org. Callers only call contains on it, so an id listed
     * twice changes nothing.
     */
    private List<Long> getPreesionTemplateFormOrgId(Long orgId) {
        List<Long> templateid = EventVchTemplateUtil.getTemplate(orgId, "ai_vchtemplate");
        // 权限
        Object value = BaseDataServiceHelper.getBaseDataIdInFilter("ai_vchtemplate", orgId).getValue();
        // A null filter value adds nothing.
        if (value != null) {
            @SuppressWarnings("unchecked")
            Collection<Long> cc = (Collection<Long>)value;
            templateid.addAll(cc);
        }
        return templateid;
    }

    /**
     * 模板按照组织排序，最低层级的组织优先排序，日期优先排序。
     */
    private static Map<SingleSplitAcctBook, Set<Long>>
        sortAndDiplicate(Map<SingleSplitAcctBook, Set<Long>> MultiGroupAcctBook) {
        if (MultiGroupAcctBook.isEmpty()) {
            return MultiGroupAcctBook;
        }
        Map<SingleSplitAcctBook, Set<Long>> result = new HashMap<>(8);
        // Each candidate carries its template's creating org, modify time and bill ids.
        List<SortTemplateDy> sortVchDyCol = MultiGroupAcctBook.entrySet().stream()
            .map(v -> new SortTemplateDy(v.getKey().getVchtemplate().getLong("createorg.id"),
                v.getKey().getVchtemplate().getDate("modifytime"), v.getKey().getVchtemplate(), v.getValue(), v.getKey()))
            .collect(Collectors.toList());
        // The climb starts at the accounting org of whichever key comes first and walks up the
        // parents of the org structure.
        Long parentOrgId = MultiGroupAcctBook.keySet().iterator().next().getAcctOrgID();
        Set<Long> hasSortIds = new HashSet<>(16);
        // Parent lookups use the org structure view whose number is 10.
        QFilter f2 = new QFilter("view.number", "=", "10");
        do {
            Long currOrg = parentOrgId;
            // Templates created by the current org, with the oldest modify time first.
            List<SortTemplateDy> hasSortDy =
                sortVchDyCol.stream().filter(f -> currOrg.equals(f.getOrgId()))
                    .sorted(Comparator.comparing(SortTemplateDy::getModifyTime)).collect(Collectors.toList());
            if (!hasSortDy.isEmpty()) {
                // Walking backwards lets the newest template pick first; each template keeps only
                // bills no earlier template took, and a template left with none is dropped.
                // Example: newer T2 matching {2, 3} keeps {2, 3}, then older T1 matching {1, 2}
                // keeps {1}.
                for (int i = hasSortDy.size() - 1; i >= 0; i--) {
                    SortTemplateDy templateDy = hasSortDy.get(i);
                    Set<Long> tids = new HashSet<>(templateDy.getIds());
                    tids.removeAll(hasSortIds);
                    if (!tids.isEmpty()) {
                        result.put(templateDy.getSacctbook(), tids);
                    }
                    hasSortIds.addAll(tids);
                    // Handled keys leave the input map, which ends the climb once it is empty.
                    MultiGroupAcctBook.remove(templateDy.getSacctbook());
                }
            }
            QFilter f3 = new QFilter("org", "=", parentOrgId);
            DynamicObject loadSingle =
                BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "parent", new QFilter[]{f2, f3});
            DynamicObject porg = null;
            if (loadSingle != null) {
                porg = loadSingle.getDynamicObject("parent");
            }
            // A missing structure row or parent gives 0, which ends the loop.
            parentOrgId = porg != null ? porg.getLong("id") : 0L;
        } while (parentOrgId != 0L && (!MultiGroupAcctBook.isEmpty()));
        // 剩余的模板 其他组织组织顶层按照日期排序
        if (!MultiGroupAcctBook.isEmpty()) {
            List<SortTemplateDy> sortVchDyC =
                MultiGroupAcctBook.entrySet()
                    .stream().map(
                        v -> new SortTemplateDy(v.getKey().getVchtemplate().getLong("createorg.id"),
                            v.getKey().getVchtemplate().getDate("modifytime"), v.getKey().getVchtemplate(), v.getValue(),
                            v.getKey()))
                    .collect(Collectors.toList()).stream()
                    .sorted(Comparator.comparing(SortTemplateDy::getModifyTime)).collect(Collectors.toList());
            if (!sortVchDyC.isEmpty()) {
                for (int i = sortVchDyC.size() - 1; i >= 0; i--) {
                    SortTemplateDy templateDy = sortVchDyC.get(i);
                    Set<Long> tids = new HashSet<>(templateDy.getIds());
                    tids.removeAll(hasSortIds);
                    if (!tids.isEmpty()) {
                        result.put(templateDy.getSacctbook(), tids);
                    }
                    hasSortIds.addAll(tids);
                    MultiGroupAcctBook.remove(templateDy.getVchtemplate());
                }
            }
        }
        return result;
    }

    /**
     * 将方案的选中账簿拆分成为n（n为账簿个数）个方案。
     *
     * @param schema
     * @return
     */
    private List<BuildVchScheme> splitScheme(BuildVchScheme schema) {
        List<BuildVchScheme> list = new ArrayList<>(schema.getSelectedBooks().size() + 1);
        // The original stays first in the list; with several books it loses them all below and
        // goes on with no selected books.
        list.add(schema);
        List<SelectedAcctBook> books = schema.getSelectedBooks();
        // With one book the scheme is returned alone and unchanged.
        if (books.size() == 1) {
            return list;
        }
        Set<SelectedAcctBook> toRemove = new HashSet<>(books.size());
        for (SelectedAcctBook book : books) {
            toRemove.add(book);
            BuildVchScheme schemeNew = new BuildVchScheme();
            // 生成新的tranid
            schemeNew.setTransId(UUID.randomUUID().toString());
            schemeNew.setBatchCacheId(schema.getBatchCacheId());
            // 只取出一个账簿信息
            schemeNew.getSelectedBooks().add(book);
            schemeNew.setOnTimeOperateKey(schema.getOnTimeOperateKey());
            // 设置委托业务账簿缓存
            schemeNew.setAcctOrg2acctOrgCache(schema.getAcctOrg2acctOrgCache());
            schemeNew.setBizBook2AcctBookCache(schema.getBizBook2AcctBookCache());
            schemeNew.setOpr(schema.getOpr());
            schemeNew.setBuildType(schema.getBuildType());
            // 委托核算责任人
            schemeNew.setReoper(schema.getReoper());
            schemeNew.setBilltypeAndCustomkey(schema.getBilltypeAndCustomkey());
            list.add(schemeNew);
        }
        // 清空原来的元素
        schema.getSelectedBooks().removeAll(toRemove);
        return list;
    }
}
