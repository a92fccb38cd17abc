/*
 * Works out which selected source bills need business vouchers built for the current book and
 * template, and which related bills are built or read along with them. DoAction loads the ids of
 * existing business vouchers, deletes those whose general-ledger voucher is gone, and groups the
 * rest by source bill id in the result's history map. A bill with no history, or whose history
 * needRebuild accepts, joins the build set, and its old vouchers are queued for deletion. For each
 * bill in that set, related bills are found through bill tracking, a shared field or field pairs,
 * then filtered by only-get-data config, locks and existing voucher status. All state shared
 * between steps lives in the task context and the task result.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.StringUtil;

/**
 * 加载源单的单据id获取已经生成的业务凭证。
 */
public class LoadBizVoucherByBillIdAction extends AbstractSingleTaskAction {

    /**
     * Assigned in DoAction before LoadBizVoucherIds runs, because that method reads the primary
     * key type from it to choose the id column.
     */
    private MainEntityType srcEntityType;
    private static Log log = LogFactory.getLog(LoadBizVoucherByBillIdAction.class);
   
    public LoadBizVoucherByBillIdAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * Copies custom keys and relationship bill types into the result, settles the build set and
     * delete list, collects related bill ids, and then logs a summary.
     */
    @Override
    protected void DoAction() {
        //默认逻辑
    	super.DoAction();

        WriteInfoLog(ResManager.loadKDString("加载源单已经生成好的业务凭证", "LoadBizVoucherByBillIdAction_0", "fi-ai-mservice", new Object[0]));

        // These copies happen first so that later steps and later actions read them from the
        // result.
        taskResult.getCustomKey().putAll(taskContext.getCustomKey());

        taskResult.getRelationshipSourcebillcol().addAll(taskContext.getTemplate().getRelationshipSourcebillcol());

        if (taskContext.getShowInfo())
        	log.info("--DAP--this.taskResult.getCustomKey().size:" + taskResult.getCustomKey().size());

        if (taskContext.getShowInfo())
        	log.info("--DAP--this.taskResult.getCustomKey():" + taskResult.getCustomKey());

        // Must be set before LoadBizVoucherIds, which dereferences it.
        this.srcEntityType = this.taskContext.getSrcEntityType();

        // 加载当前账簿下所选源单已经生成的业务凭证
        List<Long> bizVoucherIds = LoadBizVoucherIds();
        
        // 已生成的历史业务凭证，按源单分组
        Map<Object, List<BizVoucher>> histBizVouchers = this.taskResult.getHistBizVouchers();
        // With no stored vouchers the history map is left as it was, so any selected bill without
        // a key there falls into the build set below.
        if (bizVoucherIds.size() > 0) {
        	if (taskContext.getShowInfo())
        		log.info("加载读取所选源单，当前账簿、期间，已经生成的业务凭证内码：{}", bizVoucherIds);

            IDataEntityType bizVoucherType = OrmUtils.getDataEntityType(BizVoucher.class);
            // 按内码加载业务凭证
            Object[] bizVouchers = BusinessDataServiceHelper.load(bizVoucherIds.toArray(), bizVoucherType);
            List<BizVoucher> notNeedDeleteBizvoucher = new ArrayList<>();
            // 业务凭证关联的gl_voucher如果已经不存在，说明凭证已被删除，业务凭证是脏数据
            // 需要进一步把脏数据的业务凭证删除，业务凭证重新生成
            Set<Long> voucherIds = new HashSet<>(bizVouchers.length);
            // A set keeps each general-ledger voucher id once; ids of 0 from unposted vouchers are
            // included but match no row.
            for (Object item : bizVouchers) {
                voucherIds.add(((BizVoucher) item).getGlVoucherId());
            }
            // The returned list holds only the ids of gl_voucher rows that still exist.
            List<Object> exsitVoucheIds = QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter("id", "in", voucherIds).toArray(), null, -1);
            List<Object> needDeleteBizVoucherIds = new ArrayList<>();
            // 从业务凭证中过滤出有效的业务凭证
            for (Object item : bizVouchers) {
                BizVoucher bizVoucher = (BizVoucher) item;
                Long glVoucherId = bizVoucher.getGlVoucherId();
                // Only a positive id missing from gl_voucher marks a voucher for deletion, so an
                // unposted voucher with id 0 is kept. Example: ids 0 and 123, with 123 not found:
                // the first is kept and the second deleted.
                if (glVoucherId > 0 && !exsitVoucheIds.contains(glVoucherId)) {
                    needDeleteBizVoucherIds.add(bizVoucher.getId());
                } else {
                    notNeedDeleteBizvoucher.add(bizVoucher);
                }
            }
            // Deletion happens here, before any rebuild decision, so a bill whose vouchers are all
            // removed has no history key and is rebuilt below.
            DeleteServiceHelper.delete(bizVoucherType, needDeleteBizVoucherIds.toArray());

            for (BizVoucher bizVoucher : notNeedDeleteBizvoucher) {
                // Each kept voucher gets a fresh random temporary guid for this run.
                bizVoucher.setTmpGuid(UUID.randomUUID().toString());
                // The grouping key comes from the result's handle, so it has to equal the entries
                // of getSrcBillIds for the history lookup below to find them.
                Object billId = this.taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher);
                // 获取单据凭证
                List<BizVoucher> billBizs = histBizVouchers.get(billId);
                if (billBizs == null) {
                    billBizs = new ArrayList<>();
                    histBizVouchers.put(billId, billBizs);
                }
                billBizs.add(bizVoucher);
            }
        }
        
        // 源单id与其关联单据id的对应关系
		Map<Long, Set<Long>> batchSecond = new HashMap<>();
        // A bill with history is rebuilt only if needRebuild agrees; a bill without history is
        // always built.
        for (final Object billId : this.taskContext.getSrcBillIds()) {
            if (this.taskResult.getHistBizVouchers().containsKey(billId)) {
            	List<BizVoucher> billBizs = histBizVouchers.get(billId);
            	// 判断是否生成过凭证的单据是否需要重新生成
                if (needRebuild(billBizs)) {
                    this.taskResult.getSrcBillIdsNeedBuild().add(billId);
                    // 需要把相关凭证删除
                    for (BizVoucher bv : billBizs) {
                        // Every history voucher of a rebuilt bill is queued for deletion, not just
                        // the one needRebuild looked at.
                        this.taskResult.getDelBizVoucherIds().add(bv.getId());
                    }
                }
            } else {
                this.taskResult.getSrcBillIdsNeedBuild().add(billId);
            }
            
            // Related bills are looked up only for bills being built. Both relation paths write
            // the same bill id key into batchSecond, so when both run, the set from the
            // one-to-many path replaces the earlier one.
            if (this.taskResult.getSrcBillIdsNeedBuild().contains(billId)) {
            	// 检查是否与其它单据联动生成凭证，比如付款单可与采购订单联动生成凭证
            	if (StringUtils.isNotBlank(taskContext.getTemplate().getRelationshipSourcebill()) 
            			&& StringUtils.isBlank(taskContext.getTemplate().getSourceField())) {
            		getRelationBill(billId,batchSecond);
            	}
            	// 一对多
            	if (taskContext.getTemplate().getRelationshipSourcebillcol()!= null && taskContext.getTemplate().getRelationshipSourcebillcol().size() > 0) {
            		getRelationBills(billId,batchSecond);
            	}
            }
        }
        if (taskContext.getShowInfo())
        	log.info(ResManager.loadKDString("需要生成凭证的源单集合：{}","LoadBizVoucherByBillIdAction_11", "fi-ai-mservice", new Object[0]), this.taskResult.getSrcBillIdsNeedBuild());
        
        // Sets become lists keyed by the source bill id as a Long, which is the form the result's
        // map holds.
        if (!batchSecond.isEmpty()) {
        	Map<Object, List<Long>> bscol = new HashMap<>();
        	// 将set<Long>值转成list
        	batchSecond.entrySet().stream().forEach(f ->
			bscol.put(f.getKey(), new ArrayList<>(f.getValue())));
        	taskResult.getSecondBillId().putAll(bscol);
        }
        
        // 获取公共字段的单据id
        if (StringUtils.isNotBlank(taskContext.getTemplate().getSourceField()) && StringUtils.isNotBlank(taskContext.getTemplate().getTargetField())) {
        	getCommonField(this.taskResult.getSrcBillIdsNeedBuild());
        }
        // 关联字段联动生成凭证
        if (taskContext.getTemplate().getSourceAndTargetFieldcol() != null && taskContext.getTemplate().getSourceAndTargetFieldcol().size() > 0) {
        	getReCommonField(this.taskResult.getSrcBillIdsNeedBuild());
        }
        
        // 过滤关联单据，排除已生成凭证或被锁定的单据
        if (!taskResult.getSecondBillId().isEmpty())
        	putSecondBillcol(taskResult.getSecondBillId());
        if (taskContext.getShowInfo())
        	log.info(ResManager.loadKDString("需要生成凭证的关联单据集合：{}","LoadBizVoucherByBillIdAction_12", "fi-ai-mservice", new Object[0]), taskResult.getSecondBillId().values());
        if (taskContext.getShowInfo())
        	log.info(ResManager.loadKDString("需要生成凭证的关联单据集合大小：{}","LoadBizVoucherByBillIdAction_13", "fi-ai-mservice", new Object[0]), taskResult.getSecondBillId().size());
        // Placeholder 1 is the number of source bills with kept history, not a voucher count, and
        // placeholder 2 counts voucher ids queued for deletion. MessageFormat groups large
        // numbers, so 1000 prints as 1,000.
        String message = ResManager.loadKDString("共有{0}张源单，已生成{1}张业务凭证（其中{2}张需要重新生成），本次需要处理{3}张源单", "LoadBizVoucherByBillIdAction_1","fi-ai-mservice", new Object[0]);
        message = MessageFormat.format(message,this.taskContext.getSrcBillIds().size(),this.taskResult.getHistBizVouchers().size(),this.taskResult.getDelBizVoucherIds().size(), this.taskResult.getSrcBillIdsNeedBuild().size());
        WriteInfoLog(message);
        if (taskContext.getShowInfo())
        	log.info("--DAP--" + message);
    }

    /**
     * Book id and source bill number go in as bound parameters, while the selected ids are written
     * into an IN list. String keys use fstrsourcebillid with single quotes doubled, so O'Brien
     * becomes 'O''Brien'. Numeric keys are joined with commas against fsourcebillid.
     */
    private List<Long> LoadBizVoucherIds() {
        StringBuilder sqlReadBDInfo = new StringBuilder();
        sqlReadBDInfo.append("select fid from t_ai_bizvoucher ");
        sqlReadBDInfo.append("where fbookid = ? and fsourcebill = ? ");
        Object[] params = new Object[2];
        params[0] = this.taskContext.getBookInfo().getBookId();
        params[1] = this.taskContext.getSourceBill().getEntityNumber();
        if (this.srcEntityType.getPrimaryKey() instanceof VarcharProp) {
            // 字符串主键拼入SQL前转义单引号
            List<String> escapedIds = new ArrayList<>();
            for (Object srcBillId : this.taskContext.getSrcBillIds()) {
                escapedIds.add(srcBillId == null ? null : srcBillId.toString().replace("'", "''"));
            }
            String idString = StringUtils.join(escapedIds.toArray(), "','");
            sqlReadBDInfo.append(" and fstrsourcebillid in ('").append(idString).append("')");
        } else {
            String idString = StringUtils.join(this.taskContext.getSrcBillIds().toArray(), ",");
            sqlReadBDInfo.append(" and fsourcebillid in (").append(idString).append(")");
        }
        // Runs on the gl route; the handler reads every fid as a long, and 1000 is only the
        // initial capacity of the list.
        return DB.query(DBRoute.of("gl"), sqlReadBDInfo.toString(), params, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet reader) throws Exception {
                List<Long> rows = new ArrayList<>(1000);
                while (reader.next()) {
                    Long bizVoucherId = reader.getLong("fid");
                    rows.add(bizVoucherId);
                }
                return rows;
            }
        });
    }

    /**
     * For a multi-voucher source bill, the flag that ignores template uniqueness forces a rebuild.
     * Otherwise the bill is rebuilt unless some voucher is posted under the current template, with
     * ids compared case-insensitively. For other bills only the first voucher is checked: it is
     * rebuilt when its general-ledger id is 0 and it is flagged as an error. Example: id 0 with
     * error set is rebuilt, while id 0 without error is skipped. Lists built in DoAction always
     * hold at least one voucher.
     */
    @SuppressWarnings("squid:S1067")
    private boolean needRebuild(List<BizVoucher> bizVouchers) {
        if (this.taskContext.getSourceBill().isMultiDap()) {
            if (this.taskContext.getSourceBill().isIgnoreTemplateUnique()) {
                return true;
            }
            for (BizVoucher bv : bizVouchers) {
                if (bv.getGlVoucherId() > 0 && bv.getTemplateId().equalsIgnoreCase(this.taskContext.getTemplate().getId())) {
                    return false;
                }
            }
            return true;
        }
        BizVoucher bizVoucher = bizVouchers.get(0);
        // 是否需要重新生成
        boolean reBuild = false;
        // 获取凭证id
        long glVoucherId = bizVoucher.getGlVoucherId();
        // 获取业务凭证异常状态
        boolean exStatus = bizVoucher.isError();
        // This flag is always true, so only the voucher id and the error flag decide the outcome.
        boolean autoCoverExBizVch = true;

        // 未生成凭证且业务凭证异常时重新生成
        if (glVoucherId == 0 && exStatus && autoCoverExBizVch) {
            reBuild = true;
        }
        return reBuild;
    }
    /**
     * 
     * @category 一对一
     * @param billId 上游单据
     * @param batchSecond 上游与下游关联
     */
    private void getRelationBill(Object billId, Map<Long, Set<Long>> batchSecond) {
    	// Looks upstream first, then downstream, for bills of the one configured relationship
    	// type. The bill id is parsed from its text, so it must be numeric.
    	Map<String, HashSet<Long>> sourceBill = BFTrackerServiceHelper.findSourceBills(taskContext.getTemplate().getSourceBill(), new Long[]{Long.valueOf(billId + "")});
    	Set<Long> secondIds = null;
    	if(!sourceBill.isEmpty()){
            secondIds = sourceBill.get(taskContext.getTemplate().getRelationshipSourcebill());
    	}
    	// After this fallback, sourceBill holds the downstream map, which the loop below walks
    	// when no relationship bills were found either way.
    	if (secondIds == null) {
    		// 查询目标单据，与源单据取二者情况。
    		sourceBill = BFTrackerServiceHelper.findTargetBills(taskContext.getTemplate().getSourceBill(), new Long[]{Long.valueOf(billId + "")});
    		secondIds = sourceBill.get(taskContext.getTemplate().getRelationshipSourcebill());
    	}
		// An empty set is stored here when nothing is found. The loop below may later replace it
		// with a set, which can be empty.
		batchSecond.put(Long.parseLong(billId.toString()), secondIds != null ? secondIds : new HashSet<>());
    	// 没有源头单据或下游单据，去查找源头单据关联的源单据，目的是为了能找到下游单据
    	if (secondIds == null) {
    		// For each downstream bill type, its own upstream bills of the relationship type are
    		// merged into the stored set. Example: bill 10 has downstream type X with id 20, and X
    		// 20 has relationship bill 30 upstream, so 10 maps to {30}.
    		Map<String, HashSet<Long>> otherUpInfo = null;
    		for (Map.Entry<String, HashSet<Long>> entry : sourceBill.entrySet()) {
    			String key = entry.getKey();
    			otherUpInfo = BFTrackerServiceHelper.findSourceBills(key, entry.getValue().toArray(new Long[0]));
    			if (otherUpInfo.isEmpty())
    				continue;
    			secondIds = otherUpInfo.get(taskContext.getTemplate().getRelationshipSourcebill());
    			// 与已经存在的集合合并
    			Object setValue = batchSecond.get(Long.parseLong(billId.toString()));
    			// The stored value is a HashSet, either from the tracker or created above, so the
    			// cast holds.
    			Set<Long> setCol = setValue != null ? (HashSet<Long>) setValue : new HashSet<>();
    			if (secondIds != null) {
    				setCol.addAll(secondIds);
    			}
    			batchSecond.put(Long.parseLong(billId.toString()), setCol);
    		}
    	}
    }
    
    /**
     * 
     * @category 一对多
     * @param billId 上游单据
     * @param batchSecond 上游与下游关联
     */
    private void getRelationBills(Object billId, Map<Long, Set<Long>> batchSecond) {
    	// Unlike the one-to-one path, this path always queries both upstream and downstream and
    	// unions the ids of every configured relationship type.
    	List<String> relationshipSourcebillcol = taskContext.getTemplate().getRelationshipSourcebillcol();
    	Map<String, HashSet<Long>> sourceBill = BFTrackerServiceHelper.findSourceBills(taskContext.getTemplate().getSourceBill(), new Long[]{Long.valueOf(billId + "")});
    	Set<Long> secondIds = new HashSet<>();
    	if(!sourceBill.isEmpty()){
    		for (String relationbill : relationshipSourcebillcol) {
    			if (sourceBill.get(relationbill) != null) {
    				secondIds.addAll(sourceBill.get(relationbill));
    			}
    		}
    	}
		// 查询目标单据，与源单据取二者情况。
		sourceBill = BFTrackerServiceHelper.findTargetBills(taskContext.getTemplate().getSourceBill(), new Long[]{Long.valueOf(billId + "")});
    	if(!sourceBill.isEmpty()){
    		for (String relationbill : relationshipSourcebillcol) {
    			if (sourceBill.get(relationbill) != null) {
    				secondIds.addAll(sourceBill.get(relationbill));
    			}
    		}
    	}
		// The stored set is secondIds itself, so later additions to secondIds also change what
		// batchSecond holds.
		batchSecond.put(Long.parseLong(billId.toString()), secondIds);
    	// 没有源头单据或下游单据，去查找源头单据关联的源单据，目的是为了能找到下游单据
		if (secondIds.isEmpty()) {
    		Map<String, HashSet<Long>> otherUpInfo = null;
    		for (Map.Entry<String, HashSet<Long>> entry : sourceBill.entrySet()) {
    			String key = entry.getKey();
    			otherUpInfo = BFTrackerServiceHelper.findSourceBills(key, entry.getValue().toArray(new Long[0]));
    			if (otherUpInfo.isEmpty())
    				continue;
    			for (String relationbill : relationshipSourcebillcol) {
        			if (otherUpInfo.get(relationbill) != null) {
        				secondIds.addAll(otherUpInfo.get(relationbill));
        			}
        		}
    			// 与已经存在的集合合并
    			Object setValue = batchSecond.get(Long.parseLong(billId.toString()));
    			Set<Long> setCol = setValue != null ? (HashSet<Long>) setValue : new HashSet<>();
				setCol.addAll(secondIds);
    			batchSecond.put(Long.parseLong(billId.toString()), setCol);
    		}
    	}
    }

    /**
     * 
     * @category 一对一的下游单据目前是否有凭证，有，则将其排除
     * @param billId 上游单据
     * @param secondIds 下游单据
     */
    private void putSecondBill(Object billId, Set<Long> secondIds) {
		// Stores the related ids only when none of them has a tracker record for the relationship
		// type; a null set is ignored.
		if (secondIds != null) {
			QFilter typeQF = new QFilter("billtype", "=", taskContext.getTemplate().getRelationshipSourcebill());
			QFilter sourcebillidsQF = new QFilter("sourcebillid", "in", secondIds);
			boolean isGenVoucher = QueryServiceHelper.exists("ai_daptracker", new QFilter[]{sourcebillidsQF,typeQF});
			if (!isGenVoucher) {
				taskResult.getSecondBillId().put(billId,new ArrayList<>(secondIds));
			}
		}
    }
    
    /**
     * 
     * @category 多对多的下游单据目前是否有凭证，有，则将其排除
     * @param secondBillId 上游单据集合的下游单据集合
     */
    private void putSecondBillcol(Map<Object, List<Long>> secondBillId) {
    	// The single relationship type, when set to something other than an empty string or one
    	// space, joins the list so that grouping and status checks cover it too.
    	List<String> relationshipSourcebillcol = taskContext.getTemplate().getRelationshipSourcebillcol();
    	String relationshipSourcebill = taskContext.getTemplate().getRelationshipSourcebill();
		if (relationshipSourcebill != null && !relationshipSourcebill.equals("") 
				&& !relationshipSourcebill.equals(" ")) {
			relationshipSourcebillcol.add(relationshipSourcebill);
		}
		//根据billtype对关联单据集合进行分组
		Map<String,List<Long>> multiRelationGroupMap = AiCommonFieldUtils.multiRelationGroupMap(secondBillId,relationshipSourcebillcol);

		Map<Object, List<Long>> onlyGetDataCol = new HashMap<>(16);

		Map<Long, List<Long>> buildVchIds = new HashMap<>();
		
		// 关联单据已生成的凭证按只取数处理
		for (Map.Entry<String,List<Long> > mrg : multiRelationGroupMap.entrySet()) {
			String billtype = mrg.getKey();
			// buildVchIds collects the results of every bill type. It is read again further down.
			Map<Long, List<Long>> typeVchIds = AiCommonFieldUtils.getBuildVchIds(billtype,mrg.getValue());
			buildVchIds.putAll(typeVchIds);
			if (!typeVchIds.isEmpty()) {
				for (List<Long> bv : typeVchIds.values()) {
					if(!bv.isEmpty()) {
						onlyGetDataCol.computeIfAbsent("gl_voucher", m -> new ArrayList<>(8)).addAll(bv);
					}
				}
			}
		}
		
		List<Object> billtypeCol = new ArrayList<>(multiRelationGroupMap.size());
		// 将onlygetdata的关联下游排除掉
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.LoadBizVoucherByBillIdAction", "ai_dapconfig",
				"onlygetdata,billentity,billentity.id", new QFilter("billentity", "in", multiRelationGroupMap.keySet()).toArray(), null)) {
			for (Row row : queryDataSet) {
				// 设置为只取数的单据
				Boolean isonlygetdata = false;
				try {
					// 该字段可能为空，需要判断处理
					Object ogd = row.get("onlygetdata");
					// A blank value, or one that does not cast to boolean, is treated as false.
					isonlygetdata = StringUtils.isNotBlank(ogd) ? (boolean) ogd : false;
				} catch (Exception e) {
					isonlygetdata = false;
				}
				if (isonlygetdata) {
					Object object = row.get("billentity.id");
					onlyGetDataCol.put(object, multiRelationGroupMap.get(object));
					billtypeCol.add(object.toString());
				}
			}
		}
		
		if (taskContext.getShowInfo())
        	log.info("--DAP--onlyGetDataCol:" + onlyGetDataCol + ";size:" + onlyGetDataCol.size());
		
		// Only-get-data ids go into the result before locking, so they are read even though they
		// are not built.
		taskResult.getOnlygetDataIds().putAll(onlyGetDataCol);

		//将onlyGetDatadecol余下循环处理
		for (Object bill : billtypeCol) {
			multiRelationGroupMap.remove(bill);
		}
		
		//批量锁定，排除掉锁定的单据
		Map<Long, Set<Long>> batchTryLockData = AiCommonFieldUtils.batchTryLockData(taskContext,secondBillId,
				multiRelationGroupMap);
		
		// The book type is passed to the status check together with the relationship types.
		Long bookTypeId = taskContext.getBookInfo().getBookTypeId();

		if (taskContext.getShowInfo())
        	log.info("--DAP--batchTryLockData:" + batchTryLockData + ";billtypes:" + relationshipSourcebillcol + ";booktype:" + bookTypeId);


		//将已经生成过凭证或生成凭证中的单据排除掉
		Map<Long, List<Long>> checkNeedBuildVoucherBillStatus = AiCommonFieldUtils.checkNeedBuildVoucherBillStatus(batchTryLockData
				, relationshipSourcebillcol, bookTypeId);
		// Example: source 10 relates to 20 and 21, the status check passes 20, and 21 is
		// only-get-data, giving [20, 21]; if 20 maps to voucher 900, the list becomes [20, 21,
		// 900]. A source left with nothing is dropped.
		Map<Object, List<Long>> rebillCol = new HashMap<>(secondBillId.size());

		List<Long> allonlygetdatacol = new ArrayList<>(8);
		for (List<Long> values : onlyGetDataCol.values()) {
			allonlygetdatacol.addAll(values);
		}
		for (Map.Entry<Object,List<Long>> sbl : secondBillId.entrySet()) {
			List<Long> reids = sbl.getValue();
			Object id = sbl.getKey();
			// Ids that passed the lock and status check are combined with related ids that are
			// only-get-data, and with existing voucher ids from every bill type's buildVchIds.
			List<Long> checkSuccBill = checkNeedBuildVoucherBillStatus.get(id) != null ? checkNeedBuildVoucherBillStatus.get(id) : new ArrayList<>(8);
			for (Long ri : reids) {
				if (allonlygetdatacol.contains(ri)) {
					checkSuccBill.add(ri);
				}
				if (buildVchIds.containsKey(ri)) {
					checkSuccBill.addAll(buildVchIds.get(ri));
				}
			}
			if (!checkSuccBill.isEmpty())
			rebillCol.put(id, checkSuccBill);
		}

		// The argument is the result's own map, so rebillCol is built from it before it is cleared
		// and refilled.
		taskResult.getSecondBillId().clear();

		if (taskContext.getShowInfo())
			log.info("--DAP--rebillCol.size:" + rebillCol.size() + ";rebillCol:" + rebillCol);
		
		taskResult.getSecondBillId().putAll(rebillCol);

	}
    
    /**
     * 
     * @category 增加公共字段联动生成凭证
     * @param billIds 需要生成凭证的源单id
     */
    private void getCommonField(HashSet<Object> billIds) {
		// Bills are matched when the source field on the source bill equals the target field on
		// the relationship bill. Example: sources 1 and 2 with value A, and targets 7 and 8 with
		// A, give 1 to [7, 8] and 2 to [7, 8], sharing one list. Matching uses equals on the raw
		// values, and put replaces any ids found earlier for the bill.
		String sourceF = taskContext.getTemplate().getSourceField();
		String targetF = taskContext.getTemplate().getTargetField();
		// key值为源单公共字段值
		Map<Object, List<Long>> sourceFieldInfo = new HashMap<>();
		DynamicObjectCollection sourceField = QueryServiceHelper.query(taskContext.getTemplate().getSourceBill(), "id," + sourceF, new QFilter[] { new QFilter("id", "in", billIds)});
		for (DynamicObject field : sourceField ) {
			List<Long> list = sourceFieldInfo.computeIfAbsent(field.get(sourceF), k -> new ArrayList<>());
			list.add(field.getLong("id"));
		}
		// key值为目标单公共字段值
		Map<Object, List<Long>> targetFieldInfo = new HashMap<>();
		DynamicObjectCollection targetField = QueryServiceHelper.query(taskContext.getTemplate().getRelationshipSourcebill(), "id," + targetF, new QFilter[] { new QFilter(targetF, "in", sourceFieldInfo.keySet())});
		for (DynamicObject field : targetField ) {
			List<Long> list = targetFieldInfo.computeIfAbsent(field.get(targetF), k -> new ArrayList<>());
			list.add(field.getLong("id"));
		}
		// 以源单key值为基准，看目标单的key值对应的id
		for (java.util.Map.Entry<Object, List<Long>> entry : sourceFieldInfo.entrySet()) {
			if (targetFieldInfo.get(entry.getKey()) != null) {
				for (Long id : entry.getValue()) {
					taskResult.getSecondBillId().put(id, targetFieldInfo.get(entry.getKey()));
				}
			}
		}
	}
    
    @SuppressWarnings({ "unchecked", "squid:S2201" })
    private void getReCommonField(HashSet<Object> billIds) {
    	// 一个单据与多个单据进行联动生成
    	Map<String, String> sourceAndTargetFieldcol = taskContext.getTemplate().getSourceAndTargetFieldcol();
    	// Entries keyed str in any case are dropped; each remaining value is JSON for a map from
    	// bill type to text whose last hyphen-separated part is a field name, and a null value
    	// becomes an empty map.
    	sourceAndTargetFieldcol = sourceAndTargetFieldcol.entrySet().stream().filter(c -> !c.getKey().equalsIgnoreCase("str")).collect(Collectors.toMap(c -> c.getKey(), c -> c.getValue()));
    	List<HashMap<Object, Object>> collect = sourceAndTargetFieldcol.values().stream().map(v -> v != null ? (HashMap<Object, Object>) SerializationUtils.fromJsonString( v, Map.class) : new HashMap<Object, Object>()).collect(Collectors.toList());
    	String sourceBill = taskContext.getTemplate().getSourceBill();
    	List<String> sourcebillFields = new ArrayList<String>();
    	// 源单字段 -> "目标单-目标字段"列表
    	Map<String, List<String>> sourceDataToTarget = new HashMap<>();
    	// An entry whose key is contained in the source bill number gives the source field. That
    	// key is then removed and only one remaining entry gives the target as bill-field.
    	// Example: ar_bill with "Customer-customer" and ap_bill with "Supplier-supplier", for
    	// source ar_bill, yield field customer and target ap_bill-supplier.
    	for (Map<Object, Object> col : collect) {
    		Iterator<Map.Entry<Object, Object>> iterator = col.entrySet().iterator();
    		String sourceData = "";
    		while (iterator.hasNext()) {
				Map.Entry<Object, Object> next = iterator.next();
				String key = next.getKey().toString();
				if (StringUtils.containsIgnoreCase(sourceBill, key)) {
					String value = next.getValue().toString();
					// The part after the last "-" is the field name; a hyphen in the display before
					// it is not taken.
					sourceData = value.substring(value.lastIndexOf('-') + 1);
					sourcebillFields.add(sourceData);
				}
			}
    		col.remove(sourceBill);
    		Iterator<Map.Entry<Object, Object>> iterator2 = col.entrySet().iterator();
			if (iterator2.hasNext()) {
				Map.Entry<Object, Object> next = iterator2.next();
				List<String> sd = sourceDataToTarget.get(sourceData);
				String target = next.getValue().toString();
				String value = next.getKey() + "-" + target.substring(target.lastIndexOf('-') + 1);
				sd = sd == null ? new ArrayList<>() : sd;
				sd.add(value);
				sourceDataToTarget.put(sourceData,sd);
			}
    	}
    	// Duplicates are removed before id is appended, so the query selects each field once plus
    	// the id.
    	sourcebillFields = sourcebillFields.stream().distinct().collect(Collectors.toList());
    	// 源单id与源单字段值
    	Map<Long, Map<String,String>> sourceValueAndId = new HashMap<>();
    	Map<String,String> sourceValue = new HashMap<>(1);
    	sourcebillFields.add("id");
    	String cc = StringUtils.join(sourcebillFields.toArray(), ",");
    	// Every value is read as a string, and the data set is closed in finally even if reading
    	// fails.
    	DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.LoadBizVoucherByBillIdAction", sourceBill,
    			cc.toString(), new QFilter("id","in",billIds).toArray(), null);
    	try {
			for (Row next : queryDataSet) {
				sourceValue = new HashMap<>(16);
				for (String key : sourcebillFields) {
					sourceValue.put(key, next.getString(key));
				}
				sourceValueAndId.put(next.getLong("id"), sourceValue);
			}
		} finally {
			queryDataSet.close();
		}
    	Map<Long, List<Long>> targetIdCol = new HashMap<>();
    	// For each source field and each source bill with a non-empty value, every target bill
    	// type is queried for ids whose field equals that value. Ids add up per source bill,
    	// because each query appends the list found so far.
    	for (Iterator<Map.Entry<String, List<String>>> iterator = sourceDataToTarget.entrySet().iterator();iterator.hasNext();) {
			Map.Entry<String, List<String>> next = iterator.next();
    		for (Map.Entry<Long, Map<String, String>> sva : sourceValueAndId.entrySet()) {
				String data = sva.getValue().get(next.getKey());
				// 此值为空时，则不需要进行循环
				if (StringUtil.isEmpty(data)) continue;
				next.getValue().stream().forEach(v -> {
					List<Long> sids = targetIdCol.get(sva.getKey());
					// 目标-目标字段标识
					String[] target = v.split("-");
					DynamicObjectCollection queryData = QueryServiceHelper.query(target[0], "id", new QFilter(target[1], "=", data).toArray());
					List<Long> tids = queryData.stream().map(vc -> Long.parseLong(vc.get("id").toString())).collect(Collectors.toList());
					if (sids != null) {
						tids.addAll(sids);
					}
					targetIdCol.put(sva.getKey(), tids);
				});
			}
		}
    	// 合并已有的关联单据id与按字段查到的目标单id，去重后放入secondBillId中
    	billIds.stream().forEach(v -> {
    		Object sbis = taskResult.getSecondBillId().get(v);
    		Object tis = targetIdCol.get(v);
    		List<Long> targetIds = new ArrayList<>();
    		if (sbis != null ) {
    			targetIds.addAll((List<Long>) sbis);
    		}
    		if (tis != null) {
    			targetIds.addAll((List<Long>) tis);
    		}
    		// Duplicates are removed while order is kept, so an id found both by tracking and by
    		// field match appears once.
    		targetIds = targetIds.stream().distinct().collect(Collectors.toList());
    		taskResult.getSecondBillId().put(v, targetIds);
    	});
    }

}
