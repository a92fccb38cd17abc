/*
 * Fills the header of the new business voucher built for one source bill and records a DAP tracker
 * that links the bill to its voucher. DoAction takes the first source row and its property map and
 * passes them, with the bill context, bill result and template group compiler, to a fixed order of
 * head handlers from the task's SetValueHelper: constants, voucher type, description, date,
 * attachments, creator, then extension fields. Between the attachment and creator handlers,
 * relationAttachment adds counts from related bills listed in the task result. The tracker is
 * built last because it reads the source bill, org and period already written into the header.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.DapTracker;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SetValueHelper;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

public class BuildVoucherHeader extends AbstractSingleBillAction
{
	/**
	 * Set from the bill result at the start of each DoAction and handed to every head handler.
	 */
	private TplGroupCompiler tplGroupCompiler;

	public BuildVoucherHeader(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}

	@Override
	protected void DoAction()
	{
		super.DoAction();

		tplGroupCompiler = this.billResult.getTplGroupCompiler();
		this.WriteInfoLog(ResManager.loadKDString("填写业务凭证头字段值", "BuildVoucherHeader_0", "fi-ai-mservice", new Object[0]));
  
		SetValueHelper setValueHelper = this.taskResult.getSetValueHelper();
		BizVoucher voucherHeader = this.billResult.getNewBizVoucher();
		DynamicObject sourceRow = this.billResult.getFirstRow();
		Map<String, DynamicProperty> fldProperties = this.billResult.getFirstRowProps();
  
		// 1.1 凭证头固定常量
		setValueHelper.getVchConstHandle().SetHeadFieldValue(this.billContext, this.billResult, this.tplGroupCompiler,
				voucherHeader, fldProperties, sourceRow);
  
		// 1.2 凭证类型
		setValueHelper.getVchTypeHandle().SetHeadFieldValue(this.billContext, this.billResult, this.tplGroupCompiler,
				voucherHeader, fldProperties, sourceRow);
  
		// 1.3 摘要
		setValueHelper.getVchDescriptionSetHandle().SetHeadFieldValue(this.billContext, this.billResult,
				this.tplGroupCompiler, voucherHeader, fldProperties, sourceRow);
  
		// 1.4 凭证日期
		setValueHelper.getVchDateHandle().SetHeadFieldValue(this.billContext, this.billResult, this.tplGroupCompiler,
				voucherHeader, fldProperties, sourceRow);
  
		// 1.5 附件数处理
		setValueHelper.getAttachmentHandle().SetHeadFieldValue(this.billContext, this.billResult, this.tplGroupCompiler,
				voucherHeader, fldProperties, sourceRow);

		// relationAttachment runs only when some bill has related bills, and it runs after the
		// attachment handler so its counts add to the value that handler wrote.
		Map<Object, List<Long>> map = this.taskResult.getSecondBillId();
		if (!map.isEmpty()) {
			int attachment = relationAttachment(voucherHeader);

			// A result of zero or less leaves the header's attachment count as the handlers set
			// it.
			if (attachment > 0) {
				voucherHeader.setAttachment(attachment);
			}
		}
  
		// 1.6 设置凭证填制人
		setValueHelper.getCreatorSetHandle().SetHeadFieldValue(this.billContext, this.billResult, this.tplGroupCompiler,
				voucherHeader, fldProperties, sourceRow);
  
		// 1.8 拓展字段赋值
		setValueHelper.getSetHeaderExpandValueHandle().SetHeadFieldValue(this.billContext, this.billResult,
				this.tplGroupCompiler, voucherHeader, fldProperties, sourceRow);

		// 生成DAP关系对象
		DapTracker tracker = new DapTracker();
		tracker.setBilltype(voucherHeader.getSourceBill());
		tracker.setSourcebillid(voucherHeader.getSourceBillId());
		tracker.setCreatedate(new Date());
		tracker.setVchtemplateid(this.taskContext.getTemplate().getId());
		tracker.setOrgid(voucherHeader.getOrgId());
		tracker.setBooktypeid(this.taskContext.getBookInfo().getBookTypeId());
		tracker.setPeriodid(voucherHeader.getPeriodId());
		tracker.setOper(this.taskContext.getOpr());
		tracker.setCustomkey("");// 自定义Key，默认为空值
		tracker.setReoper(this.taskContext.getReOper());
  
		this.WriteInfoLog(String.format(ResManager.loadKDString("构建DAP关系对象：%1$s,%2$s,%3$s", "BuildVoucherHeader_1", "fi-ai-mservice", new Object[0]),
			new Object[] { tracker.getBilltype(), tracker.getSourcebillid(), tracker.getVchtemplateid() }));
  
		this.billResult.getDapTrackers().put(voucherHeader.getSourceBillId(), tracker);
	}
	
	/**
	 * 根据关联单据及附件类型计算凭证附件数
	 * @param voucherHeader 业务凭证头
	 * @return 附件数
	 */
	public int relationAttachment(BizVoucher voucherHeader) {
		Map<Object, List<Long>> map = this.taskResult.getSecondBillId();
		Map<Object, Integer> attachmentCountMap = this.taskContext.getAttachmentCount();
		// Counting starts from the header's current value, so related-bill counts are added on top
		// of it rather than replacing it.
		int attachment = voucherHeader.getAttachment();
		Object billid = this.billContext.getSrcBillId();
		// Stays empty when the source bill has no entry in the map, and the header value is then
		// returned unchanged.
		List<Long> list = new ArrayList<>();

		if (map.containsKey(billid)) {
			list = map.get(billid);
		}

		// Example with header value 2, related ids [10, 11] and counts {10: 3}: "bill" adds one
		// per related bill giving 4, "auto" adds each bill's attachment count giving 5, "billauto"
		// adds count plus one per bill giving 7; any other type returns 2.
		if ("bill".equals(this.taskContext.getAttachmentType())) {
			attachment += list.size();
		} else if ("auto".equals(this.taskContext.getAttachmentType())) {
			for (Long l : list) {
				int a = 0;

				// An id with no entry in the count map adds zero here, and only the extra one
				// under "billauto".
				if (attachmentCountMap.get(l) != null) {
					a = attachmentCountMap.get(l);
				}

				attachment += a;
			}
		} else if ("billauto".equals(this.taskContext.getAttachmentType())) {
			for (Long l : list) {
				int a = 0;

				if (attachmentCountMap.get(l) != null) {
					a = attachmentCountMap.get(l);
				}

				attachment += a + 1;
			}
		}

		return attachment;
	}
}
