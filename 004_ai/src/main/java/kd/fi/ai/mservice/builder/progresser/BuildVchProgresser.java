/*
 * Tracks the progress of one voucher-generation run, keyed in a shared cache by the transaction
 * id. The main thread builds a tree of book, source entity and template nodes with AddBillIds,
 * AddBizVoucherIds and addTaskInfo. It then calls EndInitialize, which totals the tree, derives
 * the percentage step per item and writes the overall, per-task and summary records to the cache.
 * Worker threads call BeginTask to reload those records, FinishSingleBill or FinishSingleBizVch
 * per item, and FinishTask at the end, which recomputes finished counts from every cached task.
 * Progress values are read from the cache, changed and written back, so the cache, not this
 * instance, holds the shared state.
 */
package kd.fi.ai.mservice.builder.progresser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVchProgressInfo;
import kd.fi.ai.builder.IBuildVchProgresser;
import kd.fi.ai.builder.SingleTaskInfo;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.mservice.builder.helper.CacheHelper;

/**
 * @Description Builder实现的生成总进度器
 */
public class BuildVchProgresser implements IBuildVchProgresser {

    private static Log logger = LogFactory.getLog(BuildVchProgresser.class);

    public static final boolean hwpoc = true;

    //事务号
    private String transId;

    //保留进度(未有效执行前不会动)
    private int retention = 5;

    //总进度
    private OverallProgressInfo overallProgressInfo = new OverallProgressInfo();

    //全部任务
    private Map<String, TaskProgressInfo> tasks = new HashMap<>();

    //当前任务
    private TaskProgressInfo currTask;

    /**
     * 事务号
     */
    public String getTransId() {
        return transId;
    }

    /**
     * 事务号
     */
    @Override
    public void setTransId(String transId) {
        this.transId = transId;
    }

    /**
     * 设置当前任务
     */
    public void setCurrTask(TaskProgressInfo currTask) {
        this.currTask = currTask;
    }

    /**
     * 判断是否取消
     */
    public boolean isCancel() {
        // The flag is read from the cache under the transaction id, so a cancel recorded by any
        // progresser with the same id is seen here.
        Boolean cancel = CacheHelper.getCancelFlag(this.transId);
        return cancel;
    }

    /**
     * Only true is written; passing false does nothing, so this method cannot clear a cancel once
     * it is recorded.
     */
    public void setCancel(boolean cancel) {
        if (cancel) {
            CacheHelper.putCancelFlag(this.transId);
        }
    }

    /**
     * @Description 添加源单ID
     */
    @Override
    public void AddBillIds(AcctBookInfo book, SourceBillInfo sourceBill, VCHTemplate template, List<Object> billIds) {
        // Finds or creates the book node by book id, the source node by entity number and the
        // template node by a case-insensitive id match, then appends the ids. The ids go into a
        // list, so repeats are kept and counted: adding [1, 2] and later [2] for the same template
        // leaves [1, 2, 2], which EndInitialize counts as 3 items.
        BookProgressInfo bookProgressInfo = null;
        if (!overallProgressInfo.getBooks().containsKey(book.getBookId())) {
            bookProgressInfo = new BookProgressInfo();
            bookProgressInfo.setBookId(book.getBookId());
            overallProgressInfo.getBooks().put(book.getBookId(), bookProgressInfo);
        } else {
            bookProgressInfo = overallProgressInfo.getBooks().get(book.getBookId());
        }
        SrcBillProgressInfo srcBillProgressInfo = null;
        if (!bookProgressInfo.getSourceBills().containsKey(sourceBill.getEntityNumber())) {
            srcBillProgressInfo = new SrcBillProgressInfo();
            srcBillProgressInfo.setEntityNumber(sourceBill.getEntityNumber());
            bookProgressInfo.getSourceBills().put(sourceBill.getEntityNumber(), srcBillProgressInfo);
        } else {
            srcBillProgressInfo = bookProgressInfo.getSourceBills().get(sourceBill.getEntityNumber());
        }
        TplProgressInfo tplProgressInfo = null;
        for (TplProgressInfo item : srcBillProgressInfo.getTemplates()) {
            if (item.getTemplateId().equalsIgnoreCase(template.getId())) {
                tplProgressInfo = item;
                break;
            }
        }
        if (tplProgressInfo == null) {
            tplProgressInfo = new TplProgressInfo();
            tplProgressInfo.setTemplateId(template.getId());
            srcBillProgressInfo.getTemplates().add(tplProgressInfo);
        }
        tplProgressInfo.getBillIds().addAll(billIds);
    }

