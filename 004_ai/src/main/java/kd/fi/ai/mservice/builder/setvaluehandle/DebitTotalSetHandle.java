/*
 * Header handle for the voucher's debit total whose header hook does nothing, so running it leaves
 * the voucher header unchanged.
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
 * Extends SetHeaderValueHandle, so it can be registered like other header handles even though it
 * writes no field.
 */
public class DebitTotalSetHandle extends SetHeaderValueHandle {

    public DebitTotalSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    /**
     * The debit total is not read from the source row here, and none of the arguments are touched.
     */
    @Override
    public void SetHeadFieldValue(ISingleBillContext billContext,
                                  SingleBillResult billResult,
                                  TplGroupCompiler tplGroupCompiler,
                                  BizVoucher voucherHeader,
                                  Map<String, DynamicProperty> fldProperties,
                                  DynamicObject sourceRow) {
        // 无动作
    }

}
