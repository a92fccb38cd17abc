/*
 * Turns each compiled template entry of a bill's template into business voucher entry rows and
 * appends them to the bill's new business voucher. DoAction walks the entry compilers, skipping
 * those with compile errors, and stops early when DoOneVchEntry returns false. DoOneVchEntry
 * resolves which selected source entity feeds the entry, collects that bill's source rows and
 * builds one row per source row, or per child row when a custom sub-entity is attached.
 * CreateEntryRow applies the entry filter, then fills the account, amount, optional business
 * assist, explanation and expand values through the shared SetValueHelper, in that order.
 * MergeVchEntryRows sums the amounts and quantities of rows that share a group key into a single
 * row.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVchEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.SetValueHelper;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.util.AiCommonFieldUtils;

/***
 * 根据凭证模板分录和源单数据行构建业务凭证分录，源单分录与凭证分录可能是一对一，也可能是一对多
 *
 */
public class BuildVoucherEntry extends AbstractSingleBillAction
{
	/**
	 * This logger only writes when the task's showInfo flag is on.
	 */
	private static Log logger = LogFactory.getLog(BuildVoucherEntry.class);

	public BuildVoucherEntry(ISingleTaskContext taskContext, SingleTaskResult taskResult)
	{
		super(taskContext, taskResult);
	}

	@Override
	protected void DoAction() {

		super.DoAction();
		WriteInfoLog(ResManager.loadKDString("开始构建业务凭证分录", "BuildVoucherEntry_0", "fi-ai-mservice", new Object[0]));
		// 模板编译器
		TplGroupCompiler tplGroupCompiler = billResult.getTplGroupCompiler();
		if (taskContext.getShowInfo())
		{
			logger.info("--DAP--编译模板的行数：{}", tplGroupCompiler.getTplEntryCompilers().size());
		}
		// Counts the compilers flagged as compile errors. The count is only logged and does not
		// stop the loop.
		int errorsize = 0;
		for (TplEntryCompiler tplEntryCompiler : tplGroupCompiler.getTplEntryCompilers())
		{
			// 如果编译错误的，就提前不走了
			if (tplEntryCompiler.isCompileError())
			{
				errorsize = errorsize + 1;
				continue;
			}
			// The loop breaks only when DoOneVchEntry returns false, which happens when a compiler
			// has no selected source entity. The bill's remaining template entries are then
			// skipped.
			boolean continueGenerate = true;
			// 产生一行
			continueGenerate = DoOneVchEntry(tplEntryCompiler);
			// 只要有一行返回false，就中断子任务
			if (!continueGenerate)
			{
				break;
			}
		}

		if (taskContext.getShowInfo())
		{
			logger.info("--DAP--编译模板错误的行数：{}", errorsize);
		}
	}

	/**
	 * 产生一行值
	 * 
	 * @param tplEntryCompiler 编译的分录行
	 */
	private boolean DoOneVchEntry(TplEntryCompiler tplEntryCompiler) {
		// A disabled template entry returns true, so later entries are still processed.
		if (!tplEntryCompiler.getVchTempEntry().getIsuse())
		{ // 模板行没有启用，直接跳过
			return true;
		}
		// 找到模板关联的源分录及源单
		if (tplEntryCompiler.getSelectedSourceEntity() == null)
		{
			return false;
		}
		// 查找是否是是否存在多源
		String entityName = tplEntryCompiler.getVchTempEntry().getBelongSource();
		// Builds the lookup key into selectedEntities. If belongSource or the one-to-one
		// relationship is empty, the key is the selected entity's name, say "A". With relationship
		// "B" and belongSource "B", the key is "AB"; with any other belongSource it stays "A". If
		// the many-to-many list contains belongSources "C", or its rebill name, the key becomes
		// "multiAC". The many-to-many list must be non-null because isEmpty is called on it.
		String relationshipSourcebill = taskResult.getTplCompiler().getVchTemplate().getRelationshipSourcebill(); // 是否存在一对一关联
		List<String> relationshipSourcebillcol = taskResult.getTplCompiler().getVchTemplate().getRelationshipSourcebillcol(); // 是否存在多对多关联
		if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(relationshipSourcebill))
		{
			entityName = tplEntryCompiler.getSelectedSourceEntity().getName();
		}
		if (!StringUtils.isEmpty(relationshipSourcebill))
		{
			entityName = relationshipSourcebill.equals(entityName) ? tplEntryCompiler.getSelectedSourceEntity().getName() + relationshipSourcebill : tplEntryCompiler.getSelectedSourceEntity().getName();
		}

