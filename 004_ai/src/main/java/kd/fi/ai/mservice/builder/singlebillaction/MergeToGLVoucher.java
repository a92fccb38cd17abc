/*
 * Folds one bill's business voucher into a general-ledger voucher kept in the task result, so that
 * bills sharing a head key (book, voucher type and a union field value taken from the bill's first
 * row) end up in the same GL voucher. Do runs nothing when the bill result is flagged to skip GL
 * voucher building. DoAction takes the newly built business voucher, or the stored historical one
 * when business voucher building was skipped. The voucher and entry-row maps belong to the task
 * result, so they carry over from bill to bill. Entry rows are either copied one for one or, when
 * the book merges entry rows, combined under entry group keys through UnionGLVoucherHelper.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.factory.EntrySortFactory;
import kd.fi.ai.mservice.builder.factory.IVoucherEntrySort;

public class MergeToGLVoucher extends AbstractSingleBillAction
{

    /**
     * Built once per task from the book info and the template's entry merge option; it builds
     * entry group keys and merges head and entry values into existing GL rows.
     */
    private UnionGLVoucherHelper unionHelper;
    /**
     * GL vouchers by head group key; this is the task result's own map, so a voucher put here by
     * one bill is found again by later bills of the same task.
     */
    private Map<GLVoucherGroupKey, GLVoucher> glVouchers;

	/**
	 * Merged entry rows of each GL voucher, by entry group key; every GL voucher created here gets
	 * an empty map at once, so the lookup in MergeVchEntryRows finds one.
	 */
	private Map<GLVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry>> glVchEntryRows;

    public MergeToGLVoucher(ISingleTaskContext taskContext, SingleTaskResult taskResult)
    {
        super(taskContext, taskResult);

        glVouchers = taskResult.getNewGLVouchers();
        glVchEntryRows = taskResult.getNewGLVchEntryRows();
        VchTplEntryMergeOption entryMergeOption = taskContext.getTemplate().getEntryMergeOption();
        unionHelper = new UnionGLVoucherHelper(taskContext.getBookInfo(), entryMergeOption);
    }

    @Override
    public void Do(ISingleBillContext billContext, SingleBillResult billResult)
    {
        // DoAction and its helpers read these inherited fields rather than parameters, so they
        // must be set before DoAction runs.
        this.billContext = billContext;
        this.billResult = billResult;
        if (!this.billResult.isSkipBuildGLVch())
        {
            DoAction();
        }
    }

    @Override
    protected void DoAction()
    {
        BizVoucher bizVoucher = null;
        // A bill whose business voucher was not rebuilt, for example because SelectTplGroup found
        // no matching group, still feeds its earlier voucher into the GL voucher.
        if (!billResult.isSkipBuildBizVch())
        {
            bizVoucher = billResult.getNewBizVoucher();
        }
        else
        {
            bizVoucher = billResult.getHistBizVoucher();
        }
        // No voucher from either source ends the action without any log entry.
        if (bizVoucher == null)
        {
            return;
        }

        WriteInfoLog(ResManager.loadKDString("把业务凭证合并到总账凭证", "MergeToGLVoucher_0",
                "fi-ai-mservice", new Object[0]));
        MergeBizVoucher(bizVoucher);
    }

    private void MergeBizVoucher(BizVoucher bizVoucher)
    {
        if (!CanMergeToGlVoucher(bizVoucher))
            return;

        GLVoucher glVoucher = null;
        Map<String, DynamicProperty> fldProperties =
        		billResult.getFirstRowProps();
        DynamicObject sourceRow = billResult.getFirstRow();
        // Example: two bills with the same book, voucher type and union field value give equal
        // keys, so the second one merges into the GL voucher the first one created.
        GLVoucherGroupKey headRegion =
                CreateHeadGroupKey(fldProperties, sourceRow, bizVoucher);
        // Only the first bill for a key creates the voucher and copies its head fields; later
        // bills go through MergeHead instead.
        if (!glVouchers.containsKey(headRegion))
        {
            glVoucher = CreateGLVoucher(bizVoucher);
            glVoucher.setGroupKey(headRegion);
            glVouchers.put(headRegion, glVoucher);
            glVchEntryRows.put(glVoucher, new HashMap<>());
        }
        else
        {
            glVoucher = glVouchers.get(headRegion);
            MergeHead(glVoucher, bizVoucher);
        }

        MergeVchEntryRows(glVoucher, bizVoucher);
    }

    private void MergeVchEntryRows(GLVoucher glVoucher, BizVoucher bizVoucher)
    {
        int count = glVoucher.getEntryRows().size();
        Map<GLVoucherEntryGroupKey, GLVoucherEntry> dctGLVoucherRows =
                glVchEntryRows.get(glVoucher);
        // Without entry merging, rows are never registered in the entry map, so no later bill can
        // merge into them either.
        if (!taskContext.getBookInfo().isMergeEntryRow())
        {
            for (BizVoucherEntry bizVchEntryRow : bizVoucher
                    .getEntryRows())
            {
                GLVoucherEntry glVchEntryRow = CreateGLVoucherRow(bizVchEntryRow);
                glVchEntryRow.setForgid(bizVoucher.getOrgId());
                glVchEntryRow.setFperiodid(bizVoucher.getPeriodId());
                glVchEntryRow.setSourceBillNo(bizVoucher.getSourceBillNo());
                glVchEntryRow.setTplEntrySeq(bizVchEntryRow.getTplEntrySeq());
                glVoucher.getEntryRows().add(glVchEntryRow);
            }
            return;
        }
        for (BizVoucherEntry bizVchEntryRow : bizVoucher
                .getEntryRows())
        {
            GLVoucherEntryGroupKey entryGroupKey =
                    unionHelper.CreateEntryGroupKey((IVoucher) bizVoucher, bizVchEntryRow);
            GLVoucherEntry glVchEntryRow = null;
            // An entry joins an existing row only when its key was seen before and the entry
            // itself allows merging; in every other case it becomes a new row.
            if (dctGLVoucherRows.containsKey(entryGroupKey)
                    && bizVchEntryRow.isNeedMerge())
            {
                glVchEntryRow = dctGLVoucherRows.get(entryGroupKey);
                MergeVchEntryRow(glVoucher, glVchEntryRow, bizVchEntryRow);

                // After each merge, all rows of the GL voucher are sorted again; the new sort
                // option takes precedence over the older entry order, and a null sorter from the
                // factory leaves the order unchanged.
                if (taskContext.getTemplate() != null)
                {
                    if (taskContext.getTemplate().getEntryNewSortOption() != null)
                    {
                        VchTplEntryNewSortOption op =
                                taskContext.getTemplate().getEntryNewSortOption();
                        IVoucherEntrySort entrySort = EntrySortFactory
                                .getEntryNewSort(op, taskContext);
                        if (entrySort != null)
                            entrySort.SortVchEntryRows((IVoucher) glVoucher);
                    }
                    else if (taskContext.getTemplate().getEntryOrder() != null)
                    {
                        int sortType = taskContext.getTemplate().getEntryOrder().getValue();
                        IVoucherEntrySort entrySort =
                                EntrySortFactory.getEntrySort(sortType, taskContext);
                        if (entrySort != null)
                            entrySort.SortVchEntryRows((IVoucher) glVoucher);
                    }
                }
            }
            else
            {
                // When the key already exists but the entry must not merge, the put below replaces
                // the mapped row with this new one, so later mergeable entries with that key fold
                // into the newest row.
                glVchEntryRow = CreateGLVoucherRow(bizVchEntryRow);
                glVchEntryRow.setForgid(bizVoucher.getOrgId());
                glVchEntryRow.setFperiodid(bizVoucher.getPeriodId());
                glVchEntryRow.setSourceBillNo(bizVoucher.getSourceBillNo());
                glVchEntryRow.setTplEntrySeq(bizVchEntryRow.getTplEntrySeq());
                glVchEntryRow.setAccountId(bizVchEntryRow.getAccountId());
                glVoucher.getEntryRows().add(glVchEntryRow);

                dctGLVoucherRows.put(entryGroupKey, glVchEntryRow);
            }
        }

    }

    /**
     * Both rejections log and write a Warning-level report detail; the error check runs first, so
     * an erroneous voucher that already has a GL voucher is reported as erroneous.
     */
    private boolean CanMergeToGlVoucher(BizVoucher bizVoucher)
    {
        boolean exStatus = bizVoucher.isError();
        long glVoucherId = bizVoucher.getGlVoucherId();

        if (exStatus)
        {
            String logMessage = ResManager.loadKDString("有异常的业务凭证，不允许生成总账凭证", "MergeToGLVoucher_4", "fi-ai-mservice",
            		new Object[0]);
            WriteWarnLog(logMessage);
            WriteReportDetail(
                    VoucherCheckItem.Other,
                    VoucherErrLevel.Warning, logMessage);
            return false;
        }

        // A positive id means the voucher already produced a GL voucher; zero or a negative id
        // lets the merge go ahead.
        if (glVoucherId > 0)
        {
            String logMessage = ResManager.loadKDString("该业务凭证已经生成总账凭证，不需要重新生成！",
                    "MergeToGLVoucher_5", "fi-ai-mservice", new Object[0]);
            WriteReportDetail(VoucherCheckItem.Other,
                    VoucherErrLevel.Warning, logMessage);
            WriteInfoLog(logMessage);
            return false;
        }

        return true;
    }

    private GLVoucherGroupKey CreateHeadGroupKey(
            Map<String, DynamicProperty> fldProperties,
            DynamicObject sourceRow, BizVoucher bizVoucher)
    {
        // The union value comes from the compiled union key handle applied to the bill's first
        // row, so all of a bill's rows fall under one head key.
        String unionFieldValue = taskResult.getSourceBillCompiler()
                .getUnionKeyGetHandle()
                .GetVchFldValue(fldProperties, sourceRow, null);
        return new GLVoucherGroupKey(
                bizVoucher.getBookId(),
                bizVoucher.getVchTypeId(),
                unionFieldValue);
    }

    private GLVoucher CreateGLVoucher(BizVoucher bizVoucher)
    {
        GLVoucher glVoucher = new GLVoucher();
        glVoucher.setTmpGuid(UUID.randomUUID().toString());
        // Links the business voucher's temporary guid to the new GL voucher's random guid;
        // MergeHead adds the same link for later bills, so every merged business voucher maps to
        // its GL voucher.
        taskResult.getBizGroupToGlMap().put(bizVoucher.getTmpGuid(), glVoucher.getTmpGuid());
        glVoucher.setBillStatus("A");
        glVoucher.setVchTypeId(bizVoucher.getVchTypeId());
        // Book, book type and organization come from the task's book info; most other head fields
        // are copied from the first business voucher of the group.
        glVoucher.setBookId(taskContext.getBookInfo().getBookId());
        glVoucher.setBookTypeId(taskContext.getBookInfo().getBookTypeId());
        glVoucher.setOrgId(taskContext.getBookInfo().getAcctOrgId());
        glVoucher.setLocalcur(bizVoucher.getLocalCurrencyId());
        glVoucher.setSourceType("4");
        glVoucher.setSourceSys(bizVoucher.getSourceSys());
        glVoucher.setSourceBill(bizVoucher.getSourceBill());
        glVoucher.setAttachment(bizVoucher.getAttachment());
        glVoucher.setPeriodId(bizVoucher.getPeriodId());
        glVoucher.setBizDate(bizVoucher.getBizDate());
        glVoucher.setBookedDate(bizVoucher.getBookedDate());
        glVoucher.setSourceBillId(bizVoucher.getSourceBillId());
        glVoucher.setSourceBillNo(bizVoucher.getSourceBillNo());
        glVoucher.setCashier(bizVoucher.getCashier());
        glVoucher.setCheckstatus(bizVoucher.getCheckstatus());

        glVoucher
                .setExpandFieldValue(bizVoucher.getExpandFieldValue());

        // One timestamp serves as both creation and modification time.
        Date now = TimeServiceHelper.now();
        glVoucher.setCreateTime(now);
        glVoucher.setCreatorId(bizVoucher.getCreatorId());
        glVoucher.setModifierId(bizVoucher.getModifierId());
        glVoucher.setModifyTime(now);
        String description = bizVoucher.getDescription();
        // A null description is stored as an empty string.
        if (null == description)
            description = "";

        glVoucher.setDescription(description);

        glVoucher.setIssubmit(taskContext.getTemplate().isSubmit());
        glVoucher.setTemplateId(bizVoucher.getTemplateId());
        glVoucher.setUnionType(taskContext.getTemplate().getUnionType());
        glVoucher.setBookCyId(bizVoucher.getBookCyId());

        return glVoucher;
    }

    private GLVoucherEntry CreateGLVoucherRow(BizVoucherEntry bizVchEntryRow)
    {
        GLVoucherEntry glVchEntryRow = new GLVoucherEntry();
        // The GL row keeps the business entry's temporary guid and sequence, and starts with the
        // entry's own amounts and rate.
        glVchEntryRow.setTmpGuid(bizVchEntryRow.getTmpGuid());
        glVchEntryRow.setSeq(bizVchEntryRow.getSeq());
        glVchEntryRow.setDescription(bizVchEntryRow.getDescription());
        glVchEntryRow.setAccountId(bizVchEntryRow.getAccountId());
        glVchEntryRow.setCashAcct(bizVchEntryRow.isCashAcct());
        glVchEntryRow.setAssgrpId(bizVchEntryRow.getAssgrpId());
        glVchEntryRow.setOriCurrencyId(bizVchEntryRow.getOriCurrencyId());
        glVchEntryRow.setLocalExchangeRate(bizVchEntryRow.getLocalExchangeRate());
        glVchEntryRow.setOriDebit(bizVchEntryRow.getOriDebit());
        glVchEntryRow.setOriCredit(bizVchEntryRow.getOriCredit());
        glVchEntryRow.setLocalDebit(bizVchEntryRow.getLocalDebit());
        glVchEntryRow.setLocalCredit(bizVchEntryRow.getLocalCredit());
        long bookCurrencyId = taskContext.getBookInfo().getCyId();
        // Entries already in the book currency: rate 1, original amounts equal local amounts
        if (bizVchEntryRow.getOriCurrencyId() == bookCurrencyId)
        {
            // Example: a book currency id of 1, an entry currency of 1 and a local debit of 100
            // give a rate of 1 and an original debit of 100, whatever original amounts the
            // business entry held.
            glVchEntryRow.setLocalExchangeRate(new BigDecimal(1));
            glVchEntryRow.setOriDebit(glVchEntryRow.getLocalDebit());
            glVchEntryRow.setOriCredit(glVchEntryRow.getLocalCredit());
        }

        glVchEntryRow.setDcDirectory(bizVchEntryRow.getDcDirectory());
        glVchEntryRow.setQty(bizVchEntryRow.getQty());
        glVchEntryRow.setUnitId(bizVchEntryRow.getUnitId());
        glVchEntryRow.setPrice(bizVchEntryRow.getPrice());

        glVchEntryRow.setMaincfitemID(bizVchEntryRow.getMaincfitemID());
        glVchEntryRow.setSupcfitemID(bizVchEntryRow.getSupcfitemID());
        glVchEntryRow.setMaincfamount(bizVchEntryRow.getMaincfamount());
        glVchEntryRow.setSupcfamount(bizVchEntryRow.getSupcfamount());
        glVchEntryRow.setMaincfassgrp(bizVchEntryRow.getMaincfassgrp());

        glVchEntryRow.setExpireDate(bizVchEntryRow.getExpireDate());
        glVchEntryRow.setBusinessNum(bizVchEntryRow.getBusinessNum());
        glVchEntryRow
                .setExpandFieldValue(bizVchEntryRow.getExpandFieldValue());
        return glVchEntryRow;
    }

    private void MergeHead(GLVoucher glVoucher, BizVoucher bizVoucher)
    {
        WriteInfoLog(ResManager.loadKDString("合并业务凭证头字段", "MergeToGLVoucher_6",
                "fi-ai-mservice", new Object[0]));
        // Each business voucher merged here is linked to the GL voucher it joined, just as
        // CreateGLVoucher links the first one.
        taskResult.getBizGroupToGlMap().put(bizVoucher.getTmpGuid(), glVoucher.getTmpGuid());
        unionHelper.MergeHead((IVoucher) glVoucher, (IVoucher) bizVoucher);
    }

    private void MergeVchEntryRow(GLVoucher glVoucher, GLVoucherEntry glVchEntryRow,
            BizVoucherEntry bizVchEntryRow)
    {
        // The helper folds the business entry into the existing GL row and receives the GL voucher
        // along with it.
        unionHelper.MergeVchEntryRow((IVoucher) glVoucher, glVchEntryRow, bizVchEntryRow);
    }

}
