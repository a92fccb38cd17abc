/*
 * Builds business vouchers for every source bill of one task and merges them toward general-ledger
 * vouchers, processing the bills in phases rather than one bill end to end. A first pass creates a
 * context and result per bill and runs initialisation, template-group selection and entry-function
 * collection; the collected functions are then evaluated in one batch. Later passes over the same
 * bill list load assist items, cache master ids, build vouchers, fill cash-flow items, save flex
 * groups, and run checks and merging. The phases share taskContext, taskResult and the
 * thread-cache flag "batchFunctionAvailable", which is present only during the phases after batch
 * evaluation.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.AccountView;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.function.Function;
import kd.fi.ai.function.IBatchFunctionHandler;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.SingleBillContext;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.singlebillaction.AbstractSingleBillAction;
import kd.fi.ai.mservice.builder.singlebillaction.BuildVoucherEntry;
import kd.fi.ai.mservice.builder.singlebillaction.BuildVoucherHeader;
import kd.fi.ai.mservice.builder.singlebillaction.CheckVoucherEntry;
import kd.fi.ai.mservice.builder.singlebillaction.CheckVoucherHeader;
import kd.fi.ai.mservice.builder.singlebillaction.GetEntryFunction;
import kd.fi.ai.mservice.builder.singlebillaction.InitBillContext;
import kd.fi.ai.mservice.builder.singlebillaction.InitBillVariable;
import kd.fi.ai.mservice.builder.singlebillaction.LoadAssItems;
import kd.fi.ai.mservice.builder.singlebillaction.MergeToGLVoucher;
import kd.fi.ai.mservice.builder.singlebillaction.SelectTplGroup;
import kd.fi.ai.mservice.builder.singlebillaction.UpdateVoucherEntry;
import kd.fi.ai.mservice.builder.singlebillaction.UpdateVoucherHeader;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.CashFlowMainAsstUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DapUtil;

/**
 * @Description 逐张处理业务单据，生成凭证
 */
public class BuildBizVoucherAction extends AbstractSingleTaskAction {

	/**
	 * Actions for the first pass, created once in the constructor and reused, in order, for every
	 * bill of the task.
	 */
	private List<AbstractSingleBillAction> actions;

	private static final Log log = LogFactory.getLog(BuildBizVoucherAction.class);

