/*
 * Saves the business vouchers and general-ledger (GL) vouchers that one account-book task built,
 * then records links between source bills and the saved vouchers. DoAction drives the run. It
 * totals and sorts the vouchers, draws ids from database sequences and swaps accounts to their
 * current versions. It splits GL vouchers into those saved now and those handed to the memory
 * merge task, saves them through handleOperation, and keeps only business vouchers whose GL
 * voucher was saved or merged. It then writes DAP tracker rows in saveDapTracker, clears matching
 * iep_businesstask rows and, when distributed transactions are on, registers one write-back call
 * per bill entity; failures roll back the outer transaction and the EC session.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.DapTracker;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.factory.EntrySortFactory;
import kd.fi.ai.mservice.builder.factory.IVoucherEntrySort;
import kd.fi.ai.mservice.builder.factory.IVoucherSort;
import kd.fi.ai.mservice.builder.factory.VchSortFactory;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.TccUtil;
import kd.fi.bd.service.voucher.TempVoucherService;

/**
 * Single-task action for one account book; taskContext and taskResult go to the superclass, and
 * the reporter and book lookups come through the inherited context field. The fields map and
 * needChangeNum are filled during one DoAction run and read later in the same run.
 */
public class SaveBookTasksResult extends AbstractSingleTaskAction {
	// 反写用的凭证信息：单据标识 -> 单据id -> 凭证
	private Map<String, Map<Long, Voucher>> map = new HashMap<>();

	/**
	 * GL voucher id to the bill number read back after submit. BuildSuccessReport fills it and
	 * changeVoucherNumber copies it into the report number map, so a voucher renumbered by submit
	 * is reported and written back under its new number.
	 */
	private Map<Long, String> needChangeNum = new HashMap<>(16);

	private static Log logger = LogFactory.getLog(SaveBookTasksResult.class);

	public SaveBookTasksResult(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}

