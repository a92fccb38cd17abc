/*
 * Collects an outcome report for each source bill while vouchers are generated, and writes the
 * reports out as header and entry rows. Failures go into taskErrReport and successes into
 * successReport, both keyed by source bill ID, so repeated calls for one bill add rows to one
 * header. The expected order is BeginTask, then any number of Add calls, then FinishTask to
 * publish this subtask's errors to the cache, then MergeTaskReport to pull in other subtasks'
 * errors, and finally SaveReoprt to reconcile, number and save. The reporter also works without
 * BeginTask, and then its headers carry no transaction ID.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.DapTracker;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.ai.util.ContextUtil;

/**
 * @Description: 报告生成器
 */
public class BuildVchReporter implements IBuildVchReporter {

    /**
     * Set in BeginTask and null until then; CreateReportHeader checks for null before reading the
     * transaction ID.
     */
    private IBuildVchContext context;
    private ISingleTaskContext taskContext;

    /* 单个子任务的错误报告收集器，子任务间的执行结果需要合并
     */
    private SingleTaskErrReport taskErrReport = new SingleTaskErrReport();
    //成功凭证集合
    private Map<Object, ReportHeader> successReport = new HashMap<>();
    /**
     * Chosen in BeginTask from the primary key type of the source entity. While it is null,
     * CreateReportHeader picks the ID field from the runtime type of the ID instead.
     */
    private ISetSourceBillId setBillId;

