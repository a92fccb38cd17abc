/*
 * Fills the voucher header description with the value that the template compiler's reference
 * handle reads from the source row. It then logs that description together with the source bill
 * id.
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
 * set description into BizVoucher object's head field
 *
 */
public class VchDescriptionSetHandle extends SetHeaderValueHandle {

	public VchDescriptionSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
		super(taskContext, taskResult, tplCompiler);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult,
								  TplGroupCompiler tplGroupCompiler, BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		// Whatever the reference handle returns, including null, is passed to setDescription
		// unchanged.
		String description = this.tplCompiler.getReferenceGetHandle().GetVchFldValue(fldProperties, sourceRow, null);
				
		voucherHeader.setDescription(description);
		
		 // toString() is called on getSrcBillId(), so the bill context must hold a non-null source
		 // bill id here. The log pairs that id with the description so each voucher's text can be
		 // traced.
		 WriteInfoLog(billContext.getSrcBillId().toString(), description);
	}

}