	/**
	 * Order matters here. Ids must exist before numbering, because numbering without business
	 * vouchers enabled uses the id. Entries must be sorted before SetVoucherEntryId, whose seq
	 * values follow the current entry order. Both must run before the number map and DAP trackers
	 * are built from ids.
	 */
	@Override
	protected void DoAction() {
		super.DoAction();

		WriteInfoLog(ResManager.loadKDString("保存账簿下生成的全部业务凭证、总账凭证",
				"SaveBookTasksResult_0", "fi-ai-mservice"));

		Map<Long, String> glVoucherNoMap = new HashMap<>();
		List<IVoucher<?>> bizVouchers = new ArrayList<>();
		// newBizVouchers stays a view of the book result, while bizVouchers is a separate list
		// that later loses failed entries; both hold the same voucher objects.
		Collection<BizVoucher> newBizVouchers = taskResult.getBookResult().getNewBizVouchers().values();

		bizVouchers.addAll(newBizVouchers);

		List<IVoucher<?>> glVouchers = new ArrayList<>();
		glVouchers.addAll(taskResult.getBookResult().getGlVouchers().values());

		// Header debit and credit totals come from summing entries, so doing it before the sort
		// gives the same result as after.
		calcGLVoucherHeadAmt(glVouchers);

		// Sorting first means the seq numbers written by SetVoucherEntryId follow the sorted entry
		// order.
		sortVoucherData(bizVouchers, glVouchers);

		// The GL voucher entity's route key is reused for the business voucher sequences and for
		// saving the report.
		MainEntityType glMainEntityType = SourceBillHelper.getMainEntityType("gl_voucher");
		String dbRouteKey = glMainEntityType.getDBRouteKey();

		// Business voucher ids and entry ids are drawn from the sequences of the two business
		// voucher tables. GL voucher ids are assigned by the plugin proxy call that follows.
		SetVoucherId(dbRouteKey, bizVouchers, "T_AI_BizVoucher");
		SetVoucherEntryId(dbRouteKey, bizVouchers, "T_AI_BizVoucherEntry");
		VchPlugProxy.setVoucherId(glVouchers, taskContext, taskResult);
		// Runs after ids are set and before saving, so both GL and business entries are stored
		// with the current account version.
		changeAccRef(glVouchers, bizVouchers);
		// 总账凭证要按照生单规则分组处理
		// 不合并的总账凭证
		List<IVoucher<?>> noMergeVouchers = glVouchers.stream()
				.filter(v -> GLVoucherUnionType.Single == ((GLVoucher) v).getUnionType())
				.collect(Collectors.toList());

		// 需要合并的总账凭证
		List<GLVoucher> mergeVouchers = glVouchers.stream()
				.filter(v -> GLVoucherUnionType.Single != ((GLVoucher) v).getUnionType())
				.map(e -> (GLVoucher) e).collect(Collectors.toList());

		// 按单生成时不做合并
		if (taskContext.getGenVoucherMemoryMergeTask().isOneBill()) {
			// In one-bill mode every GL voucher goes to the direct save list. The merge list is
			// emptied so the merge branch inside the transaction is skipped.
			noMergeVouchers.addAll(mergeVouchers);
			mergeVouchers.clear();
		}


		// Needs the ids set above, because when business vouchers are not enabled for the org the
		// id becomes the number.
		SetVoucherBillNo(bizVouchers);

		// 填写总账凭证编号
		VchPlugProxy.setGlvoucherBillNo(noMergeVouchers, new ArrayList<>(), taskContext);

		UpdateAccountBalance(taskResult.getBookResult().getGlVouchers().values());

		// History business vouchers are already stored. Only their GL voucher link is rewritten
		// later by UpdateGLVoucherId.
		Collection<BizVoucher> hisBizVouchers = taskResult.getBookResult().getHistBizVouchers().values();
		IDataEntityType bizVoucherType = OrmUtils.getDataEntityType(BizVoucher.class);

		// 成功单据id与单据标识的映射
		Map<Object, String> succBillMap = new HashMap<>();

		// With saveOperation true, GL vouchers go through handleOperation (row save, then the save
		// and submit operations) rather than the direct plugin save in the else branch.
		boolean saveOperation = true;

		// 分布式事务会话
		ECSession ecSession = DtxFactory.createEC("generate_voucher");
		// The session is created before the transaction so the outer catch can roll it back on any
		// failure.
		ecSession.setDbRoute(DBRoute.of("ai"));

		// requiresNew opens a transaction of its own. The inner TX.required blocks join it, so
		// marking h for rollback undoes the deletes, saves and tracker rows together.
		try (TXHandle h = TX.requiresNew()) {
			try {
				// Superseded business vouchers are deleted only when the source bill is not
				// multi-DAP and there is something to delete.
				if (!taskContext.getSourceBill().isMultiDap()
						&& taskResult.getBookResult().getDelBizVoucherIds().size() > 0) {
					DeleteServiceHelper.delete(bizVoucherType,
							taskResult.getBookResult().getDelBizVoucherIds().toArray());
				}

				// 保存成功的总账凭证id、已并入合并任务无需本次保存的总账凭证id
				List<Object> currSaveSuccessIds = new ArrayList<>();
				// Ids of merge-task vouchers are kept apart from directly saved ids. Both count as
				// success for the business vouchers, but only the direct ones drive the write-back
				// below.
				List<Object> currNotNeedSaveIds = new ArrayList<>();

				// 存储编号用于汇报结果
				if (glVouchers.size() > 0) {
					for (IVoucher<?> voucher : glVouchers) {
						// Numbers are captured before saving. changeVoucherNumber later overwrites
						// them for vouchers whose number changed on submit.
						glVoucherNoMap.put(voucher.getId(), voucher.getNumber());
					}
					// The template's entry sort is stored on the merge task so merged entries can
					// be re-sorted. The new sort option is stored as JSON, otherwise the legacy
					// entry order value as text, e.g. value 2 is stored as "2".
					if (mergeVouchers.size() > 0) {
						// 获得凭证合并排序
						if (taskContext.getTemplate() != null) {
							if (taskContext.getTemplate().getEntryNewSortOption() != null) {
								VchTplEntryNewSortOption op = taskContext.getTemplate().getEntryNewSortOption();
								// 保存排序选项
								taskContext.getGenVoucherMemoryMergeTask()
										.setVch_tpl_entry_sort(SerializationUtils.toJsonString(op));
							} else if (taskContext.getTemplate().getEntryOrder() != null) {
								int sortType = taskContext.getTemplate().getEntryOrder().getValue();
								taskContext.getGenVoucherMemoryMergeTask().setVch_tpl_entry_sort(sortType + "");
							}
						}

						// 区分出能合并和不能合并的凭证
						List<GLVoucher> addCurrTaskVoucher = taskContext.getGenVoucherMemoryMergeTask()
								.addCurrTaskVoucher(mergeVouchers, taskContext);
						// The returned list holds the vouchers that must be saved now, and they
						// join the direct save list. For merge vouchers A, B, C and a result of
						// [B], B is saved here while the ids of A and C go into
						// currNotNeedSaveIds.
						noMergeVouchers.addAll(addCurrTaskVoucher);
						// 已并入合并任务的凭证本次无需保存
						currNotNeedSaveIds.addAll(mergeVouchers.stream().filter(f -> !addCurrTaskVoucher.contains(f)).map(v -> v.getId()).collect(Collectors.toSet()));
					}

					if (noMergeVouchers.size() > 0) {
						// Joins the outer transaction. A failure marks it for rollback and is
						// rethrown to the outer catch, so no business voucher is saved against an
						// unsaved GL voucher.
						try (TXHandle x = TX.required()) {
							try {
								if (saveOperation) {
									List<Object> handleOperation = handleOperation(noMergeVouchers);
									// 只记录保存成功的凭证id
									currSaveSuccessIds.addAll(handleOperation);
								} else {
									// 直接保存总账凭证
									Object[] data = VchPlugProxy.saveGlvoucher(noMergeVouchers, taskContext);
									for (Object o : data) {
										GLVoucher v = (GLVoucher) o;
										currSaveSuccessIds.add(v.getId());
									}
								}
							} catch (Throwable ex) {
								logger.error("#handleOperation#调用保存失败");
								logger.error(ex);
								x.markRollback();
								throw ex;
							}
						}
					}

					// 收集总账凭证保存成功的业务凭证
					List<BizVoucher> succs = new ArrayList<>();
					// A new business voucher counts as succeeded when its GL voucher was saved now
					// or absorbed by the merge task, and its source bill goes into the success
					// map. Otherwise its GL id is reset to 0, which makes the removal loop below
					// drop it.
					for (BizVoucher v : newBizVouchers) {
						if (currSaveSuccessIds.contains(v.getGlVoucherId()) || currNotNeedSaveIds.contains(v.getGlVoucherId())) {
							succs.add(v);
							// 汇报凭证成功信息
							succBillMap.put(v.getSourceBillId(), v.getSourceBill());
						} else {
							v.setGlVoucherId(0l);
						}
					}

					// 历史业务凭证也加入成功报告
					for (BizVoucher v : hisBizVouchers) {
						if (currSaveSuccessIds.contains(v.getGlVoucherId()) || currNotNeedSaveIds.contains(v.getGlVoucherId())) {
							succs.add(v);
							// 汇报凭证成功信息
							succBillMap.put(v.getSourceBillId(), v.getSourceBill());
						} else {
							v.setGlVoucherId(0L);
						}

					}

					// Also fills needChangeNum for submitted vouchers, which changeVoucherNumber
					// reads later.
					BuildSuccessReport(succs);

					// 移除总账凭证未保存成功的业务凭证
					Iterator<?> bizIt = bizVouchers.iterator();
					// bizVouchers holds the same objects as newBizVouchers, so failed ones already
					// carry GL id 0 and are dropped here before saving.
					while (bizIt.hasNext()) {
						BizVoucher bizv = (BizVoucher) bizIt.next();
						if (!currSaveSuccessIds.contains(bizv.getGlVoucherId()) && !currNotNeedSaveIds.contains(bizv.getGlVoucherId())) {
							bizIt.remove();
						}
					}

				} else {

					// With no GL vouchers there is nothing to link business vouchers to, so none
					// are saved.
					bizVouchers.clear();

				}

				// Counted after filtering; the log below reports this count, taken before
				// saveAndCheckBizVoucher can remove vouchers.
				int bizVchSize = bizVouchers.size();
				Object[] bizvouchers = null;
				// Joins the outer transaction; a failure marks rollback and rethrows to the outer
				// catch.
				try (TXHandle tx = TX.required()) {
					try {
						if (bizVchSize > 0) {
							// Above 2000 vouchers the save goes in batches: with 4500, saves
							// happen at i = 2000, 4000 and 4500 (the last through i ==
							// bizVchSize), and the cache is cleared after each.
							if (bizVchSize > 2000) {
								Set<DynamicObject> cache = new HashSet<>(2000);
								int i = 0;

								// Sets header totals, description and the build flag before each
								// voucher is converted, so the stored rows carry them.
								calcBizVoucherHeadAmt(bizVouchers);

								for (IVoucher<?> bizVoucher : bizVouchers) {
									cache.add(bizVoucher.toDynamicObjectVoucher(taskContext));
									i++;
									if (i % 2000 == 0 || i == bizVchSize) {
										bizvouchers = SaveServiceHelper.save(cache.toArray(new DynamicObject[0]));
										cache.clear();
									}
								}
							} else {

								calcBizVoucherHeadAmt(bizVouchers);

								bizvouchers = SaveServiceHelper.save(bizVouchers.stream()
										.map(bv -> bv.toDynamicObjectVoucher(taskContext)).collect(Collectors.toList()).toArray(new DynamicObject[0]));
							}
						}
					} catch (Throwable ex) {
						logger.error("#保存业务凭证逻辑失败");
						logger.error(ex);
						tx.markRollback();
						throw ex;
					}
				}
				// Runs the platform save check on the stored rows. It may remove ids from both id
				// lists and vouchers from bizVouchers, so the number update and DAP tracker steps
				// below see only vouchers that passed.
				saveAndCheckBizVoucher(bizVouchers, currSaveSuccessIds, currNotNeedSaveIds, bizvouchers);


				// 更新历史业务凭证关联的总账凭证id
				UpdateGLVoucherId();

				// 提交报告
				context.getReporter().SaveReoprt(dbRouteKey);

				String logMessage = ResManager.loadKDString("业务凭证保存完毕，共保存{0}张业务凭证",
						"SaveBookTasksResult_1", "fi-ai-mservice");
				logMessage = MessageFormat.format(logMessage, bizVchSize);
				WriteInfoLog(logMessage);

				logMessage = ResManager.loadKDString("总账凭证保存完毕，共保存{0}张总账凭证",
						"SaveBookTasksResult_2", "fi-ai-mservice");
				// Counts every GL voucher of the book result, including merged and failed ones.
				logMessage = MessageFormat.format(logMessage, glVouchers.size());
				WriteInfoLog(logMessage);

				// 用提交后变更的编号更新凭证号，并保存DAP关系
				if ((currSaveSuccessIds.size() > 0) || (currNotNeedSaveIds.size() > 0)) {
					changeVoucherNumber(glVoucherNoMap);
					// 凭证主键
					List<Object> allIds = new ArrayList<>(currSaveSuccessIds.size());
					allIds.addAll(currSaveSuccessIds);
					allIds.addAll(currNotNeedSaveIds);
					saveDapTracker(glVoucherNoMap, allIds, bizVouchers, currNotNeedSaveIds);
				}

				// 删除掉接口表中对应的源单据信息
				Map<String, Set<Object>> iepGroup = new HashMap<>();
				// Groups succeeded source bill ids by bill entity so each entity needs one delete.
				// For example, {101: entity A, 102: entity A, 201: entity B} gives two deletes,
				// one per entity.
				for (Map.Entry<Object, String> entry : succBillMap.entrySet()) {
					Set<Object> ids = iepGroup.get(entry.getValue());
					if (ids == null) {
						ids = new HashSet<>();
						iepGroup.put(entry.getValue(), ids);
					}
					ids.add(entry.getKey());
				}

				for (Map.Entry<String, Set<Object>> entry : iepGroup.entrySet()) {
					QFilter qf = new QFilter("business", "=", entry.getKey());
					QFilter qf2 = new QFilter("entityid", "in", entry.getValue());
					DeleteServiceHelper.delete("iep_businesstask", new QFilter[] { qf, qf2 });
				}

				// 如果存在保存成功凭证
				if (currSaveSuccessIds.size() > 0 && TccUtil.isDtxEnable()) {
					// 开始保存TCC反写相关内容
					List<String> businessIds = new ArrayList<>();
					// Collects the voucher id of each bill-to-voucher entry; a voucher covering
					// several bills appears once per bill.
					for (Map.Entry<String, Map<Long, Voucher>> entry : map.entrySet()) {
						Map<Long, Voucher> voucherMap = entry.getValue();
						for (Map.Entry<Long, Voucher> voucherEntry : voucherMap.entrySet()) {
							Voucher voucher = voucherEntry.getValue();
							businessIds.add(Long.toString(voucher.getId()));
						}
					}
					String cloudId;
					String appId;


					// Business type and info are set only when there are ids. cloudId and appId
					// are assigned after begin succeeds; since the catch always throws, the
					// register loop sees them set.
					try {
						if (!businessIds.isEmpty()) {
							ecSession.setBusinessType("voucher");
							ecSession.setBusinessInfo(businessIds);
						}
						ecSession.begin(true);
						cloudId = "fi";
						appId = "ai";
					} catch (Exception e) {
						logger.error("tcc begin error.");
						throw new KDException(BosErrorCode.systemError, "tcc begin error.", e);
					}

					try {
						// One DapService call is registered per bill entity, carrying that
						// entity's bill-to-voucher map with the Create operation.
						for (Map.Entry<String, Map<Long, Voucher>> entry : map.entrySet()) {
							String billEntity = entry.getKey();
							Map<Long, Voucher> voucherMap = entry.getValue();
							DapWriteAndBlackOpSetUtil.insertReOperToMap(voucherMap, taskContext.getReOper());
							// 组装反写参数：单据标识、单据凭证Map
							VoucherParam voucherParam = new VoucherParam();
							voucherParam.setBillEntityNumber(billEntity);
							voucherParam.setBillVoucherMap(voucherMap);
							voucherParam.setVoucherOperation(VoucherOperation.Create);
							// 取首个单据id
							String sourceBillId = "";
							// The id passed is whichever key the HashMap iterator yields first;
							// genWriteBackMap always adds an entry, so the map is not empty here.
							Iterator<Long> iter = voucherMap.keySet().iterator();
							if (iter.hasNext()) {
								sourceBillId = Long.toString(iter.next());
							}

							logger.info("#" + billEntity  + "#调用DAP反写插件开始，非财务库单据，新开启一个事务");
							ecSession.register(cloudId, appId, "DapService", voucherParam, null, sourceBillId);

						}
					} catch (Exception e) {
						logger.error("tcc log localtx table error.", e);
						throw new KDException(BosErrorCode.systemError, "tcc log localtx table error.", e);
					}
				}
			} catch (Throwable ex) {

				// 自定义唯一标识组合的唯一索引重复时回滚并记录错误报告，不再抛出异常
				boolean duplicateCustomKey = ex.getCause() instanceof SQLException && ex.getCause().getMessage().contains("index_ai_daptracker_customkey")
						&& ex.getCause().getMessage().contains("duplicate key");
				// Only the direct cause is inspected: it must be an SQLException whose message
				// names the custom-key index and contains "duplicate key".
				if (duplicateCustomKey) {
					logger.info("####自定义唯一标识组合的唯一索引重复，数据回滚，凭证生成失败。");
					// The outer work is rolled back, but the error report is saved in a new
					// transaction of its own so it survives that rollback.
					h.markRollback();
					try (TXHandle x = TX.requiresNew()) {
						try {
							addAndSaveErrorReport(VoucherCheckItem.Other, ResManager.loadKDString("根据对应业务单据配置的唯一标识组合重复，本次生成凭证认为是重复生成凭证，生成数据回滚，凭证不生成，如果需要生成请修改DAP配置对应业务单据的自定义唯一标识控制字段。",
									"SaveBookTasksResult_13", "fi-ai-mservice"));
						} catch (Throwable e) {
							// A failure to save the error report only rolls back that inner
							// transaction; it is not rethrown.
							x.markRollback();
						}
					}

				} else {
					logger.error("##调用保存的逻辑失败");
					logger.error(ex);
					h.markRollback();
					WriteErrorLog(ex);
				}
				try {
					// Rolls back the EC session on every failure path, including when begin never
					// ran; errors here are only logged.
					ecSession.rollback();
				} catch (Exception e) {
					logger.error("tcc rollback error.", e);
				}
				// The duplicate-key case ends after reporting; every other failure is rethrown
				// after rollback.
				if (!duplicateCustomKey) {
					throw ex;
				}
			}

		}
	}