		if (!relationshipSourcebillcol.isEmpty()) {
			entityName = relationshipSourcebillcol.contains(tplEntryCompiler.getVchTempEntry().getBelongSources()) || relationshipSourcebillcol.contains(AiCommonFieldUtils.getRebillEntityName(tplEntryCompiler.getVchTempEntry().getBelongSources()))
					? "multi" + entityName + tplEntryCompiler.getVchTempEntry().getBelongSources() : entityName;
		}
		// 找到对应的源表
		SelectedSourceEntity selectedEntity = billResult.getTaskResult().getSelectedEntities().get(entityName);
		// If no selected entity is registered under the key, the entry produces nothing but the
		// bill's other entries continue.
		if (selectedEntity == null)
		{
			return true;
		}

		SelectedCustEntity custEntity = null;
		if (tplEntryCompiler.getSelectedCustEntity() != null)
		{
			// The child entity is looked up on the selected source entity by the compiler's entity
			// key. If it is absent, custEntity stays null and the rows are handled as having no
			// child table.
			custEntity = selectedEntity.getSelectedCustEntities().get(tplEntryCompiler.getSelectedCustEntity().getEntityKey());
		}

		// 拿到相关的源单数据行
		List<DynamicObject> sourceRows = new ArrayList<DynamicObject>(16);