	public BuildBizVoucherAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
		actions = CreateLogicActions();
	}

	@Override
	protected void DoAction() {
		super.DoAction();

		this.WriteInfoLog(ResManager.loadKDString("开始逐张处理业务单据，生成凭证", "BuildBizVoucherAction_0", "fi-ai-mservice",
				new Object[0]));

		BeginNetControl();

		// 1、逐张创建billContext、billResult，并执行初始化、选择模板分组、取分录函数
		// 2、批量计算函数后，按步骤批量执行辅助项加载、凭证构建、分录更新、检查及合并动作
		// 3、收集taskResult
		List<Object[]> sgBills = new ArrayList<>();

		// Ids are parsed through their text form, so a non-numeric id throws here, before the try
		// block, and is not written to the error log; duplicates collapse in the set.
		Set<Long> srcIds = taskContext.getSrcBillIds().stream().map(v -> Long.parseLong(v.toString()))
				.collect(Collectors.toSet());
		// Custom keys for the whole batch are gathered once and added to the task context before
		// any bill is processed, so every per-bill action sees the keys of all bills in the task.
		Set<String> customKeyForTask = DapBuildVoucherCommonUtil.getAllCustomKeyForTask(srcIds, taskContext.getSourceBill().getEntityNumber());
        taskContext.getDulipyCustomkeyCol().addAll(customKeyForTask);

		try {
			// Clears the flag before the first pass so those actions run without it, even if an
			// earlier run on this thread left it behind.
			ThreadCache.remove("batchFunctionAvailable");
			for (Object billId : taskContext.getSrcBillIds()) {
				this.WriteInfoLog(
						String.format(ResManager.loadKDString("开始处理业务单据（内码）：%s", "BuildBizVoucherAction_1", "fi-ai-mservice",
								new Object[0]), billId.toString()));
					if (taskContext.getShowInfo()) {
						log.info(String.format("开始处理业务单据（内码）：%s", billId.toString()));
					}
				ISingleBillContext billContext = CreateBillContext(billId);
				SingleBillResult billResult = CreateBillResult();
				// Keeps each bill's context and result as a pair in source order; every later pass
				// reads index 0 as the context and index 1 as the result.
				sgBills.add(new Object[] { billContext, billResult });
				for (AbstractSingleBillAction action : actions) {
					action.Do(billContext, billResult);
				}
			}
		    // 原子流程调用尽量合并后调用
			batchCallFunction();

			try {
				// Set for all remaining phases and removed again in the inner finally, whether
				// they succeed or throw.
				ThreadCache.put("batchFunctionAvailable", "batchFunctionAvailable");
				//综合分录下后续的补充自定义核算项
				List<AbstractSingleBillAction> itemActs = createAssItemActions();
				for (Object[] sgBill : sgBills) {
					ISingleBillContext billContext = (ISingleBillContext) (sgBill[0]);
					SingleBillResult billResult = (SingleBillResult) (sgBill[1]);
					for (AbstractSingleBillAction action : itemActs) {
						action.Do(billContext, billResult);
					}
				}
				// Runs once for the whole task, after LoadAssItems has run for every bill and
				// before any voucher is built.
				batchLoadMasterid();
				List<AbstractSingleBillAction> buildActs = createBuildActions();
				for (Object[] sgBill : sgBills) {
					ISingleBillContext billContext = (ISingleBillContext) (sgBill[0]);
					SingleBillResult billResult = (SingleBillResult) (sgBill[1]);
					for (AbstractSingleBillAction action : buildActs) {
						action.Do(billContext, billResult);
					}
				}

				// Cash-flow items and their assist data are settled first, so batchLoadGrp can
				// save every entry's flex data in one call and write the saved ids back before the
				// checks run.
				updateVoucherEntry(sgBills);
				batchLoadGrp(sgBills);

				List<AbstractSingleBillAction> acts = CreateCheckActions();
				for (Object[] sgBill : sgBills) {
					ISingleBillContext billContext = (ISingleBillContext) (sgBill[0]);
					SingleBillResult billResult = (SingleBillResult) (sgBill[1]);
					Object billId = billContext.getSrcBillId();
					for (AbstractSingleBillAction action : acts) {
						action.Do(billContext, billResult);
					}

					// A skipped bill's voucher is removed from the task result by its temporary
					// guid, so it is neither counted nor kept.
					if (billResult.isSkipBuildBizVch() && billResult.getNewBizVoucher() != null) {
						//跳过生成业务凭证时，按临时guid移除该业务凭证
						taskResult.getNewBizVouchers().remove(billResult.getNewBizVoucher().getTmpGuid());
					}

					// A voucher that is not skipped is stored under its temporary guid, replacing
					// any earlier entry with the same guid, and the bill's DAP trackers are merged
					// into the task result.
					if (!billResult.isSkipBuildBizVch()) {
						//本次生成业务凭证,正常逻辑
						BizVoucher bizVoucher = billResult.getNewBizVoucher();
						taskResult.getNewBizVouchers().put(bizVoucher.getTmpGuid(), bizVoucher);
							if (taskContext.getShowInfo()) {
								log.info(String.format("将本单DAP关系加入taskResult：%1$s,MapSize %2$s", billId.toString(),
										billResult.getDapTrackers().size()));
							}
						taskResult.getDapTrackers().putAll(billResult.getDapTrackers());
							if (taskContext.getShowInfo()) {
								log.info(String.format("将本单DAP关系加入taskResult后：%1$s, taskResult getDapTrackers MapSize %2$s", billId.toString(),
										taskResult.getDapTrackers().size()));
							}
					}

					////////完成本次业务单据的处理，更新进度
					this.context.getProgresser().FinishSingleBill(billId);
				}

			} finally {
				ThreadCache.remove("batchFunctionAvailable");
			}
		} catch (Throwable e) {
			this.WriteErrorLog(e.getMessage());
			throw e;
		} finally {
			CommitNetControl();
		}

		// The counts are the number of source ids, including duplicates, and the sizes of the task
		// result's business and GL voucher maps after processing.
		String message = ResManager.loadKDString(
				"本批次业务单据处理完毕，共处理{0}张业务单据，生成{1}张业务凭证，合并为{2}张总账凭证",
				"BuildBizVoucherAction_4",
				"fi-ai-mservice",
				new Object[0]);
		message = MessageFormat.format(
				message,
				taskContext.getSrcBillIds().size(),
				taskResult.getNewBizVouchers().size(),
				taskResult.getNewGLVouchers().size());

		if (taskContext.getShowInfo())
			log.info("--DAP--" + message);
		this.WriteInfoLog(message);
	}

	/**
	 * Runs UpdateVoucherEntry for each bill, then fills main (type "1") and supplementary (type
	 * "3") cash-flow items on the entry rows. Pass one takes an item already on the row, or one
	 * from the cache lookup. Rows still lacking an item are gathered into one batched lookup, and
	 * pass two applies those results to rows whose item is still 0.
	 */
	private void updateVoucherEntry(List<Object[]> sgBills) {
		//根据单据生成业务凭证的结果，更新凭证行
		AbstractSingleBillAction updateVoucherEntryAction = new UpdateVoucherEntry(taskContext, taskResult);

		// Holds one lookup parameter per missing main or supplementary item, filled in pass one
		// and sent in a single batch call afterwards.
		Set<PresetCashFlowItemParam> items = new HashSet<PresetCashFlowItemParam>(8);

		for (Object[] sgBill : sgBills) {
			ISingleBillContext billContext = (ISingleBillContext) (sgBill[0]);
			SingleBillResult billResult = (SingleBillResult) (sgBill[1]);

			updateVoucherEntryAction.Do(billContext, billResult);

			BizVoucher voucherHeader = billResult.getNewBizVoucher();
			if(voucherHeader == null)
				continue;
			List<BizVoucherEntry> allRows = voucherHeader.getEntryRows();
			PresetCashFlowItemParam item = null;
			AccountView account = null;
			for (BizVoucherEntry row : allRows) {
				// Despite its name, isAmount is true only when local debit and credit are both
				// zero; such rows skip both branches below and keep their cash-flow fields.
				boolean isAmount = BuildHelper.isEquals(row.getLocalDebit(), BigDecimal.ZERO)
						&& BuildHelper.isEquals(row.getLocalCredit(), BigDecimal.ZERO);
				// Cash-account rows with an amount have all cash-flow items and amounts cleared.
				if (row.isCashAcct() && !isAmount) {
					row.setMaincfitemID(0L);
					row.setMaincfamount(BigDecimal.ZERO);
					row.setMaincfassgrp(0L);
					row.setSupcfitemID(0L);
					row.setSupcfamount(BigDecimal.ZERO);
				}
				if (!row.isCashAcct() && !isAmount) {
					Long maincfitemID = 0L;
					// A value of 0 means no main item is set, so the preset is looked up by
					// voucher org, account, assist group and direction.
					if (row.getMaincfitemID()==(0L)) {
						maincfitemID = BaseDataLoader.loadPresetCfItemFromCache(context, voucherHeader.getOrgId(),
								row.getAccountId(),row.getAssgrpId(),  row.getDcDirectory(), "1");
						} else {
						maincfitemID = row.getMaincfitemID();
						}
					if (taskContext.getShowInfo()) {
						log.info("--DAP--setMaincfitemInfo -01- maincfitemID:" + maincfitemID + "; rowId:" + row.getEntryId());
					}
					Long supcfitemID = 0L;
					if (row.getSupcfitemID()==(0L)) {
						supcfitemID = BaseDataLoader.loadPresetCfItemFromCache(context, voucherHeader.getOrgId(),
								row.getAccountId(), row.getAssgrpId(), row.getDcDirectory(), "3");
					} else {
						supcfitemID = row.getSupcfitemID();
					}
					if (taskContext.getShowInfo()) {
						log.info("--DAP--setMaincfitemInfo -01- supcfitemID:" + supcfitemID);
					}
					if (maincfitemID != 0L) {
						row.setMaincfitemID(maincfitemID);
						setMainAmount(row);

						// Main assist data is derived from the account's assist items only when
						// the row has neither a main assist-group id nor main flex data.
						if (row.getMaincfassgrp() == 0L && row.getMainGrpFlexData() == null)// 如果从预设获取不到则从科目辅助项获取
						{
							new CashFlowMainAsstUtil(row, maincfitemID, taskContext).getMainAsstFromAcctAsst();
						}
					}else {
						// No main item was found, so a type "1" parameter is queued for the batch
						// lookup in pass two.
						account = BaseDataLoader.loadAccount(context,row.getAccountId());
						item = new PresetCashFlowItemParam();
						item.setAcctLongnumber(account .getLongNumber() );
						item.setAssgrp(row.getAssgrpId());
						item.setDc(row.getDcDirectory() + "");
						item.setItemType("1");
						item.setAcctId(row.getAccountId());
						items.add(item);
					}
					if (supcfitemID != 0L) {
						row.setSupcfitemID(supcfitemID);
						setSupAmount(row);
						} else {
						// Same as above for the supplementary item, queued with type "3".
						account = BaseDataLoader.loadAccount(context, row.getAccountId());
						item = new PresetCashFlowItemParam();
						item.setAcctLongnumber(account.getLongNumber());
						item.setAssgrp(row.getAssgrpId());
						item.setDc(row.getDcDirectory() + "");
						item.setItemType("3");
						item.setAcctId(row.getAccountId());
						items.add(item);
						}
					}
				}
		}
		if (items.size() > 0) {
			// Looks up the queued presets by the task book's accounting org and the template's
			// account table.
			Map<String, Long> cfItemIDs = BaseDataLoader.batchLoadPresetCfItemID(context,
					taskContext.getBookInfo().getAcctOrgId(), taskContext.getTemplate().getAcctTableId(), items);
			if (taskContext.getShowInfo()) {
				log.info("--DAP--setMaincfitemInfo--cfItemIDs:" + cfItemIDs);
			}
			for (Object[] sgBill : sgBills) {
				SingleBillResult billResult = (SingleBillResult) (sgBill[1]);

				BizVoucher voucherHeader = billResult.getNewBizVoucher();
				if(voucherHeader == null)
					continue;
				List<BizVoucherEntry> allRows = voucherHeader.getEntryRows();
				for (BizVoucherEntry row : allRows) {
					boolean isAmount = BuildHelper.isEquals(row.getLocalDebit(), BigDecimal.ZERO)
							&& BuildHelper.isEquals(row.getLocalCredit(), BigDecimal.ZERO);
					// Key parts are concatenated without separators: org 100, account 200, assist
					// group 0 and direction 1 give "10020001", so the main key is "100200011" and
					// the supplementary key is "100200013".
					String key = "" + voucherHeader.getOrgId() + row.getAccountId() + row.getAssgrpId()
							+ row.getDcDirectory();
					String key_main = key + "1";
					String key_sup = key + "3";
					if (!row.isCashAcct() && !isAmount) {
						// Only rows still without a main item are filled; unlike pass one, main
						// assist data is derived here whether or not the row already has some.
						if (row.getMaincfitemID() == 0L && cfItemIDs.get(key_main) != null) {
							row.setMaincfitemID(cfItemIDs.get(key_main));
							new CashFlowMainAsstUtil(row, cfItemIDs.get(key_main), taskContext)
									.getMainAsstFromAcctAsst();
							setMainAmount(row);
						}
						if (row.getSupcfitemID() == 0L && cfItemIDs.get(key_sup) != null) {
							row.setSupcfitemID(cfItemIDs.get(key_sup));
							if (taskContext.getShowInfo()) {
								log.info("--DAP--setMaincfitemInfo -21- supcfitemID:" +
										cfItemIDs.get(key_sup) + ";rowId:" + row.getEntryId());
							}
							// A batch result of 0 leaves the supplementary amount uncomputed.
							if (row.getSupcfitemID() != 0L) {
								setSupAmount(row);
							}
						}
					}
				}
			}
		}
    }

	/**
	 * Collects the assist-group and main cash-flow flex data of every entry across all vouchers
	 * and saves them in one batch call. It then reads the ids back from each entry's own flex data
	 * objects into the entry's fields.
	 */
	private void batchLoadGrp(List<Object[]> sgBills) {
		List<FlexEntireData> flexList = new ArrayList<>(8);
		for (Object[] sgBill : sgBills) {
			SingleBillResult billResult = (SingleBillResult) sgBill[1];
			BizVoucher bv = billResult.getNewBizVoucher();
			if (bv != null) {
				for (BizVoucherEntry be : bv.getEntryRows()) {
					if (be.getGrpFlexData() != null)
						flexList.add(be.getGrpFlexData());
					if (be.getMainGrpFlexData() != null)
						flexList.add(be.getMainGrpFlexData());
				}
			}
		}
		// Each flex data is passed through checkFlexEntireData before saving.
		flexList = flexList.stream().map(m -> BaseDataLoader.checkFlexEntireData(m)).collect(Collectors.toList());
		// Locking on the class object means only one save runs at a time across every instance in
		// this JVM.
		synchronized (BuildBizVoucherAction.class) {
			try {
				// The save is retried once on any exception; a second failure propagates out of
				// DoAction.
				FlexService.batchSaveFlexData(2, flexList);
			} catch (Exception e) {
				FlexService.batchSaveFlexData(2, flexList);
			}
		}
		for (Object[] sgBill : sgBills) {
			SingleBillResult billResult = (SingleBillResult) sgBill[1];
			BizVoucher bv = billResult.getNewBizVoucher();
			if (bv != null) {
				for (BizVoucherEntry be : bv.getEntryRows()) {
					if (be.getMainGrpFlexData() != null)
						be.setMaincfassgrp(be.getMainGrpFlexData().getId());
					if (be.getGrpFlexData() != null) {
						long assgrpid = be.getGrpFlexData().getId();
						// An id of 0 leaves the entry's existing assist-group id and context
						// unchanged.
						if (assgrpid != 0) {
							be.setAssgrpId(assgrpid);
							be.setAcctItemsContext(Long.toString(assgrpid));
						}
					}
				}
			}
		}
    }


	/**
	 * Fills the build context's master-id cache for every assist-item entity collected in the
	 * task. Keys are entity key + id + org, plus the group id for assistant-data details; for
	 * example, entity "bd_material", id 123 and org 1 give "bd_material1231". A null value records
	 * that no usable data exists for the org.
	 */
	private void batchLoadMasterid() {
		Map<String, Map<Object, Object>> assItemMaps = taskContext.getAssItemMasterIDs();
		IBuildVchContext buildvchContext = taskContext.getBuildVchContext();
		Map<String, Object> masterCache = buildvchContext.getAcctItemMasterIDCache();
		long orgid = taskContext.getBookInfo().getAcctOrgId();
		for (Map.Entry<String, Map<Object, Object>> e : assItemMaps.entrySet()) {
			String entityKey = e.getKey();
			//银行账户、现金账户直接以id作为masterid缓存
				if ("bd_accountbanks".equalsIgnoreCase(entityKey) || "cas_accountcash".equalsIgnoreCase(entityKey)
					|| "am_accountbank".equalsIgnoreCase(entityKey)) {
					// For bank and cash accounts, the id itself is cached as the master id,
					// without any query.
					e.getValue().keySet().forEach(v -> masterCache.put(entityKey + v + orgid, v));
				} else {
					//其他实体赋值masterid
					if (e.getValue().size() == 0)
						continue;
					// The org's base-data filter is cached in the thread cache per entity and org,
					// so it is built only once per thread.
					QFilter baseDataFilter = (QFilter) ThreadCache.get("BaseDataFilter" + entityKey + orgid,
							() -> BaseDataServiceHelper.getBaseDataFilter(entityKey, orgid));
					// Null ids are dropped from the query, but the loop below still visits every
					// key.
					Set<Object> set = e.getValue().keySet().stream().filter(s -> s != null).collect(Collectors.toSet()); //过滤掉空值

					String selectSql = "id,masterid";
					if ("bos_assistantdata_detail".equals(entityKey)) {
						selectSql = "id,masterid,group.id";
					}
					Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(entityKey, selectSql,
							new QFilter("id", "in", set).toArray());
					Map<Object, Object> id2Masterid = new HashMap<>(); //记录辅助项id masterid 的映射
					//维度，基础资料，v是id
					e.getValue().keySet().forEach(v -> {
						String key1 = entityKey + v + orgid;
						// key1 is built before the conversion, and concatenating "123" or 123
						// gives the same text, so the key is unaffected.
						if (StringUtils.isNotBlank(v)) { //如果辅助项id值是由数字型属性转化为的文本型，则存放时需转回数字型
							boolean numeric = DapUtil.isNumeric(v.toString());
							if (numeric)
								v = Long.parseLong(v.toString());
						}

						DynamicObject baseData1 = datas.get(v); //辅助项id 找到baseData
						if ("bos_assistantdata_detail".equals(entityKey)) //如果是辅助资料，则需区分是哪个辅助资料类型下的值的
							if(baseData1 != null)
								key1 = key1 + baseData1.getLong("group.id");
						if (baseData1 != null)
							id2Masterid.put(v, baseData1.getLong("masterid"));
						else {
							masterCache.put(key1, null);
						}
					});
					// 按masterid及组织的基础资料过滤条件查询可用数据
					List<QFilter> qfilters = new ArrayList<>(3);
					// This second query finds which master ids have rows visible through the org
					// filter; if there is no filter or the org is 0, any row with that master id
					// counts.
					qfilters.add(new QFilter("masterid", "in", id2Masterid.values()));
					if (baseDataFilter != null && orgid != 0L)
						qfilters.add(baseDataFilter);
					Map<Object, DynamicObject> msDatas = BusinessDataServiceHelper.loadFromCache(entityKey, selectSql,
							qfilters.toArray(new QFilter[0]));
					List<Object> maserids = msDatas.values().stream().map(d -> d.get("masterid"))
							.collect(Collectors.toList());
					Set<Object> allMID = new HashSet<>(id2Masterid.values());
					allMID.removeAll(maserids); //剩下的masterid在本组织下没有可用数据，缓存为空

					for (Map.Entry<Object, Object> me : id2Masterid.entrySet()) {
						StringBuilder sb = new StringBuilder();
						sb.append(entityKey).append(me.getKey()).append(orgid);
						if ("bos_assistantdata_detail".equals(entityKey)) {
							// For assistant-data details, the group id is appended only when the
							// id itself is among the filtered rows.
							DynamicObject baseData = msDatas.get(me.getKey());
							if(baseData != null)
								sb.append(baseData.getLong("group.id"));
						}
						String key = sb.toString();
						// Example: ids 10→m1 and 11→m2, where the filtered query returns only m1;
						// allMID is then {m2}, so id 10 caches m1 and id 11 caches null.
						if (allMID.contains(me.getValue())) {
							masterCache.put(key, null);
						} else {
							masterCache.put(key, me.getValue());
						}
					}
				}
		}
	}

	/**
	 * Per-bill first pass, in order: context initialisation, template-group selection, then
	 * entry-function collection.
	 */
	private List<AbstractSingleBillAction> CreateLogicActions() {
		List<AbstractSingleBillAction> actions = new ArrayList<AbstractSingleBillAction>();
		actions.add(new InitBillContext(taskContext, taskResult));
		actions.add(new SelectTplGroup(taskContext, taskResult));
		actions.add(new GetEntryFunction(taskContext, taskResult));
		return actions;
	}

	/**
	 * Per-bill build pass: bill variables, then voucher header, then voucher entries.
	 */
	private List<AbstractSingleBillAction> createBuildActions() {
		List<AbstractSingleBillAction> actions = new ArrayList<AbstractSingleBillAction>();
		actions.add(new InitBillVariable(taskContext, taskResult));
		actions.add(new BuildVoucherHeader(taskContext, taskResult));
		actions.add(new BuildVoucherEntry(taskContext, taskResult));
		return actions;
	}

	/**
	 * Per-bill final pass: entry check, header check and header update, then merging into the GL
	 * voucher.
	 */
	private List<AbstractSingleBillAction> CreateCheckActions() {
		List<AbstractSingleBillAction> actions = new ArrayList<>();
		actions.add(new CheckVoucherEntry(taskContext, taskResult));
		actions.add(new CheckVoucherHeader(taskContext, taskResult));
		actions.add(new UpdateVoucherHeader(taskContext, taskResult));
		actions.add(new MergeToGLVoucher(taskContext, taskResult));
        return actions;
    }

	private List<AbstractSingleBillAction> createAssItemActions() {
		List<AbstractSingleBillAction> actions = new ArrayList<>();
		actions.add(new LoadAssItems(taskContext, taskResult));
		return actions;
	}

	private ISingleBillContext CreateBillContext(Object billId) {
		ISingleBillContext billContext = new SingleBillContext();
		billContext.setTaskContext(taskContext);
		billContext.setSrcBillId(billId);
		return billContext;
	}

	/**
	 * Links each bill result to the shared task result.
	 */
	private SingleBillResult CreateBillResult() {
		SingleBillResult billResult = new SingleBillResult();
		billResult.setTaskResult(taskResult);
		return billResult;
	}

	private void BeginNetControl() {
		// 暂时不做网络控制
	}

	private void CommitNetControl() {
		// 暂时不做网络控制
	}

	/**
	 * Splits the registered functions into two groups. Functions with no inner functions are
	 * grouped by name for one batch call per name. Functions whose inner functions are batchable
	 * get a deep clone as their calculation object and are resolved afterwards. Functions with
	 * inner functions that are not batchable are left unevaluated here.
	 */
	private void batchCallFunction() {
		Map<Function, Object> batchFunValues = this.taskContext.getBatchFunValues();
		Map<String, Set<Function>> batchFunMap = new HashMap<>(4);
		Map<Function, Object> nestedFuncs = new HashMap<>(8);
		for (Function fc : batchFunValues.keySet()) {
			if (!fc.isHasInnerFunction()) {
				Set<Function> fcSet = batchFunMap.computeIfAbsent(fc.getName(), key -> new HashSet<>());
				fcSet.add(fc);
			} else if (fc.isInnerFunctionBatch()) {
				fc.setCalObject(fc.deepClone());
				nestedFuncs.put(fc, null);
			}
		}
		batchExecuteFunc(batchFunValues, batchFunMap);

		batchExecuteNestedFunc(batchFunValues, nestedFuncs);
	}

	/**
	 * Resolves nested functions in rounds. In each clone, inner-function parameters that already
	 * have a non-null value are replaced by that value, and clones with at least one replacement
	 * are batch-executed. Their results are copied to the original function, and resolved
	 * functions are removed before the method recurses on the rest. It stops when no clone
	 * received a replacement.
	 */
	private void batchExecuteNestedFunc(Map<Function, Object> batchFunValues,
										Map<Function, Object> nestedFuncs) {
		Map<String, Set<Function>> batchFunMap = new HashMap<>(4);
		for (Function fc : nestedFuncs.keySet()) {
			Function calObject = fc.getCalObject();
			List<Object> params = calObject.getParams();
			boolean replaceSucc = false;
			for (int i = 0; i < params.size(); i++) {
				Object p = params.get(i);
				if (p instanceof Function) {
					Function fp = (Function) p;
					if (batchFunValues.containsKey(fp)) {
						Object value = batchFunValues.get(fp);
						//不能替换为null，需执行内部函数才能得到实际值
						if (value != null) {
							params.set(i, value);
							replaceSucc = true;
						}
					}
				}
			}
			if (replaceSucc) {
				Set<Function> fcSet = batchFunMap.computeIfAbsent(calObject.getName(), key -> new HashSet<>());
				fcSet.add(calObject);
			}
		}
		if (batchFunMap.size() > 0) {
			batchExecuteFunc(batchFunValues, batchFunMap);
			Set<Function> calcedFuncs = new HashSet<>(8);
			for (Function fc : nestedFuncs.keySet()) {
				Function calObject = fc.getCalObject();
				Object value = batchFunValues.get(calObject);
				if (value != null){
					// The value is stored under the original function, which is the key the bills
					// registered, not under the clone.
					batchFunValues.put(fc, value);
					calcedFuncs.add(fc);
				}
			}
			if (calcedFuncs.size() > 0) {
				for (Function fc : calcedFuncs) {
					nestedFuncs.remove(fc);
				}
			}
			if(nestedFuncs.size() > 0) {
				batchExecuteNestedFunc(batchFunValues, nestedFuncs);
			}
		}
	}

	/**
	 * Calls one batch handler per function name and merges its results into the shared value map;
	 * a null result adds nothing.
	 */
	private void batchExecuteFunc(Map<Function, Object> batchFunValues, Map<String, Set<Function>> batchFunMap) {
		for (Map.Entry<String, Set<Function>> entry : batchFunMap.entrySet()) {
			IBatchFunctionHandler handler = Function.getBatchFunctionHandler(entry.getKey());
			Map<Function, Object> vals = handler.execute(entry.getValue());
			if (vals != null) {
				batchFunValues.putAll(vals);
			}
		}
	}

	/**
	 * Chooses the supplementary amount in this order. An account with isIssunyi gets debit minus
	 * credit. A row with no main item, or one whose main item can't be loaded, gets credit minus
	 * debit. Otherwise the main amount is used, negated when the main item's direction is "o".
	 * Example: debit 0 and credit 50 give 50 with no main item, and -50 for an isIssunyi account.
	 */
	private void setSupAmount(BizVoucherEntry row) {
		AccountView loadAccount = BaseDataLoader.loadAccount(context, row.getAccountId());

		if (loadAccount.isIssunyi()) {
			row.setSupcfamount(row.getLocalDebit().subtract(row.getLocalCredit()));
		} else if (row.getMaincfitemID() == 0L) {
			row.setSupcfamount(row.getLocalCredit().subtract(row.getLocalDebit()));
		} else {
			CashFlowItem cfi = BaseDataLoader.loadCashflowItem(this.taskContext.getBuildVchContext(), row.getMaincfitemID());
			if (cfi != null) {
				BigDecimal supfcamount = "o".equals(cfi.getDirection()) ? row.getMaincfamount().negate()
						: row.getMaincfamount();
				row.setSupcfamount(supfcamount);
			} else {
				row.setSupcfamount(row.getLocalCredit().subtract(row.getLocalDebit()));
			}
		}
		if (taskContext.getShowInfo()) {
			log.info("--DAP--setMaincfitemInfo -31- supfcamount:" + row.getSupcfamount() + ";rowId:" +
					row.getEntryId() + ";SupcfitemID:" + row.getSupcfitemID() + ";issunyi:" + loadAccount.isIssunyi());
		}
	}

	/**
	 * Derives the main amount from the local amount, negated for debit rows (direction 1) and
	 * negated again when the item's direction is "o". Example: 100 on a debit row gives -100, or
	 * 100 when the direction is "o". If the item can't be loaded, the amount is left unchanged.
	 */
	private void setMainAmount(BizVoucherEntry voucherEntryRow) {
		CashFlowItem cfi = BaseDataLoader.loadCashflowItem(this.taskContext.getBuildVchContext(), voucherEntryRow.getMaincfitemID());
		if (cfi != null) {
			BigDecimal cfDC = "o".equals(cfi.getDirection()) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
			BigDecimal mainfcamount = BigDecimal.ZERO;
			BigDecimal localAmount = voucherEntryRow.getLocalAmount();
			if (voucherEntryRow.getDcDirectory() == 1) {//借
				mainfcamount = localAmount.negate().multiply(cfDC);
			} else {//贷
				mainfcamount = localAmount.multiply(cfDC);
			}
			voucherEntryRow.setMaincfamount(mainfcamount);
		}
	}
}