	/**
	 * Runs only when the org of the first voucher has business vouchers enabled; that one setting
	 * applies to the whole list. It runs the save operation on the stored rows. For each failing
	 * business voucher, its GL voucher is pulled from the success lists and deleted. Every
	 * business voucher on that GL voucher is reported as an error and removed from bizVouchers,
	 * and the failing rows are deleted. noMergeSuccIds and mergeId are the caller's two id lists
	 * and are changed in place.
	 */
	private void saveAndCheckBizVoucher(List<IVoucher<?>> bizVouchers, List<Object> noMergeSuccIds, List<Object> mergeId, Object[] bizvoucherc) {
		if (bizVouchers.isEmpty()){
			return;
		}
		long orgId = bizVouchers.get(0).getOrgId();
		if (!DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(orgId)){
			return;
		}

		// bizvoucherc is the result of the batch save above; its row ids are what the save
		// operation checks.
		Set<Object> ids = new HashSet<>(bizvoucherc.length);
		for (Object voucher : bizvoucherc) {
			DynamicObject vch = (DynamicObject) voucher;
			ids.add(vch.get("id"));
		}
		String msg = "";
		OperateOption option = OperateOption.create();
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ai_bizvoucher", ids.toArray(), option);
		msg = saveResult.getMessage();
		List<IOperateInfo> error = saveResult.getAllErrorOrValidateInfo();
		if (!error.isEmpty()) {
			// 获取需要删除的值
			Map<Long, Long> bizIdAndGLIdCol = new HashMap<>(16);
			List<Object> needDelSourcebillidCol = new ArrayList<Object>(16);
			Set<Long> bidcol = ids.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet());
			// Reads the GL voucher id and source bill id of every checked voucher. Source bill ids
			// are collected for all of them, and that whole list is later removed from the success
			// report.
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult", "ai_bizvoucher", "sourcebillid,glvoucherid,id", (new QFilter("id", "in", bidcol)).toArray(), null);) {
			for (Iterator iterator = queryDataSet.iterator(); iterator.hasNext();) {
				Row row = (Row) iterator.next();
				Long gid = row.getLong("glvoucherid");
				Long bid = row.getLong("id");
				Long sbid = row.getLong("sourcebillid");
				bizIdAndGLIdCol.put(bid, gid);
				needDelSourcebillidCol.add(sbid);
			}
			}

			// Groups business vouchers by GL voucher id, so one failing business voucher takes
			// down every business voucher sharing its GL voucher.
			Map<Long, List<BizVoucher>> GLIdAndBizVchCol = new HashMap<Long, List<BizVoucher>>(8);
			List<BizVoucher> bizvchCol = bizVouchers.stream().map( v -> (BizVoucher)v).collect(Collectors.toList());
			bizvchCol.stream().forEach( v -> {
				List<BizVoucher> computeIfAbsent = GLIdAndBizVchCol.computeIfAbsent(v.getGlVoucherId(), mv -> new ArrayList<>(16));
				computeIfAbsent.add(v);
			});
			List<Long> needDelBizIdCol = new ArrayList<Long>(16);
			Set<Object> needDelGlIdCol = new HashSet<Object>(16);
			Set<Long> mergeId_needDel = new HashSet<Long>(16);

