/*
 * Runs after vouchers are built for a task and releases accounting events that were blocked behind
 * the events just vouchered. It collects source bill ids of GL vouchers whose source bill is
 * ai_event, and stops with a log naming the other entity types when there are none. Otherwise
 * AiEventUtil returns a map of block records: the map keys are deleted as blocks, and the map
 * values are sent to the generatevoucher operation on ai_event with onTime set. A failed operation
 * is only logged; an exception is logged and rethrown.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

public class HandleEventBlockAction extends AbstractSingleTaskAction {
	
	private static final String ENTITY_AI_EVENT = "ai_event";
	private static final String KEY_GENERATEVOUCHER = "generatevoucher";
	
	public  HandleEventBlockAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}
	
	@Override
	protected void DoAction() {
		// The base action runs before any work here.
		super.DoAction();
		WriteInfoLog(ResManager.loadKDString("开始：处理会计事件依赖", "HandleEventBlockAction_0", "fi-ai-mservice", new Object[0]));
		List<IVoucher<?>> vouchers = new ArrayList<>();
		vouchers.addAll(taskResult.getBookResult().getGlVouchers().values());
		StringBuilder sbEntityName = new StringBuilder();
		List<Object> srcBillIds = new ArrayList<Object>();
		// Each voucher either adds its source bill id (event vouchers) or its entity name followed
		// by a comma, so names repeat once per voucher.
		for(IVoucher vch : vouchers) {
			final String entityName = vch.getSourceBill();
			if(ENTITY_AI_EVENT.equals(entityName))
				srcBillIds.add(vch.getSourceBillId());
			else {
				sbEntityName.append(entityName);
				sbEntityName.append(',');
			}
		}
		if(srcBillIds.isEmpty()) {
			if (sbEntityName.length() > 0) {
				// Drops the trailing comma, so "ar_bill,ap_bill," is logged as "ar_bill,ap_bill".
				sbEntityName.deleteCharAt(sbEntityName.length()-1);
			}
			WriteInfoLog(String.format(ResManager.loadKDString("源单类型：%s为非会计事件，结束处理会计事件依赖。", "HandleEventBlockAction_1", 
					"fi-ai-mservice", new Object[0]), sbEntityName.toString()));
			return;
		}
		
		Map<Long, Long> blockEventMap = AiEventUtil.getEventBlockEventInfo(srcBillIds);
		if(blockEventMap != null && !blockEventMap.isEmpty()) {
			// The deletion result only controls the log line; voucher generation below runs either
			// way.
			if(AiEventUtil.deleteEventBlock(blockEventMap.keySet())) {
				WriteInfoLog(String.format(ResManager.loadKDString("阻塞会计事件ID%s已被删除", "HandleEventBlockAction_3", "fi-ai-mservice", new Object[0]), StringUtils.join(blockEventMap.keySet().toArray(), ",")));
			}
			try {
				Collection<Long> eventIds = blockEventMap.values();
				final OperateOption op = OperateOption.create();
	            op.setVariableValue("onTime", "true");
	            OperationResult opeRet = OperationServiceHelper.executeOperate(KEY_GENERATEVOUCHER, ENTITY_AI_EVENT, eventIds.toArray(), op);
	            // A failed operation result is logged and does not stop the task.
	            if(!opeRet.isSuccess()) {
	            	String resultStr = opeRet.getMessage();
	            	WriteInfoLog(String.format(ResManager.loadKDString(
	            			"调用会计事件id%1$s生成凭证失败，原因：%2$s", "HandleEventBlockAction_4", "fi-ai-mservice", new Object[0])
	            			, StringUtils.join(eventIds.toArray(), ","), resultStr));
	            }
			}catch(Exception e) {
				WriteErrorLog(String.format(ResManager.loadKDString(
            			"执行会计事件id%1$s生产凭证失败，原因：%2$s", "HandleEventBlockAction_5", "fi-ai-mservice", new Object[0])
            			, StringUtils.join(blockEventMap.values().toArray(), ","), e.getMessage()));
				// Rethrown after logging so the caller sees the failure; the finally block still
				// writes the end log.
				throw e;
			} finally {
				WriteInfoLog(ResManager.loadKDString("结束：处理会计事件依赖", "HandleEventBlockAction_6", "fi-ai-mservice", new Object[0]));
			}
		}else {
			WriteInfoLog(String.format(ResManager.loadKDString("未查询到源单id:%s 的阻塞事件，结束处理会计事件依赖。", "HandleEventBlockAction_2", "fi-ai-mservice", new Object[0]), StringUtils.join(srcBillIds.toArray(),",")));
		}
	}

}
