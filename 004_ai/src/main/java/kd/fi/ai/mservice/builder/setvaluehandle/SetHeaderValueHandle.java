/*
 * Declares the abstract base for handles that each fill one group of voucher header fields from a
 * source row. Every subclass reads values through the template compiler and writes them onto the
 * BizVoucher passed in.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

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

/**
 * set valus into BizVoucher object's head field with irrefutable inforamtion
 *
 */
public abstract class SetHeaderValueHandle extends AbstractSetValueHandle{
	/**
	 * Forwards the task context, task result and compiler to AbstractSetValueHandle; subclasses
	 * then use them through the inherited taskContext, taskResult and tplCompiler fields.
	 */
	public SetHeaderValueHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {		
		super(taskContext, taskResult, tplCompiler);
	}

	/**
	 * Re-declared abstract so that each concrete header handle must supply its own field-setting
	 * logic.
	 */
	@Override
	public abstract void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult,
										   TplGroupCompiler tplGroupCompiler, BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

}
