/*
 * Keeps, for one voucher-generation run over a set of bill IDs, the generated vouchers waiting to
 * be merged and a progress percentage capped at 90. The constructor uses the bill count to choose
 * how progress is tracked: per accounting book and task for 1000 bills or fewer, otherwise by the
 * share of finished bill IDs. Callers feed vouchers through addCurrTaskVoucher, which saves and
 * clears the entries of the largest vouchers once the pool holds too many entry rows. Vouchers can
 * also be dropped by ID through addNeed_del_gl_id, and both paths recount header and entry sizes
 * afterwards. Each of the three completion methods updates its counter and then recomputes the
 * percentage.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.util.VoucherSaveHelper;

/**
 * 批量凭证生成并发任务
 */
public class GenVoucherMemoryMergeTask implements Serializable {
    private static final long serialVersionUID = 5457581315270171371L;

    /**
     * 并发id
     */
    private String GenerateVoucherTaskProcess;

    /**
     * 单据类型
     */
    private String billtype;

    /**
     * 当前任务待合并凭证信息
     */
    private List<GLVoucher> curr_task_needMergeVoucher = new ArrayList<>();

    /**
     * 待合并凭证大小 表头
     */
    private int need_mergeVoucher_headerSize = 0;

    /**
     * 待合并凭证大小 分录
     */
    private int need_mergeVoucher_entrySize = 0;

    /**
     * 已经完成凭证生成任务
     */
    private Set<Long> progressTaskHasDone = new HashSet<Long>();

    /**
     * 当前生成凭证进度
     */
    private int curr_progress = 1;

    /**
     * 当前任务批次所有单据
     */
    private Set<Long> curr_task_billids = new HashSet<Long>();

    /**
     * 当前任务凭证分录排序
     */
    private String vch_tpl_entry_sort = null;

    /**
     * 需要删除的凭证ID
     */
    private Set<Long> need_del_gl_id = new HashSet<>();

    /**
     * 不保存的trackerNotToSave
     */
    private List<DynamicObject> trackersNotToSave = new ArrayList<DynamicObject>();

    /**
     * 是否只有一张单据
     */
    private boolean oneBill = false;

    /**
     * 是否单一任务 仅当单据数量不超过1000
     */
    private boolean isSingleTask = false;

    /**
     * 单次任务执行当前簿记任务数量
     */
    private int single_currAcctBookSize = 0;

    /**
     * 单次任务执行当前簿记任务完成数量
     */
    private int single_currAcctBookHasDone = 0;

    /**
     * 单次任务执行当前任务数量
     */
    private int single_currTaskSize = 0;

    /**
     * 单次任务执行当前任务完成数量
     */
    private int single_currTaskHasDone = 0;

    /**
     * A set of at most 1000 IDs selects the book-and-task progress path in currProgress, and a set
     * of exactly one also marks oneBill. The set is held by reference, so later changes by the
     * caller alter the divisor used for multi-task progress.
     */
    public GenVoucherMemoryMergeTask(String GenerateVoucherTaskProcess, Set<Long> curr_task_billids, String billtype) {
        super();
        this.GenerateVoucherTaskProcess = GenerateVoucherTaskProcess;
        this.curr_task_billids = curr_task_billids;
        this.billtype = billtype;
        if(curr_task_billids.size() <= 1000){
            isSingleTask = true;
        }
        if(curr_task_billids.size() == 1){
            oneBill = true;
        }
    }

    /**
     * 当前簿记任务执行完毕
     */
    public boolean currAcctBookToDone(int endSize) {
        // Stores an absolute count of finished books rather than incrementing it, so callers pass
        // the running total, which is compared against single_currAcctBookSize set beforehand.
        this.single_currAcctBookHasDone = endSize;
        currProgress();
        return true;
    }

    /**
     * 当前任务执行完毕
     */
    public boolean currTaskToDone(int endSize) {
        // As with books, endSize replaces the finished-task count; it is compared against
        // single_currTaskSize, which must be set before this is called.
        this.single_currTaskHasDone = endSize;
        currProgress();
        return true;
    }

    /**
     * 添加进度条
     */
    public boolean currTaskToDone(Set<Long> ids) {
        // The set absorbs duplicate IDs, so reporting the same bill twice does not advance the
        // multi-task percentage.
        this.progressTaskHasDone.addAll(ids);
        currProgress();
        return true;
    }