    /*
     * 添加错误报告
     * @param book 账簿信息
     * @param sourceBill 源单信息
     * @param sourceBillId 源单分录FId
     * @param vchTemplateID 使用的凭证模板
     * @param checkItem 错误检查项
     * @param errLevel 错误级别
     * @param errMessage 错误信息
     * */
    @Override
    public void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object sourceBillId, String sourceBillNo, String vchTemplateID, VoucherCheckItem checkItem, VoucherErrLevel errLevel, String errMessage, String buildType, String buildvouchertype) {

        ReportHeader reportHeader;
        // The first error for a bill creates its header. Later errors only refresh the bill number
        // and template, and only when the new values are non-empty, so book and source data stay
        // as first given.
        if (!taskErrReport.getErrorReports().containsKey(sourceBillId)) {
            reportHeader = CreateReportHeader(book, sourceBill, sourceBillId, sourceBillNo, vchTemplateID, buildType, buildvouchertype);
            reportHeader.setBuildState("1");// 生成报告都是失败
            taskErrReport.getErrorReports().put(sourceBillId, reportHeader);
        } else {
            reportHeader = taskErrReport.getErrorReports().get(sourceBillId);
            if (StringUtils.isNotEmpty(sourceBillNo)) {
                reportHeader.setSourceBillNo(sourceBillNo);
            }
            if (StringUtils.isNotEmpty(vchTemplateID)) {
                reportHeader.setVchTemplateID(vchTemplateID);
            }
        }

        // 已超过10条时不再记录警告
        if (reportHeader.getEntryRows().size() > 10 && VoucherErrLevel.Warning == errLevel) {
            return;
        }

        ReportEntry reportEntry = CreateReportEntry(checkItem, errLevel, errMessage);
        reportHeader.getEntryRows().add(reportEntry);
    }

    /**
     * 添加成功凭证报告
     * @param book 账簿信息
     * @param sourceBill 源单信息
     * @param sourceBillId 源单分录FId
     * @param vchTemplateID 使用的凭证模板
     * @param bizVoucherId 业务凭证id
     * @param glVoucherId 总账凭证id
     * @param glVoucherNo 总账凭证号码
     * @param bizVoucherNo 业务凭证号码
     */
    @Override
    public void AddSuccessReport(AcctBookInfo book, SourceBillInfo sourceBill, Object sourceBillId, String sourceBillNo,
                                 String vchTemplateID, long bizVoucherId, long glVoucherId, String glVoucherNo,
                                 String bizVoucherNo, String buildType, String buildvouchertype) {
        ReportHeader reportHeader;

        //先从成功凭证集合中查询是否有此源单ID
        if (!successReport.containsKey(sourceBillId)) {
            reportHeader = CreateReportHeader(book, sourceBill, sourceBillId, sourceBillNo, vchTemplateID, buildType, buildvouchertype);
            reportHeader.setBuildState("0");//生成成功凭证
            successReport.put(sourceBillId, reportHeader);
        } else {
            reportHeader = successReport.get(sourceBillId);
        }
        /**
         * 设置业务凭证id、总账凭证id、总账凭证号码、业务凭证号码
         */
        reportHeader.setBizVoucherId(bizVoucherId);
        reportHeader.setGlVoucherId(glVoucherId);
        // Voucher numbers are cut to 30 and 80 characters; for example, a 35-character GL number
        // keeps its first 30. A repeat call for the same bill overwrites the previous IDs and
        // numbers on the existing header.
        if(glVoucherNo!=null && glVoucherNo.length()>30){
            glVoucherNo = glVoucherNo.substring(0,30);
        }
        if(bizVoucherNo!=null && bizVoucherNo.length()>80){
            bizVoucherNo = bizVoucherNo.substring(0,80);
        }
        reportHeader.setGlVoucherNo(glVoucherNo);
        reportHeader.setBizVoucherNo(bizVoucherNo);
    }

    /**
     * Must run before FinishTask and MergeTaskReport, because both read context and taskContext.
     */
    @Override
    public void BeginTask(ISingleTaskContext taskContext) {
        context = taskContext.getBuildVchContext();
        this.taskContext = taskContext;
        BuildSetBillIdFunc();
    }

    /**
     * Publishes this subtask's errors to the cache under the transaction and task IDs, so that
     * MergeTaskReport in another subtask's reporter can read them.
     */
    @Override
    public void FinishTask() {
        CacheHelper.putTaskErrReport(context.getTransId(), taskContext.getTaskId(), taskErrReport);
    }

    @Override
    public void MergeTaskReport(List<String> taskIds, Map<Long, DapTracker> trackers) {
        // In a first pass, a bill's error header is dropped when its tracker records a different
        // template; headers with a null template, and bills with no tracker, are kept. Keys are
        // collected first and removed afterwards, because removing entries from a HashMap inside
        // its own entry loop throws ConcurrentModificationException.
        Set<Object> removeKeys = new HashSet<>();
        //trackers是整个任务的追踪信息，去掉不是自己模板的错误报告
        for (Map.Entry<Object, ReportHeader> entry : taskErrReport.getErrorReports().entrySet()) {
            DapTracker track = trackers.get(entry.getKey());
            if (track != null) {
                String tpID = track.getVchtemplateid();
                if (entry.getValue().getVchTemplateID() != null && !entry.getValue().getVchTemplateID().equalsIgnoreCase(tpID)) {
                    removeKeys.add(entry.getKey());
                }
            }
        }

        for (Object key : removeKeys) {
            taskErrReport.getErrorReports().remove(key);
        }

        for (String taskId : taskIds) {
            // 先跳过本子任务，已经合并进来
            if (taskId.equalsIgnoreCase(taskContext.getTaskId()))
                continue;

            // Reads the report another subtask published in FinishTask. The local variable shadows
            // the field, so the entries come from that task while this.taskErrReport is the merge
            // target.
            SingleTaskErrReport taskErrReport = CacheHelper.getTaskErrReport(context.getTransId(), taskId);

            for (Map.Entry<Object, ReportHeader> entry : taskErrReport.getErrorReports().entrySet()) {
                Object srcBillId = entry.getKey();
                ReportHeader reportHeader = entry.getValue();

                // For a Long primary key, the cached key is turned into a Long through its string
                // form, so it matches the Long keys used by trackers and by this reporter's own
                // map.
                if (taskContext.getSrcEntityType().getPrimaryKey() instanceof LongProp) {
                    srcBillId = Long.valueOf(srcBillId.toString());
                }

                // 去掉不是自己的
                DapTracker track = trackers.get(srcBillId);
                if (track != null) {
                    String tpID = track.getVchtemplateid();
                    if (entry.getValue().getVchTemplateID() != null && !entry.getValue().getVchTemplateID().equalsIgnoreCase(tpID)) {
                        continue;
                    }
                }

                // If this reporter already has a header for the bill, the other task's rows are
                // appended to it; otherwise the other task's header is adopted as it is.
                if (this.taskErrReport.getErrorReports().containsKey(srcBillId)) {
                    List<ReportEntry> entryRows = this.taskErrReport.getErrorReports().get(srcBillId).getEntryRows();
                    if (entryRows.size() >= 1000) {
                        //已经够数了，排除警告后再判断是否还能追加
                        entryRows = entryRows.stream().filter(re -> !re.getErrLevel().
                                equals(Integer.toString(VoucherErrLevel.Warning.getValue()))).collect(Collectors.toList());
                    }

                    if (entryRows.size() < 1000) {
                        entryRows.addAll(reportHeader.getEntryRows());
                    }
                } else {
                    this.taskErrReport.getErrorReports().put(srcBillId, reportHeader);
                }
            }
        }
    }

    /**
     * Reconciles and numbers every collected header and saves them all in one batch on the given
     * route, then empties both maps so the reporter can collect again.
     */
    @Override
    public void SaveReoprt(String dbRouteKey) {
        List<ReportHeader> reports = new ArrayList<>();
        List<ReportEntry> rptRows = new ArrayList<>();

        /**
         * 在保存报告时，需要把错误信息报告中存在的成功信息放到成功集合中
         */

        Map<Object, ReportHeader> errorReports = taskErrReport.getErrorReports();
        Set<Object> succkeys = successReport.keySet();

        Set<Object> removeObjs = new HashSet<>();
        // Success keys are put into the removal set from the start, so any error header for a bill
        // that also succeeded is removed from the error map at the end.
        removeObjs.addAll(succkeys);

        for (Map.Entry<Object, ReportHeader> oEntrySet : errorReports.entrySet()) {

            Object o = oEntrySet.getKey();
            ReportHeader errorRep = oEntrySet.getValue();

            // A bill with both outcomes keeps only its success header, which takes over the error
            // rows as extra detail.
            if (succkeys.contains(o)) {
                ReportHeader succRep = successReport.get(o);
                if (succRep != null) {
                    successReport.get(o).getEntryRows().addAll(errorRep.getEntryRows());
                    removeObjs.add(o);
                }
                continue;
            }

            // An error header with a real bill ID and no matching success stays as a failure
            // report.
            if (o != null && !kd.bos.dataentity.utils.StringUtils.isEmpty(o.toString())) {

                continue;
            }

            // 源单ID为空时，按源单类型并入成功报告
            Set<Map.Entry<Object, ReportHeader>> succEntry = successReport.entrySet();
            // An error whose bill ID is null or blank gets a cloned copy of its rows in every
            // success header of the same source entity (compared ignoring case). Cloning gives
            // each header its own entry objects, so the later ID and seq assignments do not
            // overwrite each other. The error header is removed only if at least one success
            // header matched.
            for (Map.Entry<Object, ReportHeader> e : succEntry) {

                ReportHeader succRep = e.getValue();

                if (succRep.getSourceBill().equalsIgnoreCase(errorRep.getSourceBill())) {
                    List<ReportEntry> entrys = errorRep.getEntryRows();
                    List<ReportEntry> entrysClone = new ArrayList<>();
                    entrys.forEach(entry1 -> {
                        try {
                            entrysClone.add(entry1.clone());
                        } catch (CloneNotSupportedException ex) {
                            throw new RuntimeException(ex);
                        }
                    });
                    succRep.getEntryRows().addAll(entrysClone);
                    removeObjs.add(o);
                }

            }

        }

        for (Object o : removeObjs) {
            errorReports.remove(o);
        }

        //当同一张源单，在多个子任务中产生了同一种错误类型，比如都是没有业务类型，就会需要替换成一种
        replaceMultiMessageTip(taskErrReport.getErrorReports());

        // Error headers come first, then success headers; each header's position in this list
        // pairs it with a sequence ID below.
        reports.addAll(taskErrReport.getErrorReports().values());
        reports.addAll(successReport.values());

        // Nothing is saved when both maps are empty, which also avoids asking the sequence for
        // zero values.
        if (reports.size() == 0) return;

        SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));

        // Each header gets one ID from the header table's sequence. Entry rows are gathered in
        // header order, so entry IDs can be handed out in a single call.
        Long[] ids = sReader.getSequences(new Long[reports.size()], "T_AI_BuildReport", reports.size());

        for (int i = 0; i < ids.length; i++) {
            ReportHeader report = reports.get(i);
            report.setId(ids[i]);
            rptRows.addAll(report.getEntryRows());
        }

        if (rptRows.size() > 0) {
            Long[] entryIds = sReader.getSequences(new Long[rptRows.size()], "T_AI_BuildReportEntry", rptRows.size());
            for (int i = 0; i < entryIds.length; i++) {
                ReportEntry row = rptRows.get(i);
                row.setEntryId(entryIds[i]);
            }
        }

        // Row numbers restart at 1 in each header; for example, the rows of two headers get 1, 2,
        // 3 and 1, 2.
        reports.forEach(header -> {
            int seq = 1;
            List<ReportEntry> entries = header.getEntryRows();
            for (ReportEntry re : entries) {
                re.setSeq(seq++);
            }
        });

        IDataEntityType dType = OrmUtils.getDataEntityType(ReportHeader.class);

        // Builds the ORM entity type from ReportHeader and saves all headers in one call.
        SaveServiceHelper.save(dType, reports.toArray());

        // The maps are cleared only after the save, so the collected reports remain if the save
        // throws.
        taskErrReport.getErrorReports().clear();
        successReport.clear();
    }

    /**
     * 当同一张源单，在多个子任务中产生了同一种错误类型，比如都是没有业务类型，就会需要替换成一种
     */
    private void replaceMultiMessageTip(Map<Object, ReportHeader> errorReports) {
        // Iterates over a copy so that rows can be removed from the live list. For each message
        // text the first row is kept and later ones are dropped; for example, messages A, B, A
        // leave A, B. Rows whose text matches collapse even if their check items or levels differ.
        for (ReportHeader errorReport : errorReports.values()) {
            List<Object> messageCol = new ArrayList<>(errorReport.getEntryRows().size());
            List<ReportEntry> entryRows = new ArrayList<>(errorReport.getEntryRows());
            for (ReportEntry reportRow : entryRows) {
                if (messageCol.contains(reportRow.getMessage())) {
                    errorReport.getEntryRows().remove(reportRow);
                    continue;
                }
                messageCol.add(reportRow.getMessage());
            }
        }
    }

    /**
     * The sourceBill argument is required because it is read without a check. The book is optional
     * and fills book and period only when present, and an empty template ID is stored as "0".
     */
    private ReportHeader CreateReportHeader(AcctBookInfo book, SourceBillInfo sourceBill, Object sourceBillId, String sourceBillNo, String vchTemplateID, String buildType, String buildvouchertype) {
        ReportHeader reportHeader = new ReportHeader();
        if (context != null) {
            reportHeader.setTransId(this.context.getTransId());
        }
        reportHeader.setCreatorId(ContextUtil.getUserId());
        reportHeader.setCreateTime(TimeServiceHelper.now());
        reportHeader.setBuildType(buildType);
        reportHeader.setBuildVouchertype(buildvouchertype);

        if (book != null) {
            reportHeader.setBookId(book.getBookId());
            reportHeader.setPeriodId(book.getSelectPeriodId());
        }
        reportHeader.setSourceSys(sourceBill.getBizAppName());
        reportHeader.setSourceBill(sourceBill.getEntityNumber());
        reportHeader.setSourceBillNo(sourceBillNo);
        // With a task-specific setter, a non-blank ID goes to the field that matches the primary
        // key type. Without one, the runtime type picks the field, and an ID of any other type
        // leaves both ID fields unset.
        if (setBillId != null && sourceBillId != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(sourceBillId.toString())) {
            setBillId.SetValue(reportHeader, sourceBillId);
        } else {
            if (sourceBillId instanceof Long) {
                reportHeader.setSourceBillId((Long) sourceBillId);
            } else if (sourceBillId instanceof String) {
                reportHeader.setStrSourceBillId((String) sourceBillId);
            }
        }

        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(vchTemplateID)) {
            reportHeader.setVchTemplateID(vchTemplateID);
        } else {
            reportHeader.setVchTemplateID("0");
        }

        return reportHeader;
    }

    /**
     * Check item and level are stored as their numeric values in string form, which is the form
     * MergeTaskReport compares against when it filters warnings.
     */
    private ReportEntry CreateReportEntry(VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message) {
        ReportEntry reportEntry = new ReportEntry();
        reportEntry.setCheckItem(Integer.toString(checkItem.getValue()));
        reportEntry.setErrLevel(Integer.toString(errLevel.getValue()));
        reportEntry.setMessage(message);
        return reportEntry;
    }

    /**
     * A varchar primary key writes the ID to the string field. Any other key type casts the ID to
     * Long and skips a null ID.
     */
    private void BuildSetBillIdFunc() {
        if (taskContext.getSrcEntityType().getPrimaryKey() instanceof VarcharProp) {
            setBillId = new ISetSourceBillId() {
                @Override
                public void SetValue(ReportHeader report, Object billId) {
                    report.setStrSourceBillId((String) billId);
                }
            };
        } else {
            setBillId = new ISetSourceBillId() {
                @Override
                public void SetValue(ReportHeader report, Object billId) {
                    if (billId != null) {
                        report.setSourceBillId((Long) billId);
                    }
                }
            };
        }
    }

    /**
     * Returns the live collector rather than a copy, so changes made by callers affect what gets
     * saved.
     */
    public SingleTaskErrReport getTaskErrReport() {
        return taskErrReport;
    }

    /**
     * In this lazy variant, the message supplier runs only when a row is actually added. Unlike
     * the String overload, it never refreshes bill number or template on an existing header, and
     * it stops adding rows of any level once a header holds more than 100.
     */
    @Override
    public void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object sourceBillId, String sourceBillNo, String vchTemplateID, VoucherCheckItem checkItem, VoucherErrLevel errLevel, Supplier<String> errMessage, String buildType, String buildvouchertype) {

        ReportHeader reportHeader;

        reportHeader = taskErrReport.getErrorReports().computeIfAbsent(sourceBillId, key -> {
            ReportHeader rh = CreateReportHeader(book, sourceBill, sourceBillId, sourceBillNo, vchTemplateID, buildType, buildvouchertype);
            rh.setBuildState("1");// 生成报告都是失败
            return rh;
        });

        if (reportHeader.getEntryRows().size() > 100) {
            return;
        }

        ReportEntry reportEntry = CreateReportEntry(checkItem, errLevel, errMessage.get());
        reportHeader.getEntryRows().add(reportEntry);
    }

    //从成功报告中移除指定源单
    public void reMoveSuccReport(List<Object> sids) {
        if (sids.isEmpty()) return;

        sids.stream().forEach(v -> successReport.remove(v));
    }
}