			for (IOperateInfo oi : error) {
				// Falls back to the operation's overall message when an entry has no message of
				// its own.
				String message = StringUtils.isBlank(oi.getMessage()) ? msg : oi.getMessage();

				Long bid = Long.parseLong(oi.getPkValue().toString());
				needDelBizIdCol.add(bid);
				Long vid = bizIdAndGLIdCol.get(bid);
				needDelGlIdCol.add(vid);
				// 需要删除的单据，需要重新汇报
				noMergeSuccIds.remove(vid);
				// A merged GL voucher is also dropped from the merge list and recorded so the
				// merge task can discard it.
				if (mergeId.contains(vid)) {
					mergeId.remove(vid);
                    mergeId_needDel.add(vid);
				}
				for (BizVoucher bizVoucher : GLIdAndBizVchCol.get(vid)) {
					// 重新汇报
					context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), Long.valueOf(bizVoucher.getSourceBillId()), bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(), VoucherCheckItem.Other, VoucherErrLevel.Error, message, taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
					// The tracker keyed by this source bill is dropped so saveDapTracker does not
					// store it.
					taskResult.getBookResult().getDapTrackers().remove(bizVoucher.getSourceBillId());

					bizVouchers.remove(bizVoucher);
				}
			}


			// The merge task is told first, then the GL vouchers are deleted through the proxy,
			// then the failed business voucher rows, and finally the success reports of the
			// collected source bills are withdrawn.
			taskContext.getGenVoucherMemoryMergeTask().addNeed_del_gl_id(mergeId_needDel);
			VchPlugProxy.deleteVoucher(taskContext, needDelGlIdCol);

			OperationServiceHelper.executeOperate("delete", "ai_bizvoucher", needDelBizIdCol.toArray(), OperateOption.create());
			BuildVchReporter reporter = (BuildVchReporter) context.getReporter();
			reporter.reMoveSuccReport(needDelSourcebillidCol);
		}
	}

	// 为业务凭证设置凭证表头数据
	private void calcBizVoucherHeadAmt(List<IVoucher<?>> bizVouchers) {
		// Sums local debit and credit over all entries into the header and takes the first entry's
		// description as the voucher description. For entries 100/0 and 0/100 the header gets
		// debit 100 and credit 100. A voucher with no entries keeps its header values and its
		// build flag is not set here.
		for (IVoucher<?> ivoucher : bizVouchers) {
			BizVoucher voucher = (BizVoucher) ivoucher;
			List<BizVoucherEntry> entries = voucher.getEntryRows();

			BigDecimal debitLoc = BigDecimal.ZERO;
			BigDecimal creditLoc = BigDecimal.ZERO;

			if (entries.size() > 0) {
				for (int i = 0; i < entries.size(); i++) {
					debitLoc = debitLoc.add(entries.get(i).getLocalDebit());
					creditLoc = creditLoc.add(entries.get(i).getLocalCredit());

					if (i == 0) {
						voucher.setVdescription(entries.get(i).getDescription());
					}
				}

				voucher.setDebitlocamount(debitLoc);
				voucher.setCreditlocamount(creditLoc);

				voucher.setBuildGlVoucher(true);
			}
		}
	}

	// 如果总账凭证提交过程中被修改过编号,修改报告数据中的编号
	private void changeVoucherNumber(Map<Long, String> glVoucherNoMap) {
		// Only ids already in the report map are updated, so numbers read for vouchers outside
		// this run are not added.
		for (Map.Entry<Long, String> entry : needChangeNum.entrySet()) {
			Long id = entry.getKey();
			if (glVoucherNoMap.containsKey(id)) {
				glVoucherNoMap.put(id, entry.getValue());
			}
		}
	}

	/**
	 * Saves GL vouchers in three steps: store the rows, run the save operation with isdap set to
	 * "true", then run submit for vouchers flagged to submit that passed save. It returns the ids
	 * that passed. Failed vouchers are reported against the source bills of their business
	 * vouchers and deleted through the proxy.
	 */
	public List<Object> handleOperation(List<IVoucher<?>> glVouchers) {
		// 待保存的凭证数据
		List<DynamicObject> voucherDoList = new ArrayList<DynamicObject>();
		// 凭证id
		Set<Long> voucherIds = new HashSet<Long>();

		List<Long> needSubmitVoucher = new ArrayList<Long>();
		// Each voucher is converted by the plugin proxy. Its id is kept for the operations, and
		// vouchers flagged for submit are listed separately.
		glVouchers.forEach((voucher) -> {
			voucherDoList.add(VchPlugProxy.genVoucherDynamicObject(voucher, taskContext));
			voucherIds.add(voucher.getId());
			// 存放需要提交的凭证
			if (voucher.getIssubmit()) {
				needSubmitVoucher.add(voucher.getId());
			}
		});
		Object[] vouchers = null;
		if (taskContext.getShowInfo()) {
			logger.info("开始执行handleOperation保存凭证进入数据库,入库凭证id：{}", voucherIds);
		}
		// Joins the caller's transaction; a failure marks rollback and rethrows, so
		// handleOperation never returns a partial result.
		try (TXHandle x = TX.required()) {
			try {
				vouchers = SaveServiceHelper.save(voucherDoList.toArray(new DynamicObject[0]));
			} catch (Throwable ex) {
				logger.error("#handleOperation保存凭证进入数据库失败");
				logger.error(ex);
				x.markRollback();
				throw ex;
			}
		}
		// Ids come from the stored rows and are the default success list if the save operation is
		// not reached.
		Set<Object> ids = new HashSet<>(vouchers.length);
		for (Object voucher : vouchers) {
			DynamicObject vch = (DynamicObject) voucher;
			ids.add(vch.get("id"));
		}
		// 成功的凭证主键
		List<Object> succPks = new ArrayList<>(ids);
		if (taskContext.getShowInfo()) {
			logger.info(ResManager.loadKDString("开始执行handleOperation凭证调用保存操作,调用凭证id为{}",
					"SaveBookTasksResult_17", "fi-ai-mservice"), ids);
		}
		try {
			OperateOption option = OperateOption.create();
			// 设置是否DAP调用变量类型为true
			option.setVariableValue("isdap", "true");
			OperationResult saveResult = VchPlugProxy.excuteOperationResult(taskContext, "save", ids.toArray(), option);
			// From here the success list is what the save operation accepted, not what was stored.
			succPks = saveResult.getSuccessPkIds();

			// 错误信息
			String message = "";
			if (!saveResult.isSuccess()) {
				message = saveResult.getMessage();
			}
			// 错误及校验信息
			List<IOperateInfo> error = saveResult.getAllErrorOrValidateInfo();
			WriteInfoLog(String.format(ResManager.loadKDString("保存总账凭证操作成功ID：%s",
					"SaveBookTasksResult_3", "fi-ai-mservice"), succPks));
			if (taskContext.getShowInfo()) {
				logger.info(ResManager.loadKDString(
						"保存成功凭证id:{}",
						"SaveBookTasksResult_18", "fi-ai-mservice"), succPks);
			}
			// 提交保存成功且需要提交的凭证
			if (!succPks.isEmpty() && !needSubmitVoucher.isEmpty()) {
				// Only vouchers that passed save are submitted. succPks drops all submit
				// candidates and takes back those that submitted. For example, saved {1,2,3},
				// submit wanted {2,3} and only 2 submitted gives {1,2}. Submit errors join the
				// save errors.
				List<Long> needSubmitVoucherCol = new ArrayList<Long>();
				for (Long id : needSubmitVoucher) {
					if (succPks.contains(id)) {
						needSubmitVoucherCol.add(id);
					}
				}
				if (taskContext.getShowInfo()) {
					logger.info("开始执行handleOperation凭证调用提交操作,调用凭证id为{}", needSubmitVoucherCol);
				}

				OperationResult submitResult = VchPlugProxy.excuteOperationResult(taskContext, "submit",
						needSubmitVoucherCol.toArray(), option);
				succPks.removeAll(needSubmitVoucherCol);
				succPks.addAll(submitResult.getSuccessPkIds());
				error.addAll(submitResult.getAllErrorOrValidateInfo());
				if (!submitResult.isSuccess()) {
					message = submitResult.getMessage();
				}
			}

			// With detailed errors, each error's voucher id is looked up among new and history
			// business vouchers, and each one found is reported with that error's message.
			if (!error.isEmpty()) {
				// 查询这些出错凭证对应的业务凭证， 有错误信息的记录到错误日志中去
				Map<Long, List<BizVoucher>> gvId2BvMap = new HashMap<>(8);

				taskResult.getBookResult().getNewBizVouchers().values().stream().forEach(m -> {
					List<BizVoucher> blist = gvId2BvMap.computeIfAbsent(m.getGlVoucherId(), k -> new ArrayList<>(8));
					blist.add(m);
				});

				Map<Long, List<BizVoucher>> gvId2BvMapHis = new HashMap<>(8);

				taskResult.getBookResult().getHistBizVouchers().values().stream().forEach(m -> {
					List<BizVoucher> blist = gvId2BvMapHis.computeIfAbsent(m.getGlVoucherId(), k -> new ArrayList<>(8));
					blist.add(m);
				});

				// 错误凭证需要报告具体错误信息
				BuildVchContext context = (BuildVchContext) taskContext.getBuildVchContext();
				// The local context shadows the inherited field, which is why the reporter calls
				// below use this.context.
				context.getScheme().getBatchCacheId();
				for (IOperateInfo info : error) {
					List<BizVoucher> bl = gvId2BvMap.get(info.getPkValue());
					if (bl != null) {
						for (BizVoucher itor : bl) {
							this.context.getReporter().AddErrorReport(taskContext.getBookInfo(),
									taskContext.getSourceBill(), Long.valueOf(itor.getSourceBillId()),
									itor.getSourceBillNo(), itor.getTemplateId(), VoucherCheckItem.Other,
									VoucherErrLevel.Error, info.getMessage(), taskContext.getBuildType(),
									taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
						}
					}

					List<BizVoucher> blHis = gvId2BvMapHis.get(info.getPkValue());
					if (blHis != null) {
						for (BizVoucher itor : blHis) {
							this.context.getReporter().AddErrorReport(taskContext.getBookInfo(),
									taskContext.getSourceBill(), Long.valueOf(itor.getSourceBillId()),
									itor.getSourceBillNo(), itor.getTemplateId(), VoucherCheckItem.Other,
									VoucherErrLevel.Error, info.getMessage(), taskContext.getBuildType(),
									taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
						}
					}

				}
				// 删除未成功的凭证
				ids.removeAll(succPks);
				// ids now holds vouchers that were stored but did not pass save or submit; they
				// are deleted so no unlinked GL voucher remains.
				if (taskContext.getShowInfo()) {
					logger.info("开始执行handleOperation错误凭证删除操作,调用凭证id为{}", ids.toArray());
				}
				VchPlugProxy.deleteVoucher(taskContext, ids);
			} else {
				// 无明细错误但有错误信息时，未成功的凭证都写到报告中去
				if (StringUtils.isNotBlank(message)) {
					for (BizVoucher bizVoucher : taskResult.getBookResult().getNewBizVouchers().values()) {
						if (!succPks.contains(bizVoucher.getGlVoucherId())) {
							this.context.getReporter().AddErrorReport(taskContext.getBookInfo(),
									taskContext.getSourceBill(), Long.valueOf(bizVoucher.getSourceBillId()),
									bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(), VoucherCheckItem.Other,
									VoucherErrLevel.Error, message, taskContext.getBuildType(),
									taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
						}
					}

					ids.removeAll(succPks);
					VchPlugProxy.deleteVoucher(taskContext, ids);
				}
			}

		} catch (Exception exc) {
			throw exc;
		}
		return succPks;
	}

	/**
	 * Builds ai_daptracker rows for each tracker whose voucher id is in succPks: one for the
	 * source bill plus one per related bill id. Rows for merged vouchers (in currNotNeedSaveIds)
	 * are not saved but handed to the merge task. Rows saved now also feed the write-back map
	 * copied into the map field for DoAction.
	 */
	private void saveDapTracker(Map<Long, String> glVoucherNoMap, List<Object> succPks, List<IVoucher<?>> bizVouchers, List<Object> currNotNeedSaveIds) {
		Collection<DapTracker> values = taskResult.getBookResult().getDapTrackers().values();
		DapTracker[] trackers = values.toArray(new DapTracker[values.size()]);

		if (taskContext.getShowInfo()) {
			logger.info("保存DAP关系前 taskResult.getBookResult().getDapTrackers().keys {}", taskResult.getBookResult().getDapTrackers().keySet());
			logger.info("保存DAP关系前 trackers.length {},succPks.size:{}", trackers.length, succPks.size());
		}
		WriteInfoLog(String.format(ResManager.loadKDString("保存DAP关系前 taskResult.getBookResult().getDapTrackers().keys %s",
				"SaveBookTasksResult_4", "fi-ai-mservice"), taskResult.getBookResult().getDapTrackers().keySet()));
		WriteInfoLog(String.format(ResManager.loadKDString("保存DAP关系前 trackers.length %1$s,succPks.size:%2$s",
				"SaveBookTasksResult_5", "fi-ai-mservice"), trackers.length, succPks.size()));

		// 补齐缺失的DAP关系
		if (succPks != null && succPks.size() > 0 && trackers.length < succPks.size()) {
			Date date = new Date();
			List<DapTracker> lostList = new ArrayList<>();
			for (Object pk : succPks) {
				// 检查是否存在存在则放行
				boolean exist = false;
				for (DapTracker o : trackers) {
					Long vchid = o.getVoucherid();
					if (pk.equals(vchid)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					// 遍历业务凭证，找出丢失的进行补充
					for (IVoucher<?> bizv : bizVouchers) {
						BizVoucher bizvch = (BizVoucher) bizv;
						if (pk.equals(bizvch.getGlVoucherId())) {
							DapTracker dt = new DapTracker();
							dt.setBilltype(bizvch.getSourceBill());
							dt.setSourcebillid(bizvch.getSourceBillId());
							dt.setCreatedate(date);
							dt.setVoucherid(bizvch.getGlVoucherId());
							dt.setOrgid(bizvch.getOrgId());
							dt.setPeriodid(bizvch.getPeriodId());
							dt.setBooktypeid(taskContext.getBookInfo().getBookTypeId());
							lostList.add(dt);
						}
					}
				}
			}
			// New trackers come first, followed by the existing ones.
			lostList.addAll(Arrays.asList(trackers));
			trackers = lostList.toArray(new DapTracker[lostList.size()]);
		}

		if (trackers.length > 0 && succPks != null && succPks.size() > 0) {

			List<DynamicObject> trackersToSave = new ArrayList<>();
			Map<String, Map<Long, Voucher>> billReverseMap = new HashMap<>();
			if (taskContext.getShowInfo()) {
				logger.info("多关联单据的值大小：{}", taskResult.getBookResult().getSecondBillId().size());
			}
			// Maps each related bill entity to its ids. Entities listed in onlygetDataIds are
			// removed below, so no tracker rows are made for them.
			Map<String, List<Long>> multiRelationGroupMap = AiCommonFieldUtils.multiRelationGroupMap(taskResult.getBookResult().getSecondBillId(), taskResult.getRelationshipSourcebillcol());
			if (taskContext.getShowInfo()) {
				logger.info("多关联源单标识集合：{}", multiRelationGroupMap.keySet());
				logger.info("多关联单据id集合：{}", multiRelationGroupMap.values());
				logger.info("多关联单据id集合大小：{}", multiRelationGroupMap.size());
			}
			Map<Object, List<Long>> onlygetDataIds = taskResult.getOnlygetDataIds();
			if (taskContext.getShowInfo()) {
				logger.info("onlygetDataIds集合：{}", onlygetDataIds);
			}
			for (Object key : onlygetDataIds.keySet()) {
				multiRelationGroupMap.remove(key);
			}

			List<DynamicObject> trackersNotToSave = new ArrayList<>();
			for (DapTracker o : trackers) {
				Long vchid = o.getVoucherid();
				if (succPks.contains(vchid)) {
					String billtype = o.getBilltype();
					long billid = o.getSourcebillid();
					DynamicObject daptracker = genDapTracker(o, vchid, billtype, billid);
					// Vouchers absorbed by the merge task keep their rows apart and add nothing to
					// the write-back map.
					boolean isNeedSave = !currNotNeedSaveIds.contains(vchid);
					// 反写用的凭证信息
					Voucher vch = new Voucher();
					vch.setId(vchid);
					// Uses the number map already refreshed by changeVoucherNumber.
					vch.setVoucherNo(glVoucherNoMap.get(vchid));
					if (!isNeedSave){
						trackersNotToSave.add(daptracker);
					}else {
						trackersToSave.add(daptracker);
						genWriteBackMap(billReverseMap, vch, billtype, billid);
					}

					List<Long> secondIds = taskResult.getBookResult().getSecondBillId().get(o.getSourcebillid());
					String relationBill = taskContext.getTemplate().getRelationshipSourcebill();
					List<String> relationshipSourcebillcol = taskContext.getTemplate().getRelationshipSourcebillcol();
					// With a single relation bill configured, each second id gets a row copied
					// from the tracker under that bill's entity.
					if (StringUtils.isNotEmpty(relationBill) && secondIds != null) {
						for (Long secondId : secondIds) {
							DynamicObject cloneDaptracker = genDapTracker(o, vchid, relationBill, secondId);
							if (isNeedSave){
								trackersToSave.add(cloneDaptracker);
								genWriteBackMap(billReverseMap, vch, relationBill, secondId);
							}else{
								trackersNotToSave.add(cloneDaptracker);
							}

						}
					}
					// With several relation bills, each pair of second id and relation entity gets
					// a row only when that entity's id list contains the id.
					if (relationshipSourcebillcol != null && relationshipSourcebillcol.size() > 0 && secondIds != null) {
						for (Long secondId : secondIds) {
							for (String rsb : relationshipSourcebillcol) {
								List<Long> rsids = multiRelationGroupMap.get(rsb);
								// 有这个单据编号的就保存
								if (rsids != null && rsids.contains(secondId)) {
									DynamicObject cloneDaptracker = genDapTracker(o, vchid, rsb, secondId);
									if (isNeedSave){
										trackersToSave.add(cloneDaptracker);
										// The write-back map is keyed by rsb, the same bill the
										// tracker uses.
										genWriteBackMap(billReverseMap, vch, rsb, secondId);
									}else{
										trackersNotToSave.add(cloneDaptracker);
									}
								}
							}
						}
					}
				}
			}

			// Copies each bill entity's map into the field; a key already there is replaced.
			for (Map.Entry<String, Map<Long, Voucher>> billEntityEntrySet : billReverseMap.entrySet()) {
				Map<Long, Voucher> data = billEntityEntrySet.getValue();
				// 重复的key 替换
				map.put(billEntityEntrySet.getKey(), data);
			}
			// 自定义标识组合
			queryCustomKeyData(succPks, trackers);
			// Custom key values are filled from real voucher fields just before, and are written
			// into both row lists so merged rows carry them too.
			setDapCustomKeyData(trackersToSave);
			setDapCustomKeyData(trackersNotToSave);

			if (trackersToSave.size() > 0) {
				// All rows are saved in one call using the first row's entity type; nothing is
				// saved when the list is empty.
				SaveServiceHelper.save(trackersToSave.get(0).getDataEntityType(), trackersToSave.toArray());
			}

			// 记录不需要保存的dap关系
			taskContext.getGenVoucherMemoryMergeTask().setTrackersNotToSave(trackersNotToSave);
			
			String logMessage = ResManager.loadKDString("DAP关系保存完毕，共保存{0}个关系", "SaveBookTasksResult_6",
					"fi-ai-mservice");
			// Counts only rows saved now, not those handed to the merge task.
			logMessage = MessageFormat.format(logMessage, trackersToSave.size());
			WriteInfoLog(logMessage);
			if (taskContext.getShowInfo()) {
				logger.info("--DAP--" + logMessage);
			}
		}
	}


	/**
	 * Draws one sequence value per voucher but assigns it only where the id is still 0, pairing
	 * values and vouchers by list position.
	 */
	private void SetVoucherId(String dbRouteKey, List<IVoucher<?>> vouchers, String vchTabName) {

		WriteInfoLog(ResManager.loadKDString("为凭证填写内码", "SaveBookTasksResult_7", "fi-ai-mservice"));
		if (taskContext.getShowInfo()) {
			logger.info(ResManager.loadKDString("为凭证填写内码", "SaveBookTasksResult_7", "fi-ai-mservice"));
		}
		// An empty list returns before any sequence is read.
		if (vouchers.size() == 0) {
			return;
		}
		SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
		Long[] ids = sReader.getSequences(new Long[vouchers.size()], vchTabName, vouchers.size());

		for (int i = 0; i < ids.length; i++) {
			IVoucher<?> iVoucher = vouchers.get(i);
			// 已有id的凭证保持不变
			if (iVoucher.getId() == 0) {
				iVoucher.setId(ids[i]);
			}
		}
	}

	/**
	 * Relies on ids already set: with business vouchers off for the org, the id becomes the
	 * number, e.g. id 123456 gives "123456".
	 */
	private void SetVoucherBillNo(List<IVoucher<?>> vouchers) {
		WriteInfoLog(ResManager.loadKDString("为业务凭证填写单据编号", "SaveBookTasksResult_8", "fi-ai-mservice"));
		if (taskContext.getShowInfo()) {
			logger.info(ResManager.loadKDString("为业务凭证填写单据编号", "SaveBookTasksResult_8", "fi-ai-mservice"));
		}

		if (taskContext.isEnableBizVoucherByOrg()) {
			DapBillnoUtil.SetGLVoucherBillNo(vouchers, taskContext);
		} else {
			// 未启用时以凭证id作为编号
			for (IVoucher<?> voucher : vouchers) {
				voucher.setNumber(Long.toString(voucher.getId()));
			}
		}
	}

	/**
	 * Numbers entries from 1 within each voucher, then draws all entry ids in one batch in list
	 * order. Two vouchers with 2 and 3 entries get seq 1,2 and 1,2,3 and five ids.
	 */
	private void SetVoucherEntryId(String dbRouteKey, List<IVoucher<?>> vouchers, String entryTableName) {
		WriteInfoLog(ResManager.loadKDString("为总账凭证分录填写内码、序号", "SaveBookTasksResult_9", "fi-ai-mservice"));
		if (taskContext.getShowInfo()) {
			logger.info(ResManager.loadKDString("为总账凭证分录填写内码、序号", "SaveBookTasksResult_9", "fi-ai-mservice"));
		}
		List<IVoucherEntry> allRows = new ArrayList<IVoucherEntry>();
		for (IVoucher<?> voucher : vouchers) {
			allRows.addAll(voucher.getEntryRows());

			int seq = 1;
			for (IVoucherEntry row : voucher.getEntryRows()) {
				row.setSeq(seq);
				seq++;
			}
		}

		// Seq values are already set when this early return for no entries is taken.
		if (allRows.size() == 0) {
			return;
		}
		SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
		Long[] entryIds = sReader.getSequences(new Long[allRows.size()], entryTableName, allRows.size());
		for (int i = 0; i < entryIds.length; i++) {
			allRows.get(i).setEntryId(entryIds[i]);
		}
	}

	/**
	 * Sorts only when the template has an entry order. The sorter is picked by the template's
	 * union type, and a null sorter leaves the order as is.
	 */
	private void SortVoucher(List<IVoucher<? extends IVoucherEntry>> vouchers) {
		if (taskContext.getTemplate() != null) {
			if (taskContext.getTemplate().getEntryOrder() != null) {
				IVoucherSort vchSort = VchSortFactory.getVchSort(taskContext.getTemplate().getUnionType().getValue());
				// 不同的分组类型和排序类型有不同的排序方式
				if (vchSort != null) {
					vchSort.SortVchRows(vouchers);
				}
			}
		}
	}

	/**
	 * GL vouchers are indexed by temp guid so each business voucher's GL voucher can be found by
	 * the guid chain in SetOneGLVoucherId.
	 */
	private void SetAllGLVoucherId() {
		// 将GlVoucher id填入对应的bizVoucher
		// 将临时编号组好，方便匹配
		Map<String, GLVoucher> glVoucherMap = new HashMap<>(taskResult.getBookResult().getGlVouchers().size());
		for (GLVoucher glVoucher : taskResult.getBookResult().getGlVouchers().values()) {
			String glTmpGuid = glVoucher.getTmpGuid();
			glVoucherMap.put(glTmpGuid, glVoucher);
		}

		for (BizVoucher bizVoucher : taskResult.getBookResult().getNewBizVouchers().values()) {
			SetOneGLVoucherId(glVoucherMap, bizVoucher);
		}
		for (BizVoucher histBizVoucher : taskResult.getBookResult().getHistBizVouchers().values()) {
			SetOneGLVoucherId(glVoucherMap, histBizVoucher);
		}
	}

	/**
	 * Follows two hops: business temp guid to GL group guid, then group guid to GL temp guid. If
	 * either key is missing the business voucher is left unchanged; otherwise it gets the GL
	 * voucher id and its build flag.
	 */
	private void SetOneGLVoucherId(Map<String, GLVoucher> glVoucherMap, BizVoucher bizVoucher) {
		Map<String, String> bizGroupToGlMap = taskResult.getBookResult().getBizGroupToGlMap();
		Map<String, String> glGroupToGlMap = taskResult.getBookResult().getGlGroupToGlMap();
		String bizTmpGuid = bizVoucher.getTmpGuid();
		if (bizGroupToGlMap.containsKey(bizTmpGuid)) {
			String glTmpGuid1 = bizGroupToGlMap.get(bizTmpGuid);
			if (glGroupToGlMap.containsKey(glTmpGuid1)) {
				String glTmgGuid2 = glGroupToGlMap.get(glTmpGuid1);
				GLVoucher glVoucher = glVoucherMap.get(glTmgGuid2);
				bizVoucher.setBuildGlVoucher(true);
				bizVoucher.setGlVoucherId(glVoucher.getId());
			}
		}
	}

	/**
	 * Writes the current GL id and build flag '1' for every history business voucher in one batch
	 * on the "gl" route, including those reset to 0 earlier.
	 */
	private void UpdateGLVoucherId() {
		int size = taskResult.getBookResult().getHistBizVouchers().size();
		if (size == 0) {
			return;
		}
		String sql = "Update t_ai_bizvoucher set FBuildGLVoucher = '1', FGLVoucherId = ? where FId = ?";
		List<Object[]> rows = new ArrayList<Object[]>(size);
		for (BizVoucher bizVoucher : taskResult.getBookResult().getHistBizVouchers().values()) {
			Object[] row = new Object[2];
			row[0] = bizVoucher.getGlVoucherId();
			row[1] = bizVoucher.getId();

			rows.add(row);
		}
		DB.executeBatch(DBRoute.of("gl"), sql, rows);
	}

	// 总账凭证生成成功报告
	private void BuildSuccessReport(Collection<BizVoucher> bizVouchers) {
		// Trackers are keyed by source bill id; the loop below stamps them with the GL voucher id.
		Map<Long, DapTracker> daptrackers = taskResult.getBookResult().getDapTrackers();
		// 凭证单号变更
		List<Long> collect = bizVouchers.stream().
				filter((f) -> f.getIssubmit()).
				map(m -> m.getId()).collect(Collectors.toList());
		// If any voucher in the set is flagged for submit, the numbers of all their GL vouchers
		// are read back into needChangeNum and used in place of the in-memory number.
		Boolean isSubmit = collect != null && !collect.isEmpty();
		if (isSubmit) {
			List<Object> voucherIds = bizVouchers.stream().map(v -> v.getGlVoucherId()).collect(Collectors.toList());
			try (DataSet ds = VchPlugProxy.getSubmitVoucherDataset(voucherIds, taskContext);) {
				if (ds != null) {
					ds.forEach(v -> needChangeNum.put(v.getLong("id"), v.getString("billno")));
				}
			}
		}

		// 一个总账凭证可能对应多个业务凭证，每个业务凭证的原始单据都加入到报告中去
		for (BizVoucher bizVoucher : bizVouchers) {
			AcctBookInfo bookInfo = context.getBooks().get(bizVoucher.getBookId());
			SourceBillInfo sourceBill = bookInfo.getSourceBills().get(bizVoucher.getSourceBill());

			// 使用内码转换
			Object sourceBillId = taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher);
			GLVoucher glVoucher = loopGlVouchersById(bizVoucher.getGlVoucherId());
			// Business vouchers whose GL voucher is not in this book result's GL vouchers get no
			// success report.
			if (glVoucher == null) {
				continue;
			}
			String glVoucherNumber = glVoucher.getNumber();
			String bizVoucherNumber = bizVoucher.getNumber();

			if (isSubmit) {
				String vn = needChangeNum.get(glVoucher.getId());
				glVoucherNumber = vn != null ? vn : glVoucherNumber;
			}

			// The template id for the report comes from the tracker; with no tracker it is null.
			DapTracker dynamicObject = daptrackers.get(sourceBillId);
			if (dynamicObject != null){
				dynamicObject.setVoucherid(bizVoucher.getGlVoucherId());
			}
			String templateId = dynamicObject == null ? null : dynamicObject.getVchtemplateid();

			context.getReporter().AddSuccessReport(bookInfo, sourceBill, sourceBillId, bizVoucher.getSourceBillNo(),
					templateId, bizVoucher.getId(), bizVoucher.getGlVoucherId(), glVoucherNumber, bizVoucherNumber,
					taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");

			// Each related bill id gets its own success report under the relation bill's entity
			// number, with the same voucher ids and numbers.
			List<Long> secondIds = taskResult.getSecondBillId().get(sourceBillId);
			String relationBill = taskContext.getTemplate().getRelationshipSourcebill();
			if (StringUtils.isNotEmpty(relationBill) && secondIds != null) {
				sourceBill.setEntityNumber(relationBill);
				getBizAppName(relationBill);
				for (Long secondId : secondIds) {
					context.getReporter().AddSuccessReport(bookInfo, sourceBill, secondId, bizVoucher.getSourceBillNo(),
							templateId, bizVoucher.getId(), bizVoucher.getGlVoucherId(),
							glVoucherNumber, bizVoucherNumber, taskContext.getBuildType(),
							taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
				}
			}
		}
	}

	/**
	 * Linear search by id over the book result's GL vouchers; returns null when none matches.
	 */
	private GLVoucher loopGlVouchersById(final long glVoucherId) {
		Map<GLVoucherGroupKey, GLVoucher> glVouchers = taskResult.getBookResult().getGlVouchers();
		for (Iterator<?> itor = glVouchers.entrySet().iterator(); itor.hasNext();) {
			Map.Entry<GLVoucherGroupKey, GLVoucher> entry = (Map.Entry<GLVoucherGroupKey, GLVoucher>) itor.next();
			GLVoucher glVoucher = entry.getValue();
			final long id = glVoucher.getId();
			if (glVoucherId == id) {
				return glVoucher;
			}
		}
		return null;
	}

	private void UpdateAccountBalance(Iterable<GLVoucher> vouchers) {
	}

	/**
	 * Sums local debit and credit of all entries into the header; a voucher with no entries keeps
	 * its header values.
	 */
	private void calcGLVoucherHeadAmt(List<IVoucher<?>> vouchers) {
		for (IVoucher<?> ivoucher : vouchers) {
			GLVoucher voucher = (GLVoucher) ivoucher;
			List<GLVoucherEntry> entries = voucher.getEntryRows();

			BigDecimal debitLoc = BigDecimal.ZERO;
			BigDecimal creditLoc = BigDecimal.ZERO;
			if (entries.size() > 0) {
				for (GLVoucherEntry entry : entries) {
					debitLoc = debitLoc.add(entry.getLocalDebit());
					creditLoc = creditLoc.add(entry.getLocalCredit());
				}

				voucher.setDebitlocamount(debitLoc);
				voucher.setCreditlocamount(creditLoc);
			}
		}
	}

	/**
	 * Deletes GL vouchers through the delete operation with isTcc set. If the operation reports
	 * failure, ids it did delete are dropped. The rest are removed directly: GL voucher rows, temp
	 * vouchers, then business voucher entries and headers, then DAP tracker entries and headers,
	 * all matched on the comma-joined ids.
	 */
	private void deleteVoucher(Set<Object> ids) {

		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("isTcc", "true");
		OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "gl_voucher", ids.toArray(), operateOption);
		int size = operationResult.getSuccessPkIds().size();
		logger.info("通过删除操作删除的记录有---{}---条", size);
		// The direct delete runs only when the operation is not fully successful.
		if (!operationResult.isSuccess()) {
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			if (successPkIds != null && !successPkIds.isEmpty()) {
				for (Object successPkId : successPkIds) {
					ids.remove(successPkId);
				}
			}
			// 删除未成功的凭证
			if (!ids.isEmpty()) {
				// 凭证删除掉
				size = DeleteServiceHelper.delete("gl_voucher", (new QFilter("id", "in", ids).toArray()));
				TempVoucherService.deleteByIds(ids.toArray(new Long[0]));
				logger.info("通过数据库删除的记录有---{}---条", size);

				String joinids = StringUtils.join(ids.toArray(), ',');
				// 业务凭证分录删除掉
				logger.info("开始删除失败的业务凭证");
				DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in (" + joinids + "))");
				DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fglvoucherid in (" + joinids + ")");
				// dap关系删除掉
				logger.info("开始删除失败的DAP关系");
				DB.execute(DBRoute.of("gl"), "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in (" + joinids + "))");
				DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fvoucherid in (" + joinids + ")");
				logger.info(String.format("总记录有---%s---条", ids.size()));
			}
		}
	}

	/**
	 * Copies the tracker's date, template, org, period, book type and operators into a new row
	 * with the given voucher id, bill type and source id, so one tracker can be cloned for each
	 * related bill.
	 */
	private DynamicObject genDapTracker(DapTracker tracker, Long vchid, String billType, Long sourceId) {
		DynamicObject daptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
		daptracker.set("billtype", billType);
		daptracker.set("sourcebillid", sourceId);
		daptracker.set("createdate", tracker.getCreatedate());
		daptracker.set("vchtemplateid", tracker.getVchtemplateid());
		daptracker.set("voucherid", vchid);
		daptracker.set("org", tracker.getOrgid());
		daptracker.set("period", tracker.getPeriodid());
		daptracker.set("booktype", tracker.getBooktypeid());
		daptracker.set("opr", tracker.getOper());
		daptracker.set("reoper", tracker.getReoper());
		return daptracker;
	}

	/**
	 * Builds bill entity to (source id to voucher); a second voucher for the same source id in the
	 * same entity replaces the first.
	 */
	private void genWriteBackMap(Map<String, Map<Long, Voucher>> billReverseMap, Voucher vch, String billTypeName, Long sourceId) {
		Map<Long, Voucher> billVchSet = billReverseMap.get(billTypeName);
		if (billVchSet == null) {
			billVchSet = new HashMap<Long, Voucher>();
			billReverseMap.put(billTypeName, billVchSet);
		}
		billVchSet.put(sourceId, vch);
	}

	private String getBizAppName(String entityNumber) {
		DynamicObject entityInfo = BusinessDataServiceHelper.loadSingle(entityNumber, "bos_entityobject",
				"bizappid.id,bizappid.name");
		return entityInfo.getString("bizappid.name");
	}

	/**
	 * Collects every account and period id from both voucher lists so each type is loaded from
	 * cache in one call, then replaces each entry's account.
	 */
	private void changeAccRef(List<IVoucher<?>> glVouchers, List<IVoucher<?>> bizVouchers) {
		long orgid = 0l;
		Set<Long> accountIds = new HashSet<>(glVouchers.size());
		Set<Long> periodIds = new HashSet<>(glVouchers.size());
		for (IVoucher<?> voucher : glVouchers) {
			periodIds.add(voucher.getPeriodId());
			for (IVoucherEntry entry : voucher.getEntryRows()) {
				accountIds.add(entry.getAccountId());
			}
		}
		for (IVoucher<?> voucher : bizVouchers) {
			periodIds.add(voucher.getPeriodId());
			for (IVoucherEntry entry : voucher.getEntryRows()) {
				accountIds.add(entry.getAccountId());
			}
		}
		Map<Object, DynamicObject> account = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(),
				"bd_accountview");
		Map<Object, DynamicObject> period = BusinessDataServiceHelper.loadFromCache(periodIds.toArray(), "bd_period");

		for (IVoucher<?> voucher : glVouchers) {
			orgid = voucher.getOrgId();
			for (IVoucherEntry entry : voucher.getEntryRows()) {
				doChangeAccRef(entry, orgid, period.get(voucher.getPeriodId()), taskContext.getBookInfo().getBookTypeId(),
						account.get(entry.getAccountId()));
			}
		}
		for (IVoucher<?> voucher : bizVouchers) {
			orgid = voucher.getOrgId();
			for (IVoucherEntry entry : voucher.getEntryRows()) {
				doChangeAccRef(entry, orgid, period.get(voucher.getPeriodId()), taskContext.getBookInfo().getBookTypeId(),
						account.get(entry.getAccountId()));
			}
		}

	}

	/**
	 * Skips entries whose account or period was not found in the cache. The replacement account's
	 * id is stored, and the auxiliary group is read back from the parameter after the call. When
	 * the new account lacks the accheck flag, the entry's expire date and business number are
	 * cleared.
	 */
	private void doChangeAccRef(IVoucherEntry voucherEntry, long orgid, DynamicObject period, long bookTypeId,
			DynamicObject account) {
		if (account == null || period == null) {
			return;
		}
		AccountVersionReplaceParam rep = new AccountVersionReplaceParam(orgid, account.getLong("masterid"), 0L, 0L, "",
				period, taskContext.getBookInfo().getBookTypeId(), account, voucherEntry.getAssgrpId());
		DynamicObject newAccount = AccountRefUtils.getCurAccountForDap(rep);
		voucherEntry.setAccountId(newAccount.getLong("id"));
		voucherEntry.setAssgrpId(rep.getAssgrpId());
		if (!newAccount.getBoolean("accheck")) {
			voucherEntry.setExpireDate(null);
			voucherEntry.setBusinessNum(null);
		}
	}

	/**
	 * 查询凭证字段值，填入自定义唯一标识组合的参数
	 * 
	 * @param succPks
	 * @param trackers
	 */

	private void queryCustomKeyData(List<Object> succPks, DapTracker[] trackers) {
		// Keys of customKey are "billtype-sourcebillid", matching the key built from trackers
		// below; an empty map means no custom key is configured.
		Map<String, Map<String, Object>> customKey = taskResult.getBookResult().getCustomKey();
		if (customKey.isEmpty()) {
			return;
		}
		// Two trackers with the same bill type and source id make Collectors.toMap throw an
		// IllegalStateException.
		Map<String, Long> sourcewithvoucherid = Arrays.asList(trackers).stream().collect(Collectors.toMap(v -> v.getBilltype() + "-" + v.getSourcebillid(), k -> k.getVoucherid()));
		List<Long> voucherids = Arrays.asList(trackers).stream().map(v -> v.getVoucherid()).collect(Collectors.toList());
		Set<String> voucherfieldscol = new HashSet<>(16);
		for (Map<String, Object> cv : customKey.values()) {
			if (cv.get("voucher") != null) {
				voucherfieldscol.addAll((List) cv.get("voucher"));
			}
		}

		// 剔除uuid,vchtemplate,oper,并查询id
		voucherfieldscol.remove("uuid");
		voucherfieldscol.remove("vchtemplate");
		voucherfieldscol.remove("oper");
		if (voucherfieldscol.isEmpty()) {
			voucherfieldscol.add("id");
		}
		String join = String.join(",", voucherfieldscol);
		// For example, voucher fields {billno} give the select list "billno,id".
		join = voucherfieldscol.contains("id") ? join : join + ",id";

		try (DataSet queryDataSet = VchPlugProxy.getVoucherDataset(join, voucherids, taskContext);) {
			if (queryDataSet != null) {
				for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
					Row row = iterator.next();
					Long vid = (Long) row.get("id");
					// Every tracker key whose voucher id matches the row is updated, so bills
					// sharing one voucher all get that voucher's values.
					for (Map.Entry<String, Long> swvs : sourcewithvoucherid.entrySet()) {
						if (vid.equals(swvs.getValue())) {
							String key = swvs.getKey();
							// 赋值给customkey 根据真实凭证数据替换掉
							if (customKey.get(key) != null && !customKey.get(key).isEmpty()) {
								Map<String, Object> paramcol = customKey.get(key);

								List<String> params = paramcol.get("voucher") != null ? (List<String>) paramcol.get("voucher") : new ArrayList<>();
								// uuid gets a fresh random UUID per key, oper takes the task's
								// operator, vchtemplate is skipped, and any other field takes the
								// queried row value.
								for (String param : params) {
									if (param.equals("uuid")) {
										paramcol.put("uuid", UUID.randomUUID());
									} else if (param.equals("vchtemplate")) {
										continue;
									}else if (param.equals("oper")) {
										paramcol.put("oper", taskContext.getOpr());
									} else {
										paramcol.put(param, row.get(param));
									}
								}
								customKey.put(key, paramcol);
							}
						}
					}

				}
			}
		}

	}

	/**
	 * 为DAP关系填写自定义唯一标识组合
	 * 
	 * @param trackersToSave
	 */
	private void setDapCustomKeyData(List<DynamicObject> trackersToSave) {
		// Builds each row's customkey from its customKey entry. Entries in customuniquekey have
		// the form "position-field". For ["2-fieldB", "1-fieldA"], positions 1 to 2 give fieldA's
		// value followed by fieldB's, joined with no separator, and a missing value adds an empty
		// string.
		Map<String, Map<String, Object>> customKey = taskResult.getBookResult().getCustomKey();
		if (customKey.isEmpty()) {
			return;
		}
		if (taskContext.getShowInfo()) {
			logger.info("--DAP--customkey.size:" + customKey.size());
		}
		if (taskContext.getShowInfo()) {
			logger.info("--DAP--customkey:" + customKey);
		}
		if (taskContext.getShowInfo()) {
			logger.info("--DAP--trackersToSave.size:" + trackersToSave.size());
		}
		if (taskContext.getShowInfo()) {
			logger.info("--DAP--trackersToSave:" + trackersToSave);
		}
		for (DynamicObject tracker : trackersToSave) {
			String key = tracker.getString("billtype") + "-" + tracker.getString("sourcebillid");
			// Rows with no customKey entry keep customkey unset.
			if (customKey.get(key) == null) {
				continue;
			}
			Map<String, Object> fieldscol = customKey.get(key);
			List<String> customuniquekey = (List<String>) fieldscol.get("customuniquekey");
			int size = customuniquekey.size();
			Map<String, String> customuniquekeyMap = new HashMap<>(size);
			for (String c : customuniquekey) {
				String[] split = c.split("-");
				customuniquekeyMap.put(split[0], split[1]);
			}
			StringBuilder sbf = new StringBuilder();
			for (int i = 1; i <= size; i++) {
				String param = customuniquekeyMap.get(String.valueOf(i));
				String paramValue = fieldscol.get(param) != null ? fieldscol.get(param).toString() : "";
				sbf.append(paramValue);
			}
			String customkey = sbf.length() > 0 ? sbf.toString() : "";
			tracker.set("customkey", customkey);
		}

	}

	/**
	 * Vouchers are ordered first, then the entries inside each voucher. The template's new sort
	 * option wins over the legacy entry order, and nothing is sorted when there is no template or
	 * the sorter factory returns null.
	 */
	private void sortVoucherData(List<IVoucher<?>> bizVouchers, List<IVoucher<?>> glVouchers) {
		SortVoucher((List) bizVouchers);
		SortVoucher((List) glVouchers);
		// 排序
		if (taskContext.getTemplate() != null) {
			if (taskContext.getTemplate().getEntryNewSortOption() != null) {
				VchTplEntryNewSortOption op = taskContext.getTemplate()
						.getEntryNewSortOption();
				IVoucherEntrySort entrySort = EntrySortFactory.getEntryNewSort(op, taskContext);
				if (entrySort != null) {
					for (IVoucher<?> glVoucher : glVouchers) {
						entrySort.SortVchEntryRows(glVoucher);
					}
					for (IVoucher<?> bizVoucher : bizVouchers) {
						entrySort.SortVchEntryRows(bizVoucher);
					}
				}
			} else if (taskContext.getTemplate().getEntryOrder() != null) {
				int sortType = taskContext.getTemplate().getEntryOrder().getValue();
				IVoucherEntrySort entrySort = EntrySortFactory.getEntrySort(sortType, taskContext);
				if (entrySort != null) {
					for (IVoucher<?> glVoucher : glVouchers) {
						entrySort.SortVchEntryRows(glVoucher);
					}
					for (IVoucher<?> bizVoucher : bizVouchers) {
						entrySort.SortVchEntryRows(bizVoucher);
					}
				}
			}
		}
	}

}
