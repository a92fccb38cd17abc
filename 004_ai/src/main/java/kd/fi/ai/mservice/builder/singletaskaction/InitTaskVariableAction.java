/*
 * Chooses how source bill ids are read from business vouchers and stores that choice on the task
 * result. When the source entity's primary key is a VarcharProp, the handler returns the string
 * id; otherwise it returns getSourceBillId. LoadBizVoucherRowsAction calls this handler to group
 * vouchers, so this action has to run before it on the same task result.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

public class InitTaskVariableAction extends AbstractSingleTaskAction {

	public InitTaskVariableAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}

	@Override
	protected void DoAction(){
		// The base action runs before the handler is chosen.
		super.DoAction();
		WriteInfoLog(ResManager.loadKDString("初始化任务变量", "InitTaskVariableAction_0", "fi-ai-mservice", new Object[0]));
		
		BuildGetBillIdFunc();
	}

	private void BuildGetBillIdFunc() {
		IGetSourceBillId srcBillIdGet;
		
		MainEntityType srcEntityType = this.taskContext.getSrcEntityType();
		// The primary key property type decides which id getter every later grouping will use.
		if (srcEntityType.getPrimaryKey() instanceof VarcharProp) {
			srcBillIdGet = new IGetSourceBillId() {
				@Override
				public Object GetBillId(BizVoucher bizVoucher) { return bizVoucher.getStrSourceBillId(); }				
			};
		} else {
			srcBillIdGet = new IGetSourceBillId() {
				@Override
				public Object GetBillId(BizVoucher bizVoucher) { return bizVoucher.getSourceBillId(); }				
			};
		}
		
		this.taskResult.setSrcBillIdGetHandle(srcBillIdGet);
	}

}