    /**
     * 实时计算当前进度(百分比)
     */
    private void currProgress() {
        // 如果是一条任务
        if(isSingleTask){
            // 簿记任务为0,进度设为90
            if(single_currAcctBookSize == 0){
                this.curr_progress = 90;
                return;
            }
            // Integer division gives each book an equal share of 90. With 7 books each share is
            // 12, so the bar sits at 84 until the all-done branch lifts it to 90.
            int singleAcctBookProgress = 90 / single_currAcctBookSize;
            int curr_all_acctBook_progress = single_currAcctBookHasDone * singleAcctBookProgress;
            if(single_currAcctBookHasDone >= single_currAcctBookSize && single_currTaskHasDone >= single_currTaskSize){
                this.curr_progress = 90;
            }else{
                if(single_currTaskSize != 0){
                    // Adds the current book's partial share. With 3 books the share is 30, and
                    // with 1 book done and 2 of 4 tasks done the result is 30 + 2*30/4 = 45.
                    this.curr_progress = curr_all_acctBook_progress + (single_currTaskHasDone * singleAcctBookProgress / single_currTaskSize);
                }else{
                    this.curr_progress = curr_all_acctBook_progress;
                }
            }
        }else{
            // 总体进度条
            int currHasDone = progressTaskHasDone.size();
            // allTask is above 1000 here because the constructor set isSingleTask for smaller
            // sets, so the division below cannot be by zero. For example, 1000 of 2500 bills done
            // gives 90*1000/2500 = 36.
            int allTask = curr_task_billids.size();
            if(currHasDone >= allTask){
                this.curr_progress = 90;
            }else{
                this.curr_progress = 90 * currHasDone / allTask;
            }
        }
    }

    /**
     * 获取当前任务进度
     */
    public int getCurr_progress() {
        return curr_progress;
    }

    /**
     * 将当前任务生成凭证添加到仓库
     */
    public List<GLVoucher> addCurrTaskVoucher(List<GLVoucher> currVoucher, ISingleTaskContext taskContext) {
        // 如果当前任务凭证为空 或者 仓库表头数量已达上限
        if(currVoucher.isEmpty() || need_mergeVoucher_headerSize >= 100000){
            // The list is returned unchanged, and not pooled, when there is nothing to add or the
            // pool already holds 100000 headers.
            return currVoucher;
        }
        // Accepted vouchers are kept in the pool, and this new list is returned empty.
        List<GLVoucher> result = new ArrayList<>();
        // 加入待合并仓库
        this.curr_task_needMergeVoucher.addAll(currVoucher);
        // 计算当前仓库凭证数量 计算表头和计算分录
        calculationGlvoucherSize();
        // 根据分录数量判断是否需要保存分录
        if(need_mergeVoucher_entrySize >= 200000){
            // 按分录数量降序排序
            this.curr_task_needMergeVoucher.sort(new java.util.Comparator<GLVoucher>() {
                @Override
                public int compare(GLVoucher a, GLVoucher b) {
                    // Orders vouchers by entry-row count, largest first, so the loop below saves
                    // the heaviest vouchers and drops under the lower threshold in as few saves as
                    // possible.
                    int as = a.getEntryRows().size();
                    int bs = b.getEntryRows().size();
                    if(as > bs){
                        return -1;
                    }else if(bs > as){
                        return 1;
                    }
                    return 0;
                }
            });
            // 保存分录最多的凭证分录, 直到分录数量低于100000
            int i = 0;
            // Triggered at 200000 entries, this saves until fewer than 100000 remain. For example,
            // with 210000 rows and a largest voucher of 150000, one save leaves 60000 and the loop
            // ends.
            do{
                GLVoucher glVoucher = curr_task_needMergeVoucher.get(i);

                // 转换成动态对象凭证
                DynamicObject glD = glVoucher.toDynamicObjectVoucher(taskContext);

                // The entries are persisted ahead of any merge, keyed by the voucher's org and
                // period, using the entries collection of the converted object.
                VoucherSaveHelper.saveGLVoucherEntries(glVoucher.getOrgId(), glVoucher.getPeriodId(),
                    glD.getDynamicObjectCollection("entries"));
                // Clearing the in-memory rows keeps the header in the pool while removing its
                // entries from the entry count that controls the loop.
                this.curr_task_needMergeVoucher.get(i).getEntryRows().clear();
                // 重新计算大小
                calculationGlvoucherSize();

                i++;
            }while(need_mergeVoucher_entrySize >= 100000);

        }
        return result;
    }

