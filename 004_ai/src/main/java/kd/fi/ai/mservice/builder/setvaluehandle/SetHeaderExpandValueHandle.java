/*
 * Copies every expand-field value from the template compiler's handle map onto the voucher header,
 * storing one header entry for each map key. Each handle reads its value from the source row
 * through the supplied field properties. Timestamps are stored as epoch milliseconds and all other
 * values are stored unchanged.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;

/**
 * 获取展开字段信息句柄
 *
 */
public class SetHeaderExpandValueHandle extends SetHeaderValueHandle {

	public SetHeaderExpandValueHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
		super(taskContext, taskResult, tplCompiler);
	}

	@Override
	public void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult,
							TplGroupCompiler tplGroupCompiler, BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		Map<String, AbstractGetValueHandle<?>> expandMap = this.tplCompiler.getExpandMap();

		StringBuilder fieldBuilder = new StringBuilder();
		// Values are written in the order of the map returned by getExpandMap, and an empty map
		// leaves the header's expand fields untouched.
		for (Map.Entry<String, AbstractGetValueHandle<?>> expandHandleEntry : expandMap.entrySet()) {
			Object fieldValue = expandHandleEntry.getValue().GetVchFldValue(fldProperties, sourceRow, null);
			String fieldName = expandHandleEntry.getKey();
			// A Timestamp is stored as its getTime() millisecond count, a Long, so the header
			// holds a number rather than a date object for that key. A null value fails the
			// instanceof test and is stored as null.
			if (fieldValue instanceof Timestamp) {
				Timestamp tsValue = (Timestamp) fieldValue;
				fieldValue = tsValue.getTime();
				voucherHeader.setExpandFieldValue(fieldName, fieldValue);
			} else {
				voucherHeader.setExpandFieldValue(fieldName, fieldValue);
			}
			fieldBuilder.append(fieldName).append("-").append(fieldValue).append(";");
		}
	}
}