    /**
     * @Description 添加业务凭证ID
     */
    @Override
    public void AddBizVoucherIds(AcctBookInfo book, SourceBillInfo sourceBill, List<Long> histBizVchIds) {
        // Book and source nodes are found or created as in AddBillIds, but the template is not
        // matched by id. The first template with a blank id is used; otherwise the marker template
        // ISBIZVOUCHERGENGLVCH is created when the source has none; otherwise the first existing
        // template is used. So if AddBillIds already added template T1 for this source, these
        // voucher ids land in T1.
        BookProgressInfo bookProgressInfo = null;
        Map<Long, BookProgressInfo> books = this.overallProgressInfo.getBooks();
        if (!books.containsKey(book.getBookId())) {
            bookProgressInfo = new BookProgressInfo();
            bookProgressInfo.setBookId(book.getBookId());
            books.put(book.getBookId(), bookProgressInfo);
        } else {
            bookProgressInfo = books.get(book.getBookId());
        }
        SrcBillProgressInfo srcBillProgressInfo = null;
        Map<String, SrcBillProgressInfo> sourceBills = bookProgressInfo.getSourceBills();
        if (!sourceBills.containsKey(sourceBill.getEntityNumber())) {
            srcBillProgressInfo = new SrcBillProgressInfo();
            srcBillProgressInfo.setEntityNumber(sourceBill.getEntityNumber());
            sourceBills.put(sourceBill.getEntityNumber(), srcBillProgressInfo);
        } else {
            srcBillProgressInfo = sourceBills.get(sourceBill.getEntityNumber());
        }
        TplProgressInfo tplProgressInfo = null;
        for (TplProgressInfo item : srcBillProgressInfo.getTemplates()) {
            if (StringUtils.isBlank(item.getTemplateId())) {
                tplProgressInfo = item;
                break;
            }
        }
        if (tplProgressInfo == null) {
            if (srcBillProgressInfo.getTemplates().size() == 0) {
                tplProgressInfo = new TplProgressInfo();
                tplProgressInfo.setTemplateId("ISBIZVOUCHERGENGLVCH");
                srcBillProgressInfo.getTemplates().add(tplProgressInfo);
            } else {
                tplProgressInfo = srcBillProgressInfo.getTemplates().get(0);
            }
        }
        tplProgressInfo.getBizVoucherIds().addAll(histBizVchIds);
    }

