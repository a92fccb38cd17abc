// Stand-in for the platform's accounting on bill operations: after the operation that a bill's accounting configuration (ai_dapconfig: isdap, oper) names, the bills go to the accounting queue (fi.ai.dap) to have their vouchers built; after the operation that a template of the bill undoes with (unoper), the bills' vouchers are deleted.
package kd.bos.ext.fi.ai.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageQueues;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class DapBizRule {

	public static final String QUEUE = "fi.ai.dap";

	public static void afterOperation(String entityId, String operationKey, DynamicObject[] rows) {
		if (rows.length == 0 || !QueryServiceHelper.exists("ai_dapconfig", new QFilter[] { new QFilter("billentity", "=", entityId),
				new QFilter("isdap", "=", "1") }))
			return;
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : rows)
			ids.add(row.getPkValue());
		if (QueryServiceHelper.exists("ai_dapconfig", new QFilter[] { new QFilter("billentity", "=", entityId), new QFilter("isdap", "=", "1"),
				new QFilter("oper", "=", operationKey) })) {
			Map<String, Object> msg = new HashMap<>(4);
			msg.put("billEntity", entityId);
			msg.put("billIds", ids);
			msg.put("operationKey", operationKey);
			MessageQueues.publish(QUEUE, msg);
		}
		if (QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] { new QFilter("fsourcebill", "=", entityId),
				new QFilter("unoper", "=", operationKey), new QFilter("enable", "=", "1") }))
			deleteVouchers(entityId, ids);
	}

	/** The vouchers the bills are linked to (ai_daptracker), and their business vouchers not yet in the ledger. */
	private static void deleteVouchers(String entityId, List<Object> ids) {
		Set<Object> vouchers = new HashSet<>();
		for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "voucherid",
				new QFilter[] { new QFilter("billtype", "=", entityId), new QFilter("sourcebillid", "in", ids) }))
			vouchers.add(tracker.getLong("voucherid"));
		if (!vouchers.isEmpty())
			OperationServiceHelper.executeOperate("delete", "gl_voucher", vouchers.toArray(), OperateOption.create());
		Set<Object> bizVouchers = new HashSet<>();
		for (DynamicObject biz : QueryServiceHelper.query("ai_bizvoucher", "id", new QFilter[] { new QFilter("sourcebill", "=", entityId),
				new QFilter("sourcebillid", "in", ids), new QFilter("glvoucherid", "=", 0L) }))
			bizVouchers.add(biz.getLong("id"));
		if (!bizVouchers.isEmpty())
			OperationServiceHelper.executeOperate("delete", "ai_bizvoucher", bizVouchers.toArray(), OperateOption.create());
	}
}