    /**
     * 当前仓库是否可以进行合并
     */
    public boolean checkCanMerge() {
        if(curr_task_needMergeVoucher.isEmpty()){
            return false;
        }
        return true;
    }

    /**
     * 合并入口, 当前总是返回null
     */
    public String toMerge() {
        if(checkCanMerge()){

        }
        return null;
    }

    /**
     * 获取当前并发id
     */
    public String getGenerateVoucherTaskProcess() {
        return GenerateVoucherTaskProcess;
    }

    /**
     * 计算当前待合并仓库的表头和分录数量
     */
    private boolean calculationGlvoucherSize() {
        // Recounts from scratch rather than adjusting, so the totals stay right after entries are
        // cleared or vouchers are filtered out by ID.
        List<GLVoucher> GD_need_merge = curr_task_needMergeVoucher;
        this.need_mergeVoucher_headerSize = GD_need_merge.size();
        this.need_mergeVoucher_entrySize = 0;
        for (GLVoucher g : GD_need_merge) {
            this.need_mergeVoucher_entrySize += g.getEntryRows().size();
        }
        return true;
    }

    /**
     * 获取凭证排序
     */
    public String getVch_tpl_entry_sort() {
        return vch_tpl_entry_sort;
    }

    /**
     * 设置凭证排序
     */
    public void setVch_tpl_entry_sort(String vch_tpl_entry_sort) {
        this.vch_tpl_entry_sort = vch_tpl_entry_sort;
    }

    /**
     * 获取完成状态的任务
     */
    public Set<Long> getProgressTaskHasDone() {
        return progressTaskHasDone;
    }

    /**
     * 获取当前任务需要合并的凭证
     */
    public List<GLVoucher> getCurr_task_needMergeVoucher() {
        return curr_task_needMergeVoucher;
    }

    /**
     * 获取凭证合并任务大小
     */
    public int getNeed_mergeVoucher_headerSize() {
        return need_mergeVoucher_headerSize;
    }

    /**
     * 获取任务过来的单据类型
     */
    public String getBilltype() {
        return billtype;
    }

    /**
     * 设置任务过来的单据类型
     */
    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public int getSingle_currAcctBookSize() {
        return single_currAcctBookSize;
    }

    public void setSingle_currAcctBookSize(int single_currAcctBookSize) {
        this.single_currAcctBookSize = single_currAcctBookSize;
    }

    public int getSingle_currTaskSize() {
        return single_currTaskSize;
    }

    public void setSingle_currTaskSize(int single_currTaskSize) {
        this.single_currTaskSize = single_currTaskSize;
    }

    public boolean isSingleTask() {
        return isSingleTask;
    }

    public int getSingle_currAcctBookHasDone() {
        return single_currAcctBookHasDone;
    }

    public int getSingle_currTaskHasDone() {
        return single_currTaskHasDone;
    }

    public Set<Long> getNeed_del_gl_id() {
        return need_del_gl_id;
    }

    public void addNeed_del_gl_id(Set<Long> need_del_gl_id) {
        this.need_del_gl_id.addAll(need_del_gl_id);
        if(need_del_gl_id.size() > 0){
            // Builds a new list, so a list obtained earlier from getCurr_task_needMergeVoucher no
            // longer reflects the pool. Sizes are recounted only when IDs were given.
            curr_task_needMergeVoucher = curr_task_needMergeVoucher.stream()
                    .filter(f -> !need_del_gl_id.contains(f.getId())).collect(Collectors.toList());
            calculationGlvoucherSize();
        }
    }

    public List<DynamicObject> getTrackersNotToSave() {
        return trackersNotToSave;
    }

    public void setTrackersNotToSave(List<DynamicObject> trackersNotToSave) {
        // Appends to the held list rather than replacing it, so repeated calls accumulate
        // trackers.
        this.trackersNotToSave.addAll(trackersNotToSave);
    }

    public boolean isOneBill() {
        return oneBill;
    }

    public void setOneBill(boolean oneBill) {
        this.oneBill = oneBill;
    }
}