		// 判断双源
		if(!"null".equals(tplEntryCompiler.getBillName()) &&
				StringUtils.isNotEmpty(tplEntryCompiler.getBillName()) &&
				!Objects.equals(taskContext.getSrcEntityType().getName(),tplEntryCompiler.getBillName())){

			// In the double-source case the rows come from the second-bill ids mapped to this
			// source bill. If no ids exist, a warning is reported and logged, sourceRows stays
			// empty and the method returns true below.
			List<Long> list = taskResult.getSecondBillId().get(billContext.getSrcBillId());
			if (list == null || list.isEmpty()) {
				String warMessage = ResManager.loadKDString("未找到对应的关联单据。", "BuildVoucherEntry_7", "fi-ai-mservice", new Object[0]);
				WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, warMessage);
				WriteWarnLog(warMessage);
			}else{
				for (Long id : list) {
					if (selectedEntity.getSourceRows().get(id) != null) {
						sourceRows.addAll(selectedEntity.getSourceRows().get(id));
					}
				}
			}
		}else{
			// Rows are keyed by source bill id. The result can be null when this bill has no rows
			// in the entity.
			sourceRows = selectedEntity.getSourceRows().get(billContext.getSrcBillId());
		}
		if (sourceRows == null || sourceRows.size() == 0)
		{
			if (taskContext.getShowInfo())
			{
				logger.info("--DAP--当前凭证模板分录，无相关源单数据行，略过");
			}
			String logMessage = ResManager.loadKDString("当前凭证模板分录，无相关源单数据行，略过", "BuildVoucherEntry_4", "fi-ai-mservice",
					new Object[0]);
			WriteInfoLog(logMessage);
			return true;
		}

		// Copies the field map so that adding child fields below does not change the selected
		// entity's own map.
		Map<String, DynamicProperty> fldProperties = new HashMap<String, DynamicProperty>();
		fldProperties.putAll(selectedEntity.getFldProperties());// 字段属性
		// 拿到所有行的附加分录值
		List<BizVoucherEntry> entryRows = new ArrayList<>();

		// When the main entity's extend name differs from the selected entity's name, the row is a
		// child row and its entry PK becomes the entry id. Otherwise the row's own "id" is used.
		String mainEntityName = taskContext.getSrcEntityType().getExtendName();
		boolean isEvent = taskContext.getTemplate().isEvent();
		String entityname = selectedEntity.getEntityType().getName();
		// 防止行重合
		Set<String> set = new HashSet<>();
		// 没有子表
		if (custEntity == null)
		{
			int seq = 0;
			String entryId;
			for (DynamicObject sourceRow : sourceRows)
			{
				if (!isEvent) {
					if (!mainEntityName.equals(entityname)) {  // 子单据使用分录id
						entryId = selectedEntity.getEntryPKProperty().getValueFast(sourceRow) + "";
					} else {
						entryId = sourceRow.getString("id");
					}
					BizVoucherEntry entryRow = this.CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, null, seq,
							entryId);
					if (entryRow != null) {
						// 同一单号下重复的行 可不算二次
						if (!set.contains(entryRow.getUniqueKey())) {
							// Rows whose unique key (the entry id) was already seen are dropped,
							// and seq grows only for kept rows. For example, entry ids 10, 10 and
							// 11 give two rows, with seq 0 and 1.
							entryRows.add(entryRow);
							seq = seq + 1;
							set.add(entryRow.getUniqueKey());
						}
					}
				}else {
					// Event templates use the running seq as the unique key, so their rows are
					// never de-duplicated.
					BizVoucherEntry entryRow = this.CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, null, seq,
							seq+"");
					if (entryRow != null) {
						entryRows.add(entryRow);
						seq = seq + 1;
					}
				}

			}
		}
		// 有子表
		else
		{
			fldProperties.putAll(custEntity.getFldProperties());
			int seq = 0;
			// 创建成一行分录
			for (DynamicObject sourceRow : sourceRows)
			{
				// Child rows are keyed by the parent's entry PK as a string. A parent with no
				// child rows yields no entries.
				String entryId = selectedEntity.getEntryPKProperty().getValueFast(sourceRow) + "";
				// 遍历子行
				List<DynamicObject> extRows = custEntity.getSourceRows().get(entryId);
				if (extRows == null)
				{
					continue;
				}
				// 创建成一行分录
				for (DynamicObject extRow : extRows)
				{
					BizVoucherEntry entryRow = this.CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, extRow, seq,
							entryId);
					if (entryRow != null)
					{
						entryRows.add(entryRow);
						seq = seq + 1;
					}
				}
			}
		}
		// Rows are appended unchanged; no merging happens on this path.
		List<BizVoucherEntry> afterGroupRows = new ArrayList<>();
		afterGroupRows.addAll(entryRows);
		// 追加到新增的行里
		billResult.getNewBizVoucher().getEntryRows().addAll(afterGroupRows);
		return true;
	}

	/**
	 * 构建一行凭证分录
	 */
	private BizVoucherEntry CreateEntryRow(TplEntryCompiler tplEntryCompiler, Map<String, DynamicProperty> fldProperties,
			DynamicObject sourceRow, DynamicObject extRow, int seq, String entryId) {
		// 判断是否满足过滤条件
		if (!tplEntryCompiler.getCheckFilterHandle().GetVchFldValue(fldProperties, sourceRow, extRow))
		{
			// A row that fails the entry filter is reported as a warning carrying the template
			// entry's seq. Null is returned, so the caller skips the row without advancing seq.
			String message = String.format(
					ResManager.loadKDString("第[%s]行分录不符合分录筛选条件", "BuildVoucherEntry_8", "fi-ai-mservice", new Object[0]),
					tplEntryCompiler.getVchTempEntry().getSeq());
			WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
			return null;
		}
		// 开始处理分录值，包括扩展分录
		SetValueHelper setValueHelper = billResult.getTaskResult().getSetValueHelper();
		// 编译后的模板
		TplGroupCompiler tplGroupCompiler = billResult.getTplGroupCompiler();
		// 生成单头的凭证
		BizVoucher voucherHeader = billResult.getNewBizVoucher();
		// The unique key is the entry id passed in, which the caller uses for de-duplication.
		BizVoucherEntry voucherEntryRow = new BizVoucherEntry();
		voucherEntryRow.setUniqueKey(entryId);
		voucherEntryRow.setSeq(seq);
		voucherEntryRow.setTplEntryId(tplEntryCompiler.getVchTempEntry().getId());
		voucherEntryRow.setTplEntrySeq(tplEntryCompiler.getVchTempEntry().getSeq());
		voucherEntryRow.setAutomatic(true);

		// Book and period are copied from the voucher header so the entry matches the voucher's
		// book and period.
		voucherEntryRow.setBookId(voucherHeader.getBookId());
		voucherEntryRow.setPeriodId(voucherHeader.getPeriodId());

		// 科目
		setValueHelper.getAccoutHandle().SetEntryFieldValue(billContext, billResult, tplGroupCompiler, tplEntryCompiler, voucherHeader,
				voucherEntryRow, fldProperties, sourceRow, extRow);

		// 金额
		setValueHelper.getAmountHandle().SetEntryFieldValue(billContext, billResult, tplGroupCompiler, tplEntryCompiler, voucherHeader,
				voucherEntryRow, fldProperties, sourceRow, extRow);

		// 业务核算值 (有开关控制)
		if (taskContext.isEnableBizVoucherByOrg()) {
			// The business assist values are filled only when the task enables business vouchers
			// by org. This step runs between the amount and explanation handlers.
			setValueHelper.getBizAssistSetHandle().SetEntryFieldValue(billContext, billResult, tplGroupCompiler, tplEntryCompiler,
					voucherHeader, voucherEntryRow, fldProperties, sourceRow, extRow);
		}

		// 摘要
		setValueHelper.getExplanationHandle().SetEntryFieldValue(billContext, billResult, tplGroupCompiler, tplEntryCompiler, voucherHeader,
				voucherEntryRow, fldProperties, sourceRow, extRow);

		// 分录扩展赋值
		setValueHelper.getSetEntryExpandValueHandle().SetEntryFieldValue(billContext, billResult, tplGroupCompiler, tplEntryCompiler,
				voucherHeader, voucherEntryRow, fldProperties, sourceRow, extRow);

		// 源数据的分录id
		String entityName = tplEntryCompiler.getVchTempEntry().getBelongSource();
		// Repeats the key derivation from DoOneVchEntry to reach the same selected entity, here to
		// read the source entry PK. For example, relationship "B" and belongSource "B" again give
		// the key "AB".
		String relationshipSourcebill = taskResult.getTplCompiler().getVchTemplate().getRelationshipSourcebill(); // 是否存在一对一关联
		List<String> relationshipSourcebillcol = taskResult.getTplCompiler().getVchTemplate().getRelationshipSourcebillcol(); // 是否存在多对多关联
		if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(relationshipSourcebill))
		{
			entityName = tplEntryCompiler.getSelectedSourceEntity().getName();
		}
		if (!StringUtils.isEmpty(relationshipSourcebill))
		{
			entityName = relationshipSourcebill.equals(entityName) ? tplEntryCompiler.getSelectedSourceEntity().getName() + relationshipSourcebill : tplEntryCompiler.getSelectedSourceEntity().getName();
		}

		if (!relationshipSourcebillcol.isEmpty()) {
			entityName = relationshipSourcebillcol.contains(tplEntryCompiler.getVchTempEntry().getBelongSources()) || relationshipSourcebillcol.contains(AiCommonFieldUtils.getRebillEntityName(tplEntryCompiler.getVchTempEntry().getBelongSources()))
					? "multi" + entityName + tplEntryCompiler.getVchTempEntry().getBelongSources() : entityName;
		}
		// 找到对应的源表
		SelectedSourceEntity selectedEntity = billResult.getTaskResult().getSelectedEntities().get(entityName);
		Long entryPK = null;
		// With eventClassId 0 the PK comes from the selected entity's entry PK property and is
		// cast to Long. Otherwise the row's own "id" is used.
		if (taskContext.getTemplate().getEventClassId() == 0L) {
			entryPK = (Long) selectedEntity.getEntryPKProperty().getValue(sourceRow);
		} else {
			entryPK = sourceRow.getLong("id");
		}
		voucherEntryRow.setSourceBillEntryID(entryPK);
		// 是否需要合并
		voucherEntryRow.setNeedMerge(tplEntryCompiler.getVchTempEntry().isNeedMerge());

		if (!voucherEntryRow.isNeedMerge())
		{
			// 不合并的分录用唯一的临时GUID区分
			voucherEntryRow.setTmpGuid(UUID.randomUUID().toString());
		}
		// 自动平衡标识
		voucherEntryRow.setAutoBal(tplEntryCompiler.getVchTempEntry().isAutoBal());

		return voucherEntryRow;
	}

	/**
	 * 合并分录行
	 */
	private List<BizVoucherEntry> MergeVchEntryRows(List<BizVoucherEntry> sources) {
		// 保存合并后的行
		List<BizVoucherEntry> afterGroupRows = new ArrayList<>();
		// 分组合计
		Map<BizVchEntryGroupKey, List<BizVoucherEntry>> groups = new HashMap<>();
		// Groups rows by their group region key. Because a HashMap is used, the output order
		// follows map iteration rather than input order.
		for (BizVoucherEntry row : sources)
		{
			BizVchEntryGroupKey groupKey = row.getGroupRegion();
			List<BizVoucherEntry> groupValue = groups.get(groupKey);
			if (groupValue == null)
			{
				groupValue = new ArrayList<>();
				groups.put(groupKey, groupValue);
			}
			groupValue.add(row);
		}
		for (Map.Entry<BizVchEntryGroupKey, List<BizVoucherEntry>> groupItem : groups.entrySet())
		{
			List<BizVoucherEntry> groupRows = groupItem.getValue();
			// A group with a single row is passed through unchanged.
			if (groupRows.size() == 1)
			{// 不需要合并
				afterGroupRows.add(groupRows.get(0));
				continue;
			}
			// 金额累加到第一行
			BizVoucherEntry totalRow = groupRows.get(0);
			// The totals start at zero and include the first row itself. For example, rows with
			// ori amounts 100 and 50 leave the first row with 150, and only that row is kept for
			// the group. Each row's amounts and quantity must be non-null for add to succeed.
			BigDecimal oriAmount = new BigDecimal(0);
			BigDecimal localAmount = new BigDecimal(0);
			BigDecimal qty = new BigDecimal(0);
			for (BizVoucherEntry row : groupRows)
			{
				oriAmount = oriAmount.add(row.getOriAmount());
				localAmount = localAmount.add(row.getLocalAmount());
				qty = qty.add(row.getQty());

			}
			totalRow.setOriAmount(oriAmount);
			totalRow.setLocalAmount(localAmount);
			totalRow.setQty(qty);
			afterGroupRows.add(totalRow);
		}
		return afterGroupRows;
	}
}
