/*
 * Splits the source bills or historical business vouchers of one voucher template run into batches
 * and registers each batch as a task with the run's progresser. DoAction picks one of five
 * splitting paths. The choice depends on whether the template has an event class, whether the book
 * only builds general ledger vouchers, and whether the template result names a group entry. Each
 * path first reports its full id set to the progresser. It then creates SingleTaskInfo objects
 * carrying the book, entity and template ids plus their share of the ids, and passes each one to
 * addTaskInfo.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.IBuildVchProgresser;
import kd.fi.ai.builder.SingleTaskInfo;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.event.PkEntryPkPair;

public class SplitTaskAction extends AbstractSingleTemplateAction {
	/**
	 * Set at the start of DoAction, before any split method runs; every split path reports ids and
	 * tasks through it.
	 */
	private IBuildVchProgresser progresser;

	@Override
	protected void DoAction() {
		// Base behaviour runs before the context and result are read for splitting.
		super.DoAction();
		this.WriteInfoLog(ResManager.loadKDString("开始对待处理数据，划分批次，每批500 张源单", "SplitTaskAction_0",
				"fi-ai-mservice",new Object[0]));
		this.progresser = this.templateContext.getBuildVchContext().getProgresser();
		// 拆分单据id
		if (this.templateContext.getVchTemplate().getEventClassId() != 0L) {
			//按业务事件
			if (this.templateContext.getBook().getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
				// 补生成
				this.splitEventHistBizVchIds();
			} else {
				//新生成
				this.splitSrcEventIds();
			}
		} else {
			// Without an event class, a book that only builds general ledger vouchers splits
			// existing business voucher ids. Otherwise source bills are split per entry when the
			// template result has a group entry name, and per bill when it has none.
			if (this.templateContext.getBook().getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
				this.SplitHistBizVchIds();
			} else {
				if (this.templateResult.getGroupEntryName() != null) {
					this.splitSrcBillIdByEntry();
				} else {
					this.SplitSrcBillIds();
				}
			}
		}
	}

	/**
	 * 按业务事件补生成：按事件单据、分录划批，并关联历史业务凭证
	 */
	private void splitEventHistBizVchIds() {
		// The events of the run: building from business vouchers loads no source bill ids before this.
		this.templateResult.getSrcBillIds().addAll(this.templateContext.getSourceBill().getBillIds());
		// Registers the historical business voucher ids and then the source bill ids with the
		// progresser before any task is added.
		this.progresser.AddBizVoucherIds(this.templateContext.getBook(), this.templateContext.getSourceBill(),
				this.templateResult.getHistBizVoucherIds());

		this.progresser.AddBillIds(this.templateContext.getBook(), this.templateContext.getSourceBill(),
				this.templateContext.getVchTemplate(), this.templateResult.getSrcBillIds());
		// 单据、单据分录
		List<Object> batchEvtEntry = DataSourceFactory.getDataSource()
				.batchEvtEntry(this.templateContext.getVchTemplate().getEventClassId(),
						new HashSet<Object>(this.templateResult.getSrcBillIds()));
		// Maps each source bill id to a business voucher id, limited to vouchers in the history
		// list; if one bill has several such vouchers, the row read last wins.
		Map<Object, Long> billidAndBizvoucherid = new HashMap<Object, Long>(this.templateResult.getSrcBillIds().size());
		try (DataSet ds = QueryServiceHelper.queryDataSet("splitEventHistBizVchIds", "ai_bizvoucher", "sourcebillid,id",
				new QFilter[] { new QFilter("id", "in", this.templateResult.getHistBizVoucherIds()),
						new QFilter("sourcebillid", "in", this.templateResult.getSrcBillIds()) },
				null)) {
			for (Row row : ds) {
				billidAndBizvoucherid.put(row.get("sourcebillid"), row.getLong("id"));
			}
		}
		int batchSeq = 0;
		// 事件单据按单据、分录划批
		for (Object obj : batchEvtEntry) {
			// Each element returned by batchEvtEntry becomes exactly one task, so the logged batch
			// count equals the list size.
			batchSeq += 1;
			String task_id = UUID.randomUUID().toString();
			SingleTaskInfo task = new SingleTaskInfo();
			if (obj instanceof PkEntryPkPair) {
			}
			task.setBookId(this.templateContext.getBook().getBookId());
			task.setEntityNumber(this.templateContext.getSourceBill().getEntityNumber());
			task.setTemplateId(this.templateContext.getVchTemplate().getId());
			// An entry pair gets the business voucher found for its bill, which is null when no
			// voucher matched; any other element gets all source bill ids of the run instead.
			if (obj instanceof PkEntryPkPair) {
				PkEntryPkPair oentry = (PkEntryPkPair) obj;
				task.getHistBizVoucherIds().add(billidAndBizvoucherid.get(oentry.getPk()));
			} else {
				task.getSrcBillIds().addAll(this.templateResult.getSrcBillIds());
			}
			task.setTaskId(task_id);
			// The raw element is stored on the task as its event info.
			task.setEventInfo(obj);
			this.progresser.addTaskInfo(task);
		}
		this.WriteInfoLog(String.format(ResManager.loadKDString("划分出的批次数：%s", "SplitTaskAction_1",
				"fi-ai-mservice",new Object[0]), Integer.toString(batchSeq)));
	}

	/***
	 * 模板绑定了单据体
	 * 
	 * */
	private void splitSrcBillIdByEntry() {
		this.progresser.AddBillIds(this.templateContext.getBook(), this.templateContext.getSourceBill(),
				this.templateContext.getVchTemplate(), this.templateResult.getSrcBillIds());
		// Packs bills and their entry ids into tasks; i counts the entries already placed in the
		// current task.
		Map<Object, List<Long>> billEntryIDs = this.templateResult.getBillEntryIds();
		Set<Entry<Object, List<Long>>> billEntrySet = billEntryIDs.entrySet();
		// Attachment counts are queried once, and every task created here shares the same map.
		Map<Object, Integer> atts = this.queryBillAttachments(billEntryIDs.keySet());
		SingleTaskInfo task = null;
		int i = 0;
		for (Entry<Object, List<Long>> e : billEntrySet) {
			Object billid = e.getKey();
			List<Long> entryids = e.getValue();
			int entrySize = entryids.size();
			// Example with an entry limit of 2000: a bill with 4500 entries gets three tasks of
			// its own, holding 2000, 2000 and 500 entries, each carrying only that bill's id.
			if (entrySize >= DapConfig.entryBatchCount) {
				//某个单据分录数不少于2000，则该单据单独按每2000条分录分批
				i = 0;
				for (Long entryid : entryids) {
					// i is reset whenever a task opens, so this test opens a new task after every
					// entryBatchCount entries.
					if (i % DapConfig.entryBatchCount == 0) {
						i = 0;
						task = new SingleTaskInfo();
						task.setBookId(this.templateContext.getBook().getBookId());
						task.setEntityNumber(this.templateContext.getSourceBill().getEntityNumber());
						task.setTemplateId(this.templateContext.getVchTemplate().getId());
						task.setTaskId(UUID.randomUUID().toString());
						task.setGroupEntryName(this.templateResult.getGroupEntryName());
						task.setAttachs(atts);
						task.getSrcBillIds().add(billid);
						this.progresser.addTaskInfo(task);
					}
					if (task != null) {
						task.getEntryIds().add(entryid);
					}
					i += 1;
				}
				// Clearing task sends the next bill to a fresh task, so the last partial task of a
				// large bill is never shared.
				task = null;
				continue;
			} else if (task == null || (DapConfig.entryBatchCount - i < entrySize)) {
				//task为空，或当前task剩余容量不足以放下该单据的分录
				i = 0;
				task = new SingleTaskInfo();
				task.setBookId(this.templateContext.getBook().getBookId());
				task.setEntityNumber(this.templateContext.getSourceBill().getEntityNumber());
				task.setTemplateId(this.templateContext.getVchTemplate().getId());
				task.setTaskId(UUID.randomUUID().toString());
				task.setGroupEntryName(this.templateResult.getGroupEntryName());
				task.setAttachs(atts);
				// The new task is registered before any bill or entry is added to it.
				this.progresser.addTaskInfo(task);
			}
			// Smaller bills are packed together. With a limit of 2000 and i at 1500, a bill with
			// 400 entries joins the current task and i becomes 1900. A bill with 600 entries opens
			// a new task, because 2000 - 1500 < 600.
			task.getSrcBillIds().add(billid);
			for (Long entryid : entryids) {
				task.getEntryIds().add(entryid);
				i += 1;
			}
		}
	}