    /**
     * @Description 结束总进度的初始化(主线程),应该把所有任务先加进来后再调用
     */
    @Override
    public void EndInitialize() {
        // Must run after every AddBillIds, AddBizVoucherIds and addTaskInfo call, because it
        // counts the tree and writes the task records once. Bill ids and business voucher ids are
        // summed into one item count.
        int bookCount = this.overallProgressInfo.getBooks().size();
        int srcBillCount = 0;
        int tplCount = 0;
        int billIdCount = 0;
        for (Map.Entry<Long, BookProgressInfo> bookItem : this.overallProgressInfo.getBooks().entrySet()) {
            srcBillCount += bookItem.getValue().getSourceBills().size();
            for (Map.Entry<String, SrcBillProgressInfo> srcBillItem : bookItem.getValue().getSourceBills().entrySet()) {
                tplCount += srcBillItem.getValue().getTemplates().size();
                for (TplProgressInfo tplProgressInfo : srcBillItem.getValue().getTemplates()) {
                    billIdCount += tplProgressInfo.getBillIds().size();
                    //新增的业务凭证
                    billIdCount += tplProgressInfo.getBizVoucherIds().size();
                }
            }
        }
        this.overallProgressInfo.setBookCount(bookCount);
        this.overallProgressInfo.setSrcBillCount(srcBillCount);
        this.overallProgressInfo.setTplCount(tplCount);
        this.overallProgressInfo.setSrcBillIdCount(billIdCount);

        if (billIdCount != 0) {
            // The step divides whatever reserve Forward has not used among the items, at 10
            // decimals rounded half up. With the full reserve of 5 and 3 items the step is 95 / 3
            // = 31.6666666667; if Forward(2) ran first, the reserve is 3 and the step is 97 / 3.
            // With zero items no step is set, which avoids dividing by zero.
            BigDecimal billStep = BigDecimal.valueOf(100 - this.retention)
                    .divide(BigDecimal.valueOf(billIdCount), 10, RoundingMode.HALF_UP);
            this.overallProgressInfo.setBillStep(billStep);
        }
        // Workers reload these records in BeginTask, so they see the totals and step computed
        // here; the summary's task total is the number of registered tasks, with none completed.
        CacheHelper.putOverallProgress(transId, this.overallProgressInfo);
        for (Map.Entry<String, TaskProgressInfo> taskItem : tasks.entrySet()) {
            CacheHelper.putTaskProgress(transId, taskItem.getValue());
        }
        SimpleProgressInfo spi = new SimpleProgressInfo();
        spi.setAllTask(this.tasks.size());
        CacheHelper.putSimpleProgress(transId, spi);
    }

    /**
     * @Description 开始任务(工作线程),需要重新读取,避免他人影响
     */
    @Override
    public void BeginTask(String taskId) {
        // Replaces the local tree with the cached one, so this worker uses the totals and step
        // from EndInitialize. It must precede the per-item and FinishTask calls, which all use the
        // task loaded here; the timer and pending count are reset only on this local copy, which
        // FinishTask writes back.
        this.overallProgressInfo = CacheHelper.getOverallProgress(this.transId);
        this.currTask = CacheHelper.getTaskProgress(transId, taskId);
        currTask.setLastUpCacheTime(new Date());
        currTask.setNoUpCacheCount(0);
    }

    /**
     * @Description 单个任务完成(工作线程)
     */
    @Override
    public void FinishTask() {
        // The order matters: the task is written back as finished before
        // RefreshAllTaskProgressInfo reloads every task from the cache, so this task counts as
        // done in UpdateFinishedTaskCount along with tasks finished by other workers. The summary
        // counter is then read, incremented and stored again.
        this.currTask.setFinished(true);
        CacheHelper.putTaskProgress(this.transId, this.currTask);
        RefreshAllTaskProgressInfo();
        UpdateFinishedTaskCount();
        //更新简要信息
        SimpleProgressInfo spi = CacheHelper.getSimpleProgress(transId);
        spi.setCompleteTask(spi.getCompleteTask() + 1);

        logger.info("FinishTask - trasnId:" + transId + " -- spi.getCompleteTask():" + spi.getCompleteTask() + " -- AllTask:" + spi.getAllTask());
        CacheHelper.putSimpleProgress(transId, spi);
    }

    /**
     * 判断是否全部任务完成(工作线程)
     *
     * @return boolean
     */
    @Override
    public boolean isBookCompleted() {
        SimpleProgressInfo info = CacheHelper.getSimpleProgress(transId);
        logger.info("isBookCompleted - trasnId:" + transId + " -- info.getCompleteTask():" + info.getCompleteTask() + " -- AllTask:" + info.getAllTask());
        // True when the completed count equals the task total; with 3 tasks it becomes true after
        // the third FinishTask. Both counts come from the cached summary, so every worker sees the
        // same answer.
        return (info.getCompleteTask() - info.getAllTask()) == 0;
    }

