/*
 * Finishes one voucher-building task of a book. It stores the task's SingleTaskResult in the
 * transaction cache and, once the book's progresser reports the book complete, merges every cached
 * successful result into the book result. When the task groups entries (group entry name set), it
 * also assigns business-voucher and GL voucher IDs per source bill and template through cached ID
 * maps, and numbers their entries. It writes very large GL vouchers to the database early and
 * saves business-voucher entries after leaving the lock. Merging runs through
 * removeDuplicateVouchers and then MergeOneVoucher, with UnionGLVoucherHelper deciding how heads
 * and matching entry rows combine. Cache reads and writes and the completion check run under the
 * task context's lock.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.sequence.SequenceReader;
import kd.fi.ai.AccountView;
import kd.fi.ai.DapTracker;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBookResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;
import kd.fi.ai.mservice.builder.singlebillaction.UnionGLVoucherHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.VoucherSaveHelper;

public class MergeBookTasksResult extends AbstractSingleTaskAction {
    /**
     * Separator between source bill ID and template ID in the keys of the cached ID maps; e.g.
     * bill 1001 with template T1 gives the key "1001$@$T1".
     */
    public static final String BillTemplateSplit = "$@$";
    private static final Log log = LogFactory.getLog(MergeBookTasksResult.class);
	/**
	 * Built once from the book and the template's entry merge option; it rebuilds entry group keys
	 * and merges voucher heads and matching entry rows.
	 */
	private UnionGLVoucherHelper unionHelper;
	
	public MergeBookTasksResult(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
		
    	VchTplEntryMergeOption entryMergeOption = taskContext.getTemplate().getEntryMergeOption();
		unionHelper = new UnionGLVoucherHelper(taskContext.getBookInfo(), entryMergeOption);
	}
	
	@Override
	protected void DoAction() {
		super.DoAction();
		
		WriteInfoLog(ResManager.loadKDString("本批次任务处理完毕，把结果存入缓存", "MergeBookTasksResult_0", "fi-ai-mservice", new Object[0]));
		
		// The lock object guards the cross-task cache updates below and the completion check at
		// the end of this method.
		Object lock = taskContext.getLock();
		// Entry-grouping path: vouchers get their database IDs and entry numbers now; without a
		// group entry name the result is only cached.
		if(taskContext.getGroupEntryName() != null) {
			// Business-voucher entries are gathered inside the lock and written in one save after
			// it, so the database write runs without holding the lock.
			List<DynamicObject> bizentries = new ArrayList<>();
			Collection<BizVoucher> newBizVouchers = taskResult.getNewBizVouchers().values();
			synchronized(lock) {
				// Both ID maps are per transaction and keyed by bill plus template, so tasks of
				// the same transaction see IDs already handed out.
				Map<String, Long> billAiVchMap = CacheHelper.getBillAiVchIdMap(context.getTransId());
				Map<String, Long> billGLVchMap = CacheHelper.getBillGLVchIdMap(context.getTransId());
				// Distinct source bills; a bill listed twice counts once, so size is the number of
				// IDs to allocate.
				Set<Object> allIDs = new HashSet<>(taskContext.getSrcBillIds().size());
				allIDs.addAll(taskContext.getSrcBillIds());
				int size = allIDs.size();
				// New IDs are allocated when no ID map is cached yet, when the first bill has no
				// ID for this template, or when the task covers more than one distinct bill; a
				// single bill with cached IDs takes the else branch and reuses them.
				if(billAiVchMap == null || !billAiVchMap.containsKey(taskContext.getSrcBillIds().get(0) + BillTemplateSplit +  taskContext.getTemplate().getId()) || size > 1) 
			    {
					// Both maps are replaced together when the AI map is missing.
					if(billAiVchMap == null) {
						billAiVchMap = new HashMap<>();
						billGLVchMap = new HashMap<>();
					}
					
					// multiTaskMerge is true for single-bill tasks or for any union type other
					// than Single.
					if(multiTaskMerge()) {
						// 大凭证合并逻辑  分录达到1000条时直接合并处理
						Collection<GLVoucher> gvList = taskResult.getNewGLVouchers().values();
						// A GL voucher with 1000 or more entry rows triggers preMerge, which pulls
						// other finished tasks into this result; their bills are then added to
						// allIDs so they get IDs too.
						boolean bigGLVoucher = false;
						Object[] entryArray;
						for(GLVoucher glv : gvList) {
							entryArray = glv.getEntryRows().toArray();
					    	if(entryArray.length >= 1000) {
					    		bigGLVoucher = true;
					    		break;
					    	}
						}
						if(bigGLVoucher) {
							preMerge();
							allIDs.addAll(taskResult.getNewBizVouchers().values().stream().map(e->e.getSourceBillId()).collect(Collectors.toList()));
							size = allIDs.size();
						}
						
						Map<String, String> bizGLMap = taskResult.getBizGroupToGlMap();
						
						SequenceReader aiReader = new SequenceReader(new DBRoute("ai"));
				        // One T_AI_BizVoucher sequence value per distinct bill, handed out in the
				        // set's iteration order.
				        Long[] aiID = aiReader.getSequences(new Long[size],"T_AI_BizVoucher",size);
				        int i = 0;
						for(Object billid : allIDs) {
							Long aiVchID = aiID[i];		
					        billAiVchMap.put(billid + BillTemplateSplit + taskContext.getTemplate().getId(), aiVchID);
					        i++;
						}
						
						// GL IDs are consumed in order only for GL vouchers whose ID is still 0;
						// vouchers that already hold an ID keep it.
						Long[] glID = VchPlugProxy.genarateGlVoucherId(size, taskResult.getNewGLVouchers().size(), taskContext);
						Map<String, BizVoucher> bizMap = taskResult.getNewBizVouchers();
						Collection<GLVoucher> glVchs = taskResult.getNewGLVouchers().values();
						int j = 0;
						// Each business voucher's bill is mapped, under the GL voucher's template,
						// to that GL voucher's ID, so bills merged into one GL voucher share one
						// GL ID.
						for(Map.Entry<String, String> bgmEntry : bizGLMap.entrySet()) {
							BizVoucher bv = bizMap.get(bgmEntry.getKey());
							// Mappings whose business voucher is no longer in this result are
							// skipped.
							if(bv == null) {
								continue;
							}
							long billid = bv.getSourceBillId();
							for(GLVoucher gv : glVchs) {
								if(gv.getTmpGuid().equalsIgnoreCase(bgmEntry.getValue())) {
									if(gv.getId() == 0) {
										Long glVchID = glID[j++];
                                        billGLVchMap.put(billid + BillTemplateSplit + gv.getTemplateId(), glVchID);
                                        gv.setId(glVchID);
									}else {
									    billGLVchMap.put(billid + BillTemplateSplit + gv.getTemplateId(), gv.getId());
									}
									
									break;
								}
							}
						}
					}else {
						// Single union type with several bills: one business ID and one GL ID per
						// bill, both keyed by bill and the current template.
						SequenceReader aiReader = new SequenceReader(new DBRoute("ai"));
				        Long[] aiID = aiReader.getSequences(new Long[size],"T_AI_BizVoucher",size);
				        Long[] glID = VchPlugProxy.genarateGlVoucherId(size, size, taskContext);
				        int i = 0;
						for(Object billid : allIDs) {
							Long aiVchID = aiID[i];
							Long glVchID = glID[i];							
					        billAiVchMap.put(billid + BillTemplateSplit + taskContext.getTemplate().getId(), aiVchID);
	                        billGLVchMap.put(billid + BillTemplateSplit + taskContext.getTemplate().getId(), glVchID);
					        i++;
						} 
					}
			        // Written back, even when just created, so later tasks of the transaction find
			        // these IDs.
			        CacheHelper.setBillAiVchIdMap(context.getTransId(), billAiVchMap);
			        CacheHelper.setBillGLVchIdMap(context.getTransId(), billGLVchMap);
			        
					// A single-bill task continues the cached AI entry sequence; the multi-bill
					// overload numbers business-voucher entries from 1.
					if(size == 1) {
						Object billid = taskContext.getSrcBillIds().get(0);
                        beforeSaveGroupEntries((Long)(billid),billAiVchMap.get(billid + BillTemplateSplit + taskContext.getTemplate().getId()),
                        		billGLVchMap.get(billid + BillTemplateSplit + taskContext.getTemplate().getId()),
                        		CacheHelper.getAiEntrySeqMap(context.getTransId()), CacheHelper.getGLEntrySeqMap(context.getTransId()));
                    }else {
                        beforeSaveGroupEntries(billAiVchMap ,billGLVchMap,
                        		CacheHelper.getGLEntrySeqMap(context.getTransId()));
                    }
					// Runs after the IDs and sequence numbers are assigned, so flushed rows carry
					// them.
					saveGLVoucherEntriesMax();
					
					// Rows are converted and then cleared, so the cached result no longer holds
					// them; with Single union and several bills the rows stay and the result is
					// cached after the lock.
					if(multiTaskMerge()) {
						// 收集业务凭证分录，出锁后统一保存
						if(!newBizVouchers.isEmpty()) {
			                for(BizVoucher bizVoucher : newBizVouchers) {
			                	bizentries.addAll(bizVoucher.toDynamicObjectVoucher(taskContext).getDynamicObjectCollection("entryentity"));
			                	bizVoucher.getEntryRows().clear();
			                }
		                }
						setTaskResultToCache();
					}
			    }
				else 
				{
					// Reuse branch: exactly one distinct bill whose IDs an earlier task cached.
					Object billid = taskContext.getSrcBillIds().get(0);
					Long aiVchID = billAiVchMap.get(billid + BillTemplateSplit + taskContext.getTemplate().getId());
					Long glVchID = billGLVchMap.get(billid + BillTemplateSplit + taskContext.getTemplate().getId());
					Collection<GLVoucher> gvList = taskResult.getNewGLVouchers().values();
					Iterator<GLVoucher> iterator = gvList.iterator();
					Set<String> removeGLTmpIDs = new HashSet<String>(1);
					boolean bigGLVoucher = false;
					// A GL voucher is dropped, and its tmpGuid noted, when another successful task
					// built its bill with a different template; the scan ends at the first voucher
					// with 1000 or more rows.
					while(iterator.hasNext()) {
						GLVoucher glVoucher = iterator.next();
						if(!isEqualesTpl(glVoucher)) {
						    iterator.remove();	
						    removeGLTmpIDs.add(glVoucher.getTmpGuid());
							continue;
						}
						Object[] entryArray = glVoucher.getEntryRows().toArray();
						if(entryArray.length >= 1000) {
							bigGLVoucher = true;
							break;
						}
					}
	
					// Business vouchers that point at a dropped GL voucher are removed as well,
					// keeping the two maps consistent.
					Map<String, String> bizToGL = taskResult.getBizGroupToGlMap();
					for (Map.Entry<String, String> mem : bizToGL.entrySet()) {
						if(removeGLTmpIDs.contains(mem.getValue())) {
							taskResult.getNewBizVouchers().remove(mem.getKey());
						}
					}
					
					// Pre-merging also starts once 500 or more successful tasks are cached for the
					// book, folding them into this task's result.
					if(bigGLVoucher || CacheHelper.getBookSuccessTaskIds(context.getTransId(), 
							taskContext.getBookInfo().getBookId()).size() >= 500) {
						preMerge();
					}
					
					// 为业务凭证和总账凭证ID赋值
					if(glVchID != null) {
						beforeSaveGroupEntries((Long)(billid), aiVchID, glVchID, CacheHelper.getAiEntrySeqMap(context.getTransId()),
		                		CacheHelper.getGLEntrySeqMap(context.getTransId()));
					}
					
					saveGLVoucherEntriesMax();
										
					// 收集业务凭证分录，出锁后统一保存
					if(!newBizVouchers.isEmpty()) {
		                for(BizVoucher bizVoucher : newBizVouchers) {
		                	bizentries.addAll(bizVoucher.toDynamicObjectVoucher(taskContext).getDynamicObjectCollection("entryentity"));
		                	bizVoucher.getEntryRows().clear();
		                }
	                }
					setTaskResultToCache();
			    }
			}
			// All collected rows are saved in one call, using the org and period of the first new
			// business voucher.
			if(!bizentries.isEmpty()) {
				BizVoucher gv = newBizVouchers.iterator().next();
				VoucherSaveHelper.saveBizVoucherEntries(gv.getOrgId(), gv.getPeriodId(), bizentries);
			}
			if(!multiTaskMerge()) {
				// With Single union and several bills, the result is cached only here, after the
				// lock.
				setTaskResultToCache();
			}
		}
	    else 
	    {
			setTaskResultToCache();
	    }
		
		// The task that finds the book complete merges every cached result; the others set their
		// result to skip the next action.
		synchronized (lock) {
			context.getProgresser().FinishTask(); 
			context.getReporter().FinishTask();
	    	
	    	if(taskContext.getBuildVchContext().getProgresser().isBookCompleted())
	    	{
	    		DoMerge(); 
	    	}
	    	else
	    	{
	    		taskResult.setSkipNextAction(true);
	    	}
		};		
	}
	
	// 分录数达到100000条的总账凭证，先把分录存入数据库并清空
	private void saveGLVoucherEntriesMax() {
		// Only vouchers with 100000 or more rows are flushed; smaller ones keep their rows for the
		// normal save.
		Collection<GLVoucher> gvList = taskResult.getNewGLVouchers().values();
		for(GLVoucher glVoucher : gvList) {
			List<GLVoucherEntry> entryRows = glVoucher.getEntryRows();
			int size = entryRows.size();
			if(size >= 100000) {
		    	/** 合并大凭证 需要对分录进行入库
			    * 1). 处理现金流量项目
			    * 2). 分录存入数据库
			    * 3). 更新分录序号缓存
			    * 4). 累计本次保存数据的借贷金额
			    */
			   processCashFlowItem(glVoucher);
			   // 获取保存数据存入数据库
			   DynamicObject glD = VchPlugProxy.getGlvoucherDynamicObject(glVoucher, taskContext);
			   // A null dynamic object saves nothing, yet the sequence and totals still advance
			   // and the rows are still cleared.
			   if (glD != null) {
				   VoucherSaveHelper.saveGLVoucherEntries(glVoucher.getOrgId(), glVoucher.getPeriodId(),
						glD.getDynamicObjectCollection("entries"));
			   }
			   Map<Long, Integer> glEntrySeqMap = CacheHelper.getGLEntrySeqMap(context.getTransId());
			   Integer mapGLSeq = glEntrySeqMap.get(glVoucher.getId());
		       // Next GL entry number continues after the flushed batch; e.g. a first flush of
		       // 100000 rows with no cached value stores 1 + 100000 = 100001.
		       int glseq = mapGLSeq == null ? 1 : mapGLSeq.intValue();
		       glEntrySeqMap.put(glVoucher.getId(), glseq + size);
		       CacheHelper.setGLEntrySeqMap(context.getTransId(), glEntrySeqMap);
		       
		       // 合计分录新增借贷金额
		       BigDecimal debitLoc = BigDecimal.ZERO;
			   BigDecimal creditLoc = BigDecimal.ZERO;
			   // Totals go into the _saved amounts before the rows are cleared, because cleared
			   // rows can't be summed later; beforeSaveGroupEntries adds these saved amounts to
			   // the totals of the remaining rows.
			   for(GLVoucherEntry entry : glVoucher.getEntryRows()) {
				   debitLoc = debitLoc.add(entry.getLocalDebit());
				   creditLoc = creditLoc.add(entry.getLocalCredit());
			   }
			   glVoucher.setCreditlocamount_saved(creditLoc.add(glVoucher.getCreditlocamount_saved()));
			   glVoucher.setDebitlocamount_saved(debitLoc.add(glVoucher.getDebitlocamount_saved()));
			   glVoucher.getEntryRows().clear();
			   // Tells processCashFlowItem to carry the all-not-cash and all-not-sunyi flags into
			   // the next flush.
			   glVoucher.setPreSaveEntry(true);
			}
		}
	}
	
	/**
	 * 清除现金类科目分录的现金流量项目，并记录是否全部非现金科目、全部非损益科目
	 * @param glVoucher
	 */
	private void processCashFlowItem(GLVoucher glVoucher) {
	    // Flags start true and can only turn false; on later flushes they carry over, so they
	    // cover every row saved so far and not just this batch.
	    boolean allNotCash = true;
	    boolean allNotSunyi = true;
	    // 非第一次处理了
	    if(glVoucher.isPreSaveEntry()) {
	    	allNotCash = glVoucher.isAllNotCash();
	    	allNotSunyi = glVoucher.isAllNotSunyi();
	    }
	    
        List<GLVoucherEntry> allRows = glVoucher.getEntryRows();	    

	    for (GLVoucherEntry row : allRows) {
	        // isAmount is true when both local amounts are zero; only cash-account rows with a
	        // nonzero amount lose their cash flow item fields and clear allNotCash.
	        boolean isAmount = BuildHelper.isEquals(row.getLocalDebit(), BigDecimal.ZERO) && BuildHelper.isEquals(row.getLocalCredit(), BigDecimal.ZERO);
	        if (row.isCashAcct() && !isAmount) {
	            allNotCash = false;
	            row.setMaincfitemID(0L);
	            row.setMaincfamount(BigDecimal.ZERO);
	            row.setMaincfassgrp(0L);
	            row.setSupcfitemID(0L);
	            row.setSupcfamount(BigDecimal.ZERO);
	        }
	        // Account loaded per row by its ID; any row on an account flagged isIssunyi clears
	        // allNotSunyi.
	        AccountView loadAccount = BaseDataLoader.loadAccount(context, row.getAccountId());
	        if(loadAccount.isIssunyi()) {
	            allNotSunyi = false;	        	
	        }
	    }
	    glVoucher.setAllNotCash(allNotCash);
	    glVoucher.setAllNotSunyi(allNotSunyi);
	}

	/**
	 * True for tasks with one source bill or a template union type other than Single; Single union
	 * with several bills takes the per-bill ID path and is cached outside the lock.
	 */
	private boolean multiTaskMerge() {
		return taskContext.getSrcBillIds().size() == 1 || GLVoucherUnionType.Single.getValue() != taskContext.getTemplate().getUnionType().getValue();
	}
	
	/**
	 * Caches the result under the task ID and adds the task to the book's success set, which
	 * DoMerge, preMerge and isEqualesTpl read.
	 */
	private void setTaskResultToCache() {
		taskResult.setGroupEntryName(taskContext.getGroupEntryName());
		CacheHelper.putTaskResult(context.getTransId(), taskContext.getTaskId(), taskResult);
		CacheHelper.addBookSuccessTaskIds(context.getTransId(), taskContext.getBookInfo().getBookId(), taskContext.getTaskId());
	}
	
	/**
	 * Gives the cached IDs to the business voucher of billID built with the current template and
	 * to its GL voucher, found through bizGroupToGlMap. It returns without change if either
	 * voucher set is empty or no business voucher matches; findAny().get() throws
	 * NoSuchElementException if the mapped GL voucher is absent. Sequences default to 1, and the
	 * AI sequence advances by the row count (start 1, 5 rows, stores 6). This method never writes
	 * the GL sequence map.
	 */
	private void beforeSaveGroupEntries(Long billID,Long aiVchID, Long glVchID, Map<Long, Integer> aiEntrySeqMap, Map<Long, Integer> glEntrySeqMap) {
		Collection<BizVoucher> newBizVouchers = taskResult.getNewBizVouchers().values();
		Collection<GLVoucher> newGLVouchers = taskResult.getNewGLVouchers().values();
		if(newBizVouchers.isEmpty() || newGLVouchers.isEmpty()) {
			return;
		}
		BizVoucher bizVoucher = null;
		GLVoucher glVoucher = null;
		
		for(Map.Entry<String, BizVoucher> bizMapEntry : taskResult.getNewBizVouchers().entrySet()) {
			BizVoucher bv = bizMapEntry.getValue();
			if(billID.equals(bv.getSourceBillId()) && bv.getTemplateId().equalsIgnoreCase(taskContext.getTemplate().getId())) {
				bizVoucher = bv;
				glVoucher = newGLVouchers.stream().filter(gv -> gv.getTmpGuid().equalsIgnoreCase(taskResult.getBizGroupToGlMap().get(bizMapEntry.getKey()))).findAny().get();
				break;
			}
		}
		if(bizVoucher == null || glVoucher == null) {
			return;
		}
		bizVoucher.setId(aiVchID);
		glVoucher.setId(glVchID);
		bizVoucher.setBuildGlVoucher(true);
		bizVoucher.setGlVoucherId(glVoucher.getId());
		// The description comes from the first entry row, so the GL voucher needs at least one row
		// here.
		glVoucher.setVdescription(glVoucher.getEntryRows().get(0).getDescription());
		
		// With no cached AI sequence map, both maps start empty and each sequence starts at 1.
		if(aiEntrySeqMap == null) {
			aiEntrySeqMap = new HashMap<Long,Integer>();
			glEntrySeqMap = new HashMap<Long,Integer>();
		}
		
		Integer mapAiSeq = aiEntrySeqMap.get(aiVchID);
		int aiseq = mapAiSeq == null ? 1 : mapAiSeq.intValue();
		Integer mapGLSeq = glEntrySeqMap.get(glVchID);
		int glseq = mapGLSeq == null ? 1 : mapGLSeq.intValue();
		
		// 设置单据分录内码及序号（用于入库）
		setVoucherEntryId("ai", bizVoucher, "T_AI_BizVoucherEntry", aiVchID, aiseq);
		
		// GL entries are numbered through VchPlugProxy, not through setVoucherEntryId.
		VchPlugProxy.setVoucherEntryId("gl", glVoucher, glVchID, glseq, taskContext);
		aiEntrySeqMap.put(aiVchID,aiseq + bizVoucher.getEntryRows().size());
		
		CacheHelper.setAiEntrySeqMap(context.getTransId(), aiEntrySeqMap);
		BigDecimal debitLoc = BigDecimal.ZERO;
	    BigDecimal creditLoc = BigDecimal.ZERO;
	    for(GLVoucherEntry entry : glVoucher.getEntryRows()) {
           debitLoc = debitLoc.add(entry.getLocalDebit());
     	   creditLoc = creditLoc.add(entry.getLocalCredit());
        }
		// Totals cover the current rows plus amounts already flushed by saveGLVoucherEntriesMax.
		glVoucher.setDebitlocamount(debitLoc.add(glVoucher.getDebitlocamount_saved()));
	    glVoucher.setCreditlocamount(creditLoc.add(glVoucher.getCreditlocamount_saved()));
	}
	
	/**
	 * Multi-bill version. Each business voucher gets the AI ID cached for its bill and template
	 * and is linked to the GL ID cached for its GL voucher's bill and template; its entries are
	 * numbered from 1. Each GL voucher then gets its ID, a description from its first row when
	 * present, entries numbered from the cached GL sequence (default 1), and totals that include
	 * flushed amounts. A key missing from either map makes longValue() throw NullPointerException.
	 */
	private void beforeSaveGroupEntries(Map<String, Long> billAiVchMap, Map<String, Long> billGLVchMap, Map<Long, Integer> glEntrySeqMap) {
		if(glEntrySeqMap == null) {
			glEntrySeqMap = new HashMap<Long,Integer>();
		}
		    
        // 计算每个业务凭证分录的序号，总账凭证分录的序号
		Map<Long, BizVoucher> bizVchMap = new HashMap<>(taskResult.getNewBizVouchers().size());
		for(BizVoucher bv : taskResult.getNewBizVouchers().values()) {
			bizVchMap.put(bv.getSourceBillId(), bv);
		}
		if(bizVchMap.isEmpty()) {
			return;
		}
		
		Collection<GLVoucher> newGLVouchers = taskResult.getNewGLVouchers().values();
		Map<String, String> bizToGL = taskResult.getBizGroupToGlMap();
		
		// GL vouchers indexed by tmpGuid, the value side of bizGroupToGlMap.
		Map<String, GLVoucher> glVchs = new HashMap<>(newGLVouchers.size());
		for(GLVoucher glVoucher : newGLVouchers) {
			glVchs.put(glVoucher.getTmpGuid(), glVoucher);
		}
		long aiVchID;
		long glVchID;
		String glVchTmpID;
		BizVoucher bizVoucher;
		
		for(BizVoucher bv : taskResult.getNewBizVouchers().values()) {
			bizVoucher = bv; 
			glVchTmpID = bizToGL.get(bv.getTmpGuid());
			aiVchID = billAiVchMap.get(bizVoucher.getSourceBillId() + BillTemplateSplit + bizVoucher.getTemplateId()).longValue();
			bizVoucher.setId(aiVchID);
			bizVoucher.setBuildGlVoucher(true);
			
			GLVoucher glVoucher = glVchs.get(glVchTmpID);
			bizVoucher.setGlVoucherId(billGLVchMap.get(glVoucher.getSourceBillId() + BillTemplateSplit + glVoucher.getTemplateId()).longValue());
			
			setVoucherEntryId("ai", bizVoucher, "T_AI_BizVoucherEntry", aiVchID, 1);
		}
		for(GLVoucher glVoucher : newGLVouchers) {
			glVchID = billGLVchMap.get(glVoucher.getSourceBillId() + BillTemplateSplit + glVoucher.getTemplateId()).longValue();
			glVoucher.setId(glVchID);
			if(glVoucher.getEntryRows().size() > 0) {
				glVoucher.setVdescription(glVoucher.getEntryRows().get(0).getDescription());
			}
			
			Integer mapGLSeq = glEntrySeqMap.get(glVchID);
        	int glseq = mapGLSeq == null ? 1 : mapGLSeq.intValue();
			VchPlugProxy.setVoucherEntryId("gl", glVoucher, glVchID, glseq, taskContext);
			
			BigDecimal debitLoc = BigDecimal.ZERO;
		    BigDecimal creditLoc = BigDecimal.ZERO;
		    for(GLVoucherEntry entry : glVoucher.getEntryRows()) {
                debitLoc = debitLoc.add(entry.getLocalDebit());
         	    creditLoc = creditLoc.add(entry.getLocalCredit());
            }
			glVoucher.setDebitlocamount(debitLoc.add(glVoucher.getDebitlocamount_saved()));
		    glVoucher.setCreditlocamount(creditLoc.add(glVoucher.getCreditlocamount_saved()));
		}
	}
	
	/**
	 * Folds every cached successful task result into the book result and merges the tasks' error
	 * reports. Without entry grouping, it then removes zero rows and drops vouchers left empty,
	 * and logs the final counts.
	 */
	private void DoMerge() {
		WriteInfoLog(ResManager.loadKDString("本账簿下，全部任务都已经处理完毕，开始合并处理结果", "MergeBookTasksResult_1", "fi-ai-mservice", new Object[0]));
		
    	// 合并所有的任务
    	Set<String> succTasks = CacheHelper.getBookSuccessTaskIds(context.getTransId(), taskContext.getBookInfo().getBookId());
    	// Copied to a list so the same task IDs drive both the merge loop and the report merge.
    	List<String> taskIds = new ArrayList<>(succTasks);
    	for(String taskId : taskIds) {
    		SingleTaskResult oneTaskResult = CacheHelper.getTaskResult(context.getTransId(), taskId);
    		MergeOneTaskResult(oneTaskResult);
    	}
    	
    	// 合并各任务的错误报告
    	context.getReporter().MergeTaskReport(taskIds, taskResult.getBookResult().getDapTrackers());
    	
    	if(taskContext.getGroupEntryName() == null) {
	    	// 剔除无效的凭证（合并后分录金额全部为0）
	    	Set<GLVoucherGroupKey> toRemoveKeys = new HashSet<>();
	    	Map<String, String> bizGroupToGlMap = taskResult.getBookResult().getBizGroupToGlMap();
	    	for(Map.Entry<GLVoucherGroupKey, GLVoucher> vchItem : taskResult.getBookResult().getGlVouchers().entrySet()) {
	    		GLVoucher glVoucher = vchItem.getValue();
	    		// Zero rows are removed only when the org's zero-amount system parameter returns
	    		// false.
	    		if(!DapBuildVoucherCommonUtil.getSystemParamsForZeroAmount(glVoucher.getOrgId())) {
		    		DelZeroAmountRows(glVoucher);
		    		
		    		// A voucher left with no rows is dropped together with each business voucher
		    		// from the same source bill or grouped into it, and an Amount error is
		    		// reported for its bill.
		    		if(glVoucher.getEntryRows().isEmpty()) {
		    			toRemoveKeys.add(vchItem.getKey());
		    			Iterator<BizVoucher> bizVit = taskResult.getBookResult().getNewBizVouchers().values().iterator();
		    			while(bizVit.hasNext()) {
		    				BizVoucher bv = bizVit.next();
		    				boolean isMergeGl = Objects.equals(bizGroupToGlMap.get(bv.getTmpGuid()), glVoucher.getTmpGuid());
		    				if(bv.getSourceBillId() == glVoucher.getSourceBillId() || isMergeGl) {
		    					bizVit.remove();
		    				}
		    			}
		    			context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), glVoucher.getSourceBillId(), null, 
		    					taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), VoucherCheckItem.Amount, 
		    					VoucherErrLevel.Error, ResManager.loadKDString("合并后分录金额全部为0", "MergeBookTasksResult_2", "fi-ai-mservice", new Object[0]), taskContext.getBuildType(), 
		    					taskContext.getBookInfo().getBuildVoucherType().getValue()+"");
		    		}
	    		}
	    	}
	    	// Keys are removed after the loop so the map isn't changed while its entry set is
	    	// being iterated.
	    	for(GLVoucherGroupKey key : toRemoveKeys) {
	    		taskResult.getBookResult().getGlVouchers().remove(key);
	    	}
    	}
		// Counts are the business and GL vouchers remaining in the book result after merging and
		// removal.
		String message = ResManager.loadKDString("本账簿下，共创建{0}张业务凭证，合并为{1}张总账凭证", "MergeBookTasksResult_3", "fi-ai-mservice", new Object[0]);
		message = MessageFormat.format(message, taskResult.getBookResult().getNewBizVouchers().size(), taskResult.getBookResult().getGlVouchers().size());
		context.getLogger().info(taskContext.getBookInfo().getBookId(), message);
	}
	
	/**
	 * Folds each other successful cached task that used entry grouping into this task's result.
	 * Those tasks' cached results are then cleared and the tasks dropped from the success set and
	 * the progresser, so DoMerge doesn't merge them again. Tasks without a group entry name, and
	 * this task itself, stay in the set.
	 */
	private void preMerge() {
		// 把其他已成功的任务合并到当前任务
    	List<String> taskIds = context.getProgresser().getBookTaskIds(taskContext.getBookInfo());
    	Set<String> succTasks = CacheHelper.getBookSuccessTaskIds(context.getTransId(), taskContext.getBookInfo().getBookId());
    	for(String taskId : taskIds) {
    		if(!succTasks.contains(taskId)) {
    			continue;
    		}
    		SingleTaskResult oneTaskResult = CacheHelper.getTaskResult(context.getTransId(), taskId);
    		if(oneTaskResult.getGroupEntryName() != null && !taskContext.getTaskId().equalsIgnoreCase(taskId)) {
    			// A task with no business vouchers adds nothing but is still cleared and removed.
    			if(oneTaskResult.getNewBizVouchers().size() > 0) {
    				mergeOneTaskResultToCurrentTask(oneTaskResult);
    			}
	    		CacheHelper.clearTaskResult(context.getTransId(), taskId);
	    		succTasks.remove(taskId);
	    		context.getProgresser().removeTask(taskContext.getBookInfo().getBookId(), taskId);
    		}
    	}
    	// The reduced set is written back so the cache reflects the removals.
    	CacheHelper.putBookSuccessTaskIds(context.getTransId(), taskContext.getBookInfo().getBookId(), succTasks);
    
    	if(taskContext.getGroupEntryName() == null) { 
	    	// 剔除无效的凭证（合并后分录金额全部为0）
	    	Set<GLVoucherGroupKey> toRemoveKeys = new HashSet<>();
	    	Map<String, String> bizGroupToGlMap = taskResult.getBookResult().getBizGroupToGlMap();
	    	for(Map.Entry<GLVoucherGroupKey, GLVoucher> vchItem : taskResult.getBookResult().getGlVouchers().entrySet()) {
	    		GLVoucher glVoucher = vchItem.getValue();
	    		DelZeroAmountRows(glVoucher);
	    		
	    		if(glVoucher.getEntryRows().isEmpty()) {
	    			toRemoveKeys.add(vchItem.getKey());
	    			Iterator<BizVoucher> bizVit = taskResult.getBookResult().getNewBizVouchers().values().iterator();
	    			while(bizVit.hasNext()) {
	    				BizVoucher bv = bizVit.next();
	    				boolean isMergeGl = Objects.equals(bizGroupToGlMap.get(bv.getTmpGuid()), glVoucher.getTmpGuid());
	    				if(bv.getSourceBillId() == glVoucher.getSourceBillId() || isMergeGl) {
	    					bizVit.remove();
	    				}
	    			}
	    			
	    			context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), glVoucher.getSourceBillId(), null, 
	    					taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), VoucherCheckItem.Amount, 
	    					VoucherErrLevel.Error, ResManager.loadKDString("合并后分录金额全部为0", "MergeBookTasksResult_2", "fi-ai-mservice", new Object[0]), taskContext.getBuildType(), 
	    					taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
	    		}
	    	}
	    	for(GLVoucherGroupKey key : toRemoveKeys) {
	    		taskResult.getBookResult().getGlVouchers().remove(key);
	    	}
    	}
		// Logs how many business and GL vouchers the book result currently holds.
		String message = ResManager.loadKDString("本账簿下，共创建{0}张业务凭证，合并为{1}张总账凭证", "MergeBookTasksResult_3", "fi-ai-mservice", new Object[0]);
		message = MessageFormat.format(message, taskResult.getBookResult().getNewBizVouchers().size(), taskResult.getBookResult().getGlVouchers().size());
		context.getLogger().info(taskContext.getBookInfo().getBookId(), message);
	}
	
	/**
	 * Merges another task's result into this task's own result, not the book result. Duplicates by
	 * bill are removed first. Business vouchers, history, mappings, deletion IDs and trackers are
	 * then added, and GL vouchers with the same group key are combined row by row.
	 */
	private void mergeOneTaskResultToCurrentTask(SingleTaskResult oneTaskResult) {
		SingleTaskResult thisResult = taskResult;
		
		// 剔除已经存在的单据
		removeDuplicateVouchers(oneTaskResult, thisResult.getDapTrackers());

		thisResult.getNewBizVouchers().putAll(oneTaskResult.getNewBizVouchers());
		for(Map.Entry<Object, List<BizVoucher>> entry : oneTaskResult.getHistBizVouchers().entrySet()) {
			// Only the first history voucher of each list is kept, re-keyed by its tmpGuid, and
			// only when that tmpGuid has a GL mapping and isn't already present.
			BizVoucher histBizVoucher = entry.getValue().get(0);
			String tmpGuid = histBizVoucher.getTmpGuid();
			if(oneTaskResult.getBizGroupToGlMap().containsKey(tmpGuid) && !thisResult.getHistBizVouchers().containsKey(tmpGuid)) {
				List<BizVoucher> list = new ArrayList<>();
				list.add(histBizVoucher);
				thisResult.getHistBizVouchers().put(tmpGuid, list);
			}
		}
		thisResult.getBizGroupToGlMap().putAll(oneTaskResult.getBizGroupToGlMap());
		thisResult.getSecondBillId().putAll(oneTaskResult.getSecondBillId());
		log.info("mergeOneTaskResultToCurrentTask---size:"+oneTaskResult.getSecondBillId());
		thisResult.getDelBizVoucherIds().addAll(oneTaskResult.getDelBizVoucherIds());
		thisResult.getDapTrackers().putAll(oneTaskResult.getDapTrackers());
		
		for(Map.Entry<GLVoucherGroupKey, GLVoucher> entry : oneTaskResult.getNewGLVouchers().entrySet()) {
			// Same group key: entry group keys are rebuilt for both vouchers with unionHelper so
			// matching rows can be combined.
			if(thisResult.getNewGLVouchers().containsKey(entry.getKey())) {
				GLVoucher oldVoucher = thisResult.getNewGLVouchers().get(entry.getKey());
				GLVoucher newVoucher = entry.getValue();
				
				Map<GLVoucherEntryGroupKey,GLVoucherEntry> oldRows = BuildVoucherUtils.rebuildEntryGroupKey(oldVoucher, unionHelper);
				Map<GLVoucherEntryGroupKey,GLVoucherEntry> newRows = BuildVoucherUtils.rebuildEntryGroupKey(newVoucher, unionHelper);
				MergeOneVoucher(oldVoucher,oldRows,newVoucher,newRows);
				
				// 替换原来的总账凭证分组ID
				Map<String, String> bgMap = thisResult.getBizGroupToGlMap();
		    	Map<String, String> newValueMap = new HashMap<>();
		    	for(Map.Entry<String, String> bgEntry : bgMap.entrySet()) {
		    		if(bgEntry.getValue().equalsIgnoreCase(newVoucher.getTmpGuid())) {
		    			newValueMap.put(bgEntry.getKey(), oldVoucher.getTmpGuid());
		    		}
		    	}
		    	bgMap.putAll(newValueMap);
			}else {
				GLVoucher glVoucher = entry.getValue();				
			    thisResult.getNewGLVouchers().put(entry.getKey(), glVoucher);
			}
		}
	}
	
	/**
	 * Folds one cached task result into the book result. Unlike mergeOneTaskResultToCurrentTask,
	 * it reuses the book's stored row index for the existing voucher and stores history vouchers
	 * directly. It also merges custom keys and relationship source bills, and records in
	 * glGroupToGlMap which tmpGuid each incoming GL voucher ended up in.
	 */
	private void MergeOneTaskResult(SingleTaskResult oneTaskResult) {
		SingleBookResult bookResult = taskResult.getBookResult();
		
		// 剔除已经存在的单据
		removeDuplicateVouchers(oneTaskResult, bookResult.getDapTrackers());
		
		bookResult.getNewBizVouchers().putAll(oneTaskResult.getNewBizVouchers());
		for(Map.Entry<Object, List<BizVoucher>> entry : oneTaskResult.getHistBizVouchers().entrySet()) {
			BizVoucher histBizVoucher = entry.getValue().get(0);
			String tmpGuid = histBizVoucher.getTmpGuid();
			if(oneTaskResult.getBizGroupToGlMap().containsKey(tmpGuid) && !bookResult.getHistBizVouchers().containsKey(tmpGuid)) {
				bookResult.getHistBizVouchers().put(tmpGuid, histBizVoucher);
			}
		}
		bookResult.getBizGroupToGlMap().putAll(oneTaskResult.getBizGroupToGlMap());
		bookResult.getSecondBillId().putAll(oneTaskResult.getSecondBillId());
		bookResult.getCustomKey().putAll(oneTaskResult.getCustomKey());
		bookResult.getRelationshipSourcebillcol().addAll(oneTaskResult.getRelationshipSourcebillcol());
		if(taskContext.getShowInfo()) {
			log.info("--DAP--oneTaskResult.customkey.size:"+oneTaskResult.getCustomKey().size());
		}
		if(taskContext.getShowInfo()) {
			log.info("--DAP--bookResult.customkey.size:"+bookResult.getCustomKey().size());
		}
		log.info("mergeOneTaskResultToCurrentTask---size:"+oneTaskResult.getSecondBillId());
		bookResult.getDelBizVoucherIds().addAll(oneTaskResult.getDelBizVoucherIds());

		WriteInfoLog(String.format(ResManager.loadKDString("合并DAP关系进入BookResult前 oneTaskResult.getDapTrackers()：%s", "MergeBookTasksResult_4", "fi-ai-mservice", new Object[0]),oneTaskResult.getDapTrackers().size()));
		bookResult.getDapTrackers().putAll(oneTaskResult.getDapTrackers());
		WriteInfoLog(String.format(ResManager.loadKDString("合并DAP关系进入BookResult后 bookResult.getDapTrackers()：%s", "MergeBookTasksResult_5", "fi-ai-mservice", new Object[0]),bookResult.getDapTrackers().size()));

		for(Map.Entry<GLVoucherGroupKey, GLVoucher> entry : oneTaskResult.getNewGLVouchers().entrySet()) {
			if(bookResult.getGlVouchers().containsKey(entry.getKey())) {
				GLVoucher oldVoucher = bookResult.getGlVouchers().get(entry.getKey());
				GLVoucher newVoucher = entry.getValue();
				
				Map<GLVoucherEntryGroupKey,GLVoucherEntry> oldRows = bookResult.getGlVoucherRows().get(oldVoucher);
				Map<GLVoucherEntryGroupKey,GLVoucherEntry> newRows = BuildVoucherUtils.rebuildEntryGroupKey(newVoucher, unionHelper);
				MergeOneVoucher(oldVoucher,oldRows,newVoucher,newRows);
				
				// An absorbed voucher's tmpGuid maps to the survivor's tmpGuid; a newly added
				// voucher maps to itself, so every incoming tmpGuid gets an entry.
				bookResult.getGlGroupToGlMap().put(newVoucher.getTmpGuid(), oldVoucher.getTmpGuid());
			}else {
				GLVoucher glVoucher = entry.getValue();				
				bookResult.getGlVouchers().put(entry.getKey(), glVoucher);
				// Later merges into this voucher update the row index stored here.
				bookResult.getGlVoucherRows().put(glVoucher, BuildVoucherUtils.rebuildEntryGroupKey(glVoucher, unionHelper));
				
				bookResult.getGlGroupToGlMap().put(glVoucher.getTmpGuid(),glVoucher.getTmpGuid());
			}
		}	
	}
	
	/**
	 * Bills already present in trackers, which are keyed by source bill ID, count as done; their
	 * business vouchers and trackers are removed from oneTaskResult. Without entry grouping, their
	 * GL mappings and GL vouchers are removed too. An empty tracker map removes nothing. Example:
	 * trackers hold bill 7, so the task's voucher for bill 7 is dropped and bill 8's stays.
	 */
	private void removeDuplicateVouchers(SingleTaskResult oneTaskResult,Map<Long, DapTracker> trackers) {
		Set<String> existVouherIds = new HashSet<>();
		Set<Long> existBillIds = new HashSet<>();
		Set<Long> hasBills = trackers.keySet();
		
		if(hasBills.size() == 0)
			return;
		
		for(Map.Entry<String, BizVoucher> bizvoucher : oneTaskResult.getNewBizVouchers().entrySet()) {
			if(hasBills.contains(bizvoucher.getValue().getSourceBillId())) {
				existVouherIds.add(bizvoucher.getKey());
				existBillIds.add(bizvoucher.getValue().getSourceBillId());
			}
		}
		
		Set<String> existGlVouherIds = new HashSet<>();
		for(String existVouherId : existVouherIds) {
			oneTaskResult.getNewBizVouchers().remove(existVouherId);
			if(taskContext.getGroupEntryName() == null) {
				existGlVouherIds.add(oneTaskResult.getBizGroupToGlMap().remove(existVouherId));
			}
		}
		
		Set<GLVoucherGroupKey> glKeys = new HashSet<>();
		for(Map.Entry<GLVoucherGroupKey, GLVoucher> entry :oneTaskResult.getNewGLVouchers().entrySet()) {
			if(existGlVouherIds.contains(entry.getValue().getTmpGuid())) {
				glKeys.add(entry.getKey());
			}
		}
		for(GLVoucherGroupKey glkey : glKeys) {
			oneTaskResult.getNewGLVouchers().remove(glkey);
		}
		
		for(Long billid : existBillIds) {
			oneTaskResult.getDapTrackers().remove(billid);
		}
	}
	
	/**
	 * Combines newVoucher into oldVoucher in place: the head through unionHelper, the ID from
	 * newVoucher when it has one, then amounts and rows. A row whose group key is already in
	 * oldRows is merged into it; other rows are appended to both oldRows and the voucher. When
	 * both vouchers had IDs, the cached GL entry sequence moves to the surviving ID and entry IDs
	 * are updated through VchPlugProxy.
	 */
	private void MergeOneVoucher(GLVoucher oldVoucher,Map<GLVoucherEntryGroupKey,GLVoucherEntry> oldRows,GLVoucher newVoucher, Map<GLVoucherEntryGroupKey,GLVoucherEntry> newRows) {
		// 合并表头
		unionHelper.MergeHead(oldVoucher, newVoucher);
		Long oldID = oldVoucher.getId();
        if(newVoucher.getId() != 0L) {
        	oldVoucher.setId(newVoucher.getId());
        }
        
        // 按分录合并时累加金额，预保存时 gl金额存在saved属性中
        if(taskContext.getGroupEntryName() != null) {
			oldVoucher.setCreditlocamount(oldVoucher.getCreditlocamount().add(newVoucher.getCreditlocamount()));
			oldVoucher.setDebitlocamount(oldVoucher.getDebitlocamount().add(newVoucher.getDebitlocamount()));
        }
        oldVoucher.setCreditlocamount_saved(oldVoucher.getCreditlocamount_saved().add(newVoucher.getCreditlocamount_saved()));
        oldVoucher.setDebitlocamount_saved(oldVoucher.getDebitlocamount_saved().add(newVoucher.getDebitlocamount_saved()));
        
		for(Map.Entry<GLVoucherEntryGroupKey,GLVoucherEntry> newItem : newRows.entrySet()) {
			if(oldRows.containsKey(newItem.getKey())) {
				GLVoucherEntry oldEntryRow = oldRows.get(newItem.getKey());
				GLVoucherEntry newEntryRow = newItem.getValue();				
				// 合并分录
				unionHelper.MergeVchEntryRow(oldVoucher, oldEntryRow, newEntryRow);
			}else {
				oldRows.put(newItem.getKey(), newItem.getValue());
				oldVoucher.getEntryRows().add(newItem.getValue());
			}
		}
		
		// 对缓存的分录序号重新覆盖
		if(newVoucher.getId() == 0L || oldID == 0L) {
			return;
		}
		// The sequence map is read through ThreadCache under BigVoucherEntryCache plus the
		// transaction ID, falling back to CacheHelper.
		Map<Long, Integer> glEntrySeqMap = (Map)ThreadCache.get("BigVoucherEntryCache"+ context.getTransId(), () -> CacheHelper.getGLEntrySeqMap(context.getTransId()));
		if(glEntrySeqMap.containsKey(oldID)) {
			Integer mapGLSeq = glEntrySeqMap.get(oldID);
            int glseq = mapGLSeq == null ? 1 : mapGLSeq.intValue();
            // Old value plus merged row count is stored under the new ID; e.g. oldID at 100001
            // with 300 rows gives 100301.
            glEntrySeqMap.put(oldVoucher.getId(), glseq + oldVoucher.getEntryRows().size());
            CacheHelper.setGLEntrySeqMap(context.getTransId(), glEntrySeqMap);
            // 更新总账凭证分录内码
            VchPlugProxy.updateVoucherEntryId(oldVoucher.getId(), oldID, taskContext);
		}
	}
	
	/**
	 * Removes rows whose local debit, local credit and quantity are all zero. It walks from the
	 * last index so a removal doesn't shift rows not yet visited; compareTo treats 0.00 as zero.
	 */
	private void DelZeroAmountRows(GLVoucher glVoucher) {
        BigDecimal zero = new BigDecimal(Integer.toString(0));
        
        int rowCount = glVoucher.getEntryRows().size();
        for(int i = rowCount - 1; i>=0; i--) {
        	GLVoucherEntry row = glVoucher.getEntryRows().get(i);
			boolean isAmount = row.getLocalDebit().compareTo(zero) == 0 && row.getLocalCredit().compareTo(zero) == 0;
			boolean isQty = BuildHelper.isEquals(row.getQty(), BigDecimal.ZERO);
        	if(isAmount && isQty) {
        		glVoucher.getEntryRows().remove(i);
        		continue;
        	}
        }         
    }
	
	/**
	 * Numbers rows from seqStart (e.g. 4 with three rows gives 4, 5, 6) and sets each row's
	 * voucher ID. It then takes one sequence value per row from entryTableName on the given route
	 * as that row's entry ID; with no rows, no sequence is read.
	 */
	private void setVoucherEntryId(String dbRouteKey, IVoucher<?> voucher, String entryTableName, Long voucherID, int seqStart) {
    	WriteInfoLog(ResManager.loadKDString("为总账凭证分录填写内码、序号", "MergeBookTasksResult_6", "fi-ai-mservice", new Object[0]));
    	
    	List<IVoucherEntry> allRows = new ArrayList<>();
    	allRows.addAll(voucher.getEntryRows());

        int seq = seqStart;
    	for(IVoucherEntry row : voucher.getEntryRows()) {
    		row.setSeq(seq);
    		row.setId(voucherID); 
    		seq++;
    	}
    	
        //获取分录ID，填入相关字段
        if(allRows.size() == 0) {
        	return;
        }
        SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
        Long[] entryIds = sReader.getSequences(new Long[allRows.size()],entryTableName,allRows.size());
        for(int i=0; i < entryIds.length; i++) {
        	allRows.get(i).setEntryId(entryIds[i]);
        }
	}
	
	/**
	 * Looks in the other cached successful tasks for a business voucher with this GL voucher's
	 * source bill; the first one found decides, true if it was built with the current template and
	 * false otherwise. Returns true when no other task has that bill.
	 */
	private boolean isEqualesTpl(GLVoucher glVoucher) {
    	Set<String> succTasks = CacheHelper.getBookSuccessTaskIds(context.getTransId(), taskContext.getBookInfo().getBookId());
    	for(String taskId : succTasks) {
    		if(Objects.equals(taskContext.getTaskId(), taskId)) {
    			continue;
    		}
    		SingleTaskResult oneTaskResult = CacheHelper.getTaskResult(context.getTransId(), taskId);
    		Collection<BizVoucher> values = oneTaskResult.getNewBizVouchers().values();
    		for(BizVoucher value : values) {
    			if(Objects.equals(value.getSourceBillId(), glVoucher.getSourceBillId())) {
    				if(Objects.equals(value.getTemplateId(), taskContext.getTemplate().getId())) {
    					return true;
    				}
    				return false;
    			}
    		}
    	}
    	return true;
	}
	
	/**
	 * Public entry that runs the same DoAction.
	 */
	public void doMergeBookTask() {
        DoAction();
    }
}
