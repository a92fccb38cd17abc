/*
 * Loads the business vouchers named by the task context's history ids and groups them by source
 * bill into the task result's shared map. Each loaded voucher first gets a random temporary GUID,
 * then its bill id from the handler that InitTaskVariableAction placed on the task result. That
 * action must have run first, since the handler is called on every voucher.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

public class LoadBizVoucherRowsAction extends AbstractSingleTaskAction {

	public LoadBizVoucherRowsAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}
	
	@Override
	protected void DoAction() {
		super.DoAction();
		WriteInfoLog(ResManager.loadKDString("加载需要处理的业务凭证详细数据", "LoadBizVoucherRowsAction_0", "fi-ai-mservice", new Object[0]));
		
		IDataEntityType bizVoucherType = OrmUtils.getDataEntityType(BizVoucher.class);
		// Loads by primary key, one ORM object per id found, cast to BizVoucher below.
		Object[] bizVouchers = BusinessDataServiceHelper.load(taskContext.getHistBizVchIds().toArray(), bizVoucherType);
		
		//Group business vouchers by source bill id
		Map<Object, List<BizVoucher>> histBizVouchers = taskResult.getHistBizVouchers();
		for (Object item : bizVouchers) {
			BizVoucher bizVoucher = (BizVoucher) item;
			//Build temp guid
			bizVoucher.setTmpGuid(UUID.randomUUID().toString());
			//Group source billid
			Object billId = taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher);
			List<BizVoucher> billBizs = histBizVouchers.get(billId);
			// Adds to any list already present, so vouchers of one bill gather into a single list
			// in the shared map.
			if (billBizs == null) {
				billBizs = new ArrayList<BizVoucher>();
				histBizVouchers.put(billId, billBizs);
			}
			billBizs.add(bizVoucher);
		}
	}
	
}