/**
 * 查询各单据的附件数
 */
	private Map<Object, Integer> queryBillAttachments(Set<Object> billids) {
		// Counts attachments per bill by grouping attachment rows on finterid and counting each
		// group into ct; bill ids are turned into strings for the filter.
		int billsize = billids.size();
		Map<Object, Integer> attachCounts = new HashMap<>();
		// With more than 10000 bills the ids are queried in chunks of 10000, and the i == billsize
		// test flushes the last partial chunk. For example, 25000 ids run three queries of 10000,
		// 10000 and 5000.
		if (billsize > 10000) {
			Set<String> cache = new HashSet<>(10000);
			int i = 0;
			for (Object billid : billids) {
				cache.add(String.valueOf(billid));
				i++;
				if (i % 10000 == 0 || i == billsize) {
					QFilter billIdsFilter = new QFilter("finterid", "in", cache);
					DataSet ds = QueryServiceHelper.queryDataSet("ai-attachmentcount", "bos_attachment",
							"id,finterid", new QFilter[] { billIdsFilter }, null).groupBy(new String[] { "finterid" })
							.count("ct").finish();
					try (DataSet tds = ds) {
						while (tds.hasNext()) {
							Row row = tds.next();
							attachCounts.put(row.get("finterid"), row.getInteger("ct"));
						}
					}

					// Cleared so that the next chunk's filter holds only its own ids.
					cache.clear();
				}
			}
		} else {
			Set<String> strIds = new HashSet<>(billids.size());
			for (Object billid : billids) {
				strIds.add(String.valueOf(billid));
			}
			QFilter billIdsFilter = new QFilter("finterid", "in", strIds);
			DataSet ds = QueryServiceHelper.queryDataSet("ai-attachmentcount", "bos_attachment", "id,finterid",
					new QFilter[] { billIdsFilter }, null).groupBy(new String[] { "finterid" }).count("ct").finish();
			try (DataSet tds = ds) {
				while (tds.hasNext()) {
					Row row = tds.next();
					attachCounts.put(row.get("finterid"), row.getInteger("ct"));
				}
			}
		}
		// Bills without attachments have no key in the returned map.
		return attachCounts;
	}

	/**
	 * Cuts the source bill id list into consecutive batches, one task per batch, and stops at the
	 * first empty batch; an empty id list adds no task and logs zero.
	 */
	private void SplitSrcBillIds() {
		// 拆分单据id
		this.progresser.AddBillIds(this.templateContext.getBook(), this.templateContext.getSourceBill(),
				this.templateContext.getVchTemplate(), this.templateResult.getSrcBillIds());
		int batchSeq = 0;
		// 获取当前批次id
		List<Object> currBatchBillIds = this.GetBatchSourceBillIds(batchSeq);
		while (currBatchBillIds.size() > 0) {
			String task_id = UUID.randomUUID().toString();
			SingleTaskInfo task = new SingleTaskInfo();
			task.setBookId(this.templateContext.getBook().getBookId());
			task.setEntityNumber(this.templateContext.getSourceBill().getEntityNumber());
			task.setTemplateId(this.templateContext.getVchTemplate().getId());
			task.getSrcBillIds().addAll(currBatchBillIds);
			task.setTaskId(task_id);
			this.progresser.addTaskInfo(task);
			// batchSeq ends as the number of tasks created.
			batchSeq += 1;
			currBatchBillIds = this.GetBatchSourceBillIds(batchSeq);
		}
		this.WriteInfoLog(String.format(ResManager.loadKDString("划分出的批次数：%s", "SplitTaskAction_1",
				"fi-ai-mservice",new Object[0]), Integer.toString(batchSeq)));
	}

	/**
	 * Uses the same batching as SplitSrcBillIds, but over historical business voucher ids, which
	 * go into each task's voucher list.
	 */
	private void SplitHistBizVchIds() {
		// 拆分历史业务凭证id
		this.progresser.AddBizVoucherIds(this.templateContext.getBook(), this.templateContext.getSourceBill(),
				this.templateResult.getHistBizVoucherIds());
		int batchSeq = 0;
		// 获取当前批次id
		List<Long> currBatchVchIds = this.GetBatchIds(this.templateResult.getHistBizVoucherIds(), batchSeq);
		while (currBatchVchIds.size() > 0) {
			String task_id = UUID.randomUUID().toString();
			SingleTaskInfo task = new SingleTaskInfo();
			task.setBookId(this.templateContext.getBook().getBookId());
			task.setEntityNumber(this.templateContext.getSourceBill().getEntityNumber());
			task.getHistBizVoucherIds().addAll(currBatchVchIds);
			task.setTaskId(task_id);
			task.setTemplateId(this.templateContext.getVchTemplate().getId());
			this.progresser.addTaskInfo(task);
			batchSeq += 1;
			currBatchVchIds = this.GetBatchIds(this.templateResult.getHistBizVoucherIds(), batchSeq);
		}
		this.WriteInfoLog(String.format(ResManager.loadKDString("划分出的批次数：%s", "SplitTaskAction_1",
				"fi-ai-mservice",new Object[0]), Integer.toString(batchSeq)));
	}

	/**
	 * Returns positions batchSeq*batchCount through the next multiple minus one, cut short at the
	 * end of the list. Example with a batch count of 500 and 1200 ids: batches 0, 1 and 2 hold
	 * 500, 500 and 200 ids, and batch 3 is empty, which ends the caller's loop.
	 */
	private List<Object> GetBatchSourceBillIds(int batchSeq) {
		List<Object> currBatchBillIds = new ArrayList<>();
		int beginSeq = batchSeq * DapConfig.batchCount;
		int endSeq = ((batchSeq + 1) * DapConfig.batchCount) - 1;
		for (int i = beginSeq; i <= endSeq && i < this.templateResult.getSrcBillIds().size(); i++) {
			currBatchBillIds.add(this.templateResult.getSrcBillIds().get(i));
		}
		return currBatchBillIds;
	}

	/**
	 * Applies the same slicing as GetBatchSourceBillIds to any list of Long ids.
	 */
	private List<Long> GetBatchIds(List<Long> ids, int batchSeq) {
		List<Long> currBatchds = new ArrayList<>();
		int beginSeq = batchSeq * DapConfig.batchCount;
		int endSeq = ((batchSeq + 1) * DapConfig.batchCount) - 1;
		for (int i = beginSeq; i <= endSeq && i < ids.size(); i++) {
			currBatchds.add(ids.get(i));
		}
		return currBatchds;
	}

	// 源单按单据拆分，对事件单据还需按分录拆分
	private void splitSrcEventIds() {
		// 拆分单据id
		this.progresser.AddBillIds(this.templateContext.getBook(), this.templateContext.getSourceBill(),
				this.templateContext.getVchTemplate(), this.templateResult.getSrcBillIds());
		// 获取当前批次id
		List<Object> batchEvtEntry = DataSourceFactory.getDataSource()
				.batchEvtEntry(this.templateContext.getVchTemplate().getEventClassId(),
						new HashSet<Object>(this.templateResult.getSrcBillIds()));
		// 事件单据按单据、分录划批
		int batchSeq = 0;
		// Creates one task per element from batchEvtEntry. An entry pair yields a task holding
		// only that pair's bill id; any other element yields a task holding every source bill id.
		for (Object obj : batchEvtEntry) {
			batchSeq += 1;
			String task_id = UUID.randomUUID().toString();
			SingleTaskInfo task = new SingleTaskInfo();
			if (obj instanceof PkEntryPkPair) {
			}
			task.setBookId(this.templateContext.getBook().getBookId());
			task.setEntityNumber(this.templateContext.getSourceBill().getEntityNumber());
			task.setTemplateId(this.templateContext.getVchTemplate().getId());
			if (obj instanceof PkEntryPkPair) {
				PkEntryPkPair oentry = (PkEntryPkPair) obj;
				task.getSrcBillIds().add(oentry.getPk());
			} else {
				task.getSrcBillIds().addAll(this.templateResult.getSrcBillIds());
			}
			task.setTaskId(task_id);
			// The element itself is stored on the task alongside the bill ids.
			task.setEventInfo(obj);
			this.progresser.addTaskInfo(task);
		}
		this.WriteInfoLog(String.format(ResManager.loadKDString("划分出的批次数：%s", "SplitTaskAction_1",
				"fi-ai-mservice",new Object[0]), Integer.toString(batchSeq)));
	}
}