    /**
     * @Description 前进,立即更新(用于初始化阶段)
     */
    @Override
    public void Forward(int per, String message) {
        // Spends the reserve kept back from the item steps on setup progress. Starting from 5,
        // Forward(3) adds 3 and leaves 2, and a following Forward(3) adds only 2 and leaves 0, so
        // each call adds at most what is left of the reserve.
        int forwardPer = per;
        if (retention > per) {
            this.retention -= per;
        } else {
            // Once the reserve is used up, the stored retention drops to zero, so later calls add
            // nothing.
            forwardPer = this.retention;
            this.retention = 0;
        }
        // Nothing is written when no reserve is left, so the message also stays unchanged in that
        // case.
        if (forwardPer > 0) {
            BuildVchProgressInfo progressInfo = CacheHelper.getProgressInfo(this.transId);
            //可能存在多线程问题
            BigDecimal newValue = progressInfo.getValue().add(new BigDecimal(forwardPer));
            progressInfo.setValue(newValue);
            progressInfo.setMessage(message);
            CacheHelper.putProgressInfo(this.transId, progressInfo);
        }
    }

    /**
     * @Description: 单个源单处理完成
     */
    @Override
    public void FinishSingleBill(Object billId) {
        //每次+1,后续集中更新
        currTask.setNoUpCacheCount(currTask.getNoUpCacheCount() + 1);
        // The bill id is not used; one pending item is counted and UpdateFinishedBillId decides
        // whether to flush now.
        UpdateFinishedBillId();
    }

    /**
     * 单个业务凭证生成完成
     *
     * @param bizVoucherId
     */
    @Override
    public void FinishSingleBizVch(long bizVoucherId) {
        // As for a bill, one pending item is counted; the voucher id itself is not used.
        currTask.setNoUpCacheCount(currTask.getNoUpCacheCount() + 1);
        UpdateFinishedBillId();
    }

    /**
     * @Description 获取总进度
     */
    public BuildVchProgressInfo getProgressInfo() {
        // Always read from the cache, so it reflects updates from every worker.
        return CacheHelper.getProgressInfo(this.transId);
    }

    @Override
    public List<String> getBookTaskIds(AcctBookInfo book) {
        // Reads the local tree, so on the main thread it sees the tasks added by addTaskInfo; the
        // book must already have a node there.
        List<String> taskIds = new ArrayList<>();
        BookProgressInfo bookProgressInfo = this.overallProgressInfo.getBooks().get(book.getBookId());
        for (Map.Entry<String, SrcBillProgressInfo> entry : bookProgressInfo.getSourceBills().entrySet()) {
            SrcBillProgressInfo billProgressInfo = entry.getValue();
            for (TplProgressInfo tplProgressInfo : billProgressInfo.getTemplates()) {
                taskIds.addAll(tplProgressInfo.getTaskIds());
            }
        }
        return taskIds;
    }

    /**
     * @Description 删除任务
     */
    @Override
    public void removeTask(long bookId, String taskId) {
        // Only the task-id sets in the local tree change; the entry in the task map and any cached
        // records stay as they are.
        BookProgressInfo bookProgressInfo = this.overallProgressInfo.getBooks().get(bookId);
        for (Map.Entry<String, SrcBillProgressInfo> entry : bookProgressInfo.getSourceBills().entrySet()) {
            SrcBillProgressInfo billProgressInfo = entry.getValue();
            for (TplProgressInfo tplProgressInfo : billProgressInfo.getTemplates()) {
                tplProgressInfo.getTaskIds().remove(taskId);
            }
        }
    }

    private List<String> getCurrBookTaskIds() {
        List<String> taskIds = new ArrayList<>();
        BookProgressInfo bookProgressInfo = this.overallProgressInfo.getBooks().get(this.currTask.getTaskInfo().getBookId());
        for (Map.Entry<String, SrcBillProgressInfo> entry : bookProgressInfo.getSourceBills().entrySet()) {
            SrcBillProgressInfo billProgressInfo = entry.getValue();
            for (TplProgressInfo tplProgressInfo : billProgressInfo.getTemplates()) {
                taskIds.addAll(tplProgressInfo.getTaskIds());
            }
        }
        return taskIds;
    }

    @Override
    public List<String> getTaskIds() {
        // Collects task ids from every template of every book; the order follows the hash maps and
        // is not fixed.
        List<String> taskIds = new ArrayList<>();
        for (BookProgressInfo book : this.overallProgressInfo.getBooks().values()) {
            for (SrcBillProgressInfo srcBill : book.getSourceBills().values()) {
                for (TplProgressInfo tpl : srcBill.getTemplates()) {
                    taskIds.addAll(tpl.getTaskIds());
                }
            }
        }
        return taskIds;
    }

    @Override
    public SingleTaskInfo getCurrTaskInfo() {
        return this.currTask.getTaskInfo();
    }

    @Override
    public List<SingleTaskInfo> getTaskInfos() {
        // Built from the task map, which FinishTask rebuilds from the cache, so on a worker it
        // lists the tasks found in the tree at that point.
        List<SingleTaskInfo> taskInfos = new ArrayList<>(10);
        for (Map.Entry<String, TaskProgressInfo> taskItem : this.tasks.entrySet()) {
            taskInfos.add(taskItem.getValue().getTaskInfo());
        }
        return taskInfos;
    }

    /**
     * @Description 添加任务信息
     */
    @Override
    public void addTaskInfo(SingleTaskInfo taskInfo) {
        // The task's book and source entity must already be in the tree, since they are looked up
        // here without being created.
        TaskProgressInfo taskProgressInfo = new TaskProgressInfo();
        taskProgressInfo.setTaskInfo(taskInfo);
        this.tasks.put(taskInfo.getTaskId(), taskProgressInfo);
        BookProgressInfo bookProgressInfo = this.overallProgressInfo.getBooks().get(taskInfo.getBookId());
        SrcBillProgressInfo srcBillProgressInfo = bookProgressInfo.getSourceBills().get(taskInfo.getEntityNumber());
        String tplId = taskInfo.getTemplateId();
        // The task id goes into the first template, in list order, that has a blank id like the
        // task, has the task's id ignoring case, or is the marker template. Because the scan stops
        // at the first hit, a marker listed before the task's own template takes the task: with
        // templates [ISBIZVOUCHERGENGLVCH, T1], a task for T1 is attached to the marker. If
        // nothing matches, the task is in the map but in no template.
        for (TplProgressInfo tplProgressInfo : srcBillProgressInfo.getTemplates()) {
            if (StringUtils.isBlank(tplId) && StringUtils.isBlank(tplProgressInfo.getTemplateId())) {
                tplProgressInfo.getTaskIds().add(taskInfo.getTaskId());
                break;
            } else if (tplProgressInfo.getTemplateId().equalsIgnoreCase(taskInfo.getTemplateId())) {
                tplProgressInfo.getTaskIds().add(taskInfo.getTaskId());
                break;
            } else if (tplProgressInfo.getTemplateId().equalsIgnoreCase("ISBIZVOUCHERGENGLVCH")) {
                tplProgressInfo.getTaskIds().add(taskInfo.getTaskId());
                break;
            }
        }
    }

    /**
     * Rebuilds the task map from the cache for every task id in the tree, because finished flags
     * set by other workers exist only in their cached records. UpdateFinishedTaskCount depends on
     * this map holding an entry for every id.
     */
    private void RefreshAllTaskProgressInfo() {
        this.tasks.clear();
        List<String> allTaskIds = getTaskIds();
        for (String otherTaskId : allTaskIds) {
            TaskProgressInfo taskProgressInfo = CacheHelper.getTaskProgress(this.transId, otherTaskId);
            this.tasks.put(otherTaskId, taskProgressInfo);
        }
    }

    /**
     * Recomputes the finished totals from scratch instead of incrementing them. A template is
     * finished when all its tasks are, and one with no tasks counts as finished; a source needs
     * all its templates finished and a book all its sources.
     */
    private void UpdateFinishedTaskCount() {
        int finishedBookCount = 0;
        int finishedSrcBillCount = 0;
        int finishedTplCount = 0;
        for (Map.Entry<Long, BookProgressInfo> bookItem : this.overallProgressInfo.getBooks().entrySet()) {
            boolean bookIsFinished = true;
            for (Map.Entry<String, SrcBillProgressInfo> srcBillItem : bookItem.getValue().getSourceBills().entrySet()) {
                boolean srcBillIsFinished = true;
                for (TplProgressInfo tplProgressInfo : srcBillItem.getValue().getTemplates()) {
                    boolean tplIsFinished = true;
                    for (String taskId : tplProgressInfo.getTaskIds()) {
                        TaskProgressInfo taskProgressInfo = tasks.get(taskId);
                        if (!taskProgressInfo.isFinished()) {
                            tplIsFinished = false;
                            srcBillIsFinished = false;
                            bookIsFinished = false;
                            break;
                        }
                    }
                    // For a source with template T1 whose tasks are all done and T2 with one
                    // pending task, T1 is counted, but neither the source nor its book is.
                    if (tplIsFinished) {
                        finishedTplCount++;
                    }
                }
                if (srcBillIsFinished) {
                    finishedSrcBillCount++;
                }
            }
            if (bookIsFinished) {
                finishedBookCount++;
            }
        }
        // Flushes whatever items this task still has pending, so none are lost when the throttle
        // in UpdateFinishedBillId did not fire. With a step of 31.6666666667 and 2 pending, the
        // value rises by 63.3333333334 and the item count by 2; the pending count is then cleared
        // so they are not added twice.
        BuildVchProgressInfo progressInfo = CacheHelper.getProgressInfo(this.transId);
        //当前任务所有单据处理完成
        int finishedBillIdCount = progressInfo.getFinishedBillIdCount() + this.currTask.getNoUpCacheCount();
        BigDecimal per = this.overallProgressInfo.getBillStep().multiply(new BigDecimal(this.currTask.getNoUpCacheCount()));
        progressInfo.setValue(progressInfo.getValue().add(per));

        this.currTask.setNoUpCacheCount(0);
        progressInfo.setFinishedBookCount(finishedBookCount);
        progressInfo.setFinishedSrcBillCount(finishedSrcBillCount);
        progressInfo.setFinishedTplCount(finishedTplCount);
        progressInfo.setFinishedBillIdCount(finishedBillIdCount);
        progressInfo.setMessage(FormatProgressMessage(progressInfo));
        CacheHelper.putProgressInfo(this.transId, progressInfo);
    }

    private void UpdateFinishedBillId() {
        Date now = new Date();
        long diff = now.getTime() - this.currTask.getLastUpCacheTime().getTime();
        // Flushes at most once every 2 seconds per task to limit cache writes; items counted
        // sooner stay pending in the task and are added by a later call or by FinishTask. The
        // timestamp moves only when a flush happens.
        if (diff > 2000L) {
            //更新一次
            BuildVchProgressInfo progressInfo = CacheHelper.getProgressInfo(this.transId);
            BigDecimal per = this.overallProgressInfo.getBillStep().multiply(new BigDecimal(currTask.getNoUpCacheCount()));
            progressInfo.setValue(progressInfo.getValue().add(per));
            progressInfo.setFinishedBillIdCount(progressInfo.getFinishedBillIdCount() + currTask.getNoUpCacheCount());
            progressInfo.setMessage(FormatProgressMessage(progressInfo));
            CacheHelper.putProgressInfo(this.transId, progressInfo);
            currTask.setNoUpCacheCount(0);
            currTask.setLastUpCacheTime(now);
        }
    }

    /**
     * Fills the eight placeholders with finished over total for books, source entities, templates
     * and items, where the item total counts bill ids and business voucher ids together. The
     * totals come from the tree loaded in BeginTask, the finished counts from the cached record
     * passed in.
     */
    private String FormatProgressMessage(BuildVchProgressInfo progressInfo) {
        return MessageFormat.format(ResManager.loadKDString("已完成账簿：{0}/{1}；来源单据：{2}/{3}；凭证模板：{4}/{5}；原始业务单据：{6}/{7}", "BuildVchProgresser_0", "fi-ai-mservice", new Object[0])
                , progressInfo.getFinishedBookCount(), this.overallProgressInfo.getBookCount()
                , progressInfo.getFinishedSrcBillCount(), this.overallProgressInfo.getSrcBillCount()
                , progressInfo.getFinishedTplCount(), this.overallProgressInfo.getTplCount()
                , progressInfo.getFinishedBillIdCount(), this.overallProgressInfo.getSrcBillIdCount());
    }

}
