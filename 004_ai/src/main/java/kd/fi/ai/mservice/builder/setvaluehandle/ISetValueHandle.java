/*
 * Base contract of the set-value handles: each one writes values onto the voucher header for one
 * source row.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

public interface ISetValueHandle {

    /**
     * Called once per voucher header with the group compiler and the source row. Implementations
     * that only fill entry rows, such as those under SetEntryValueHandle, leave this call empty.
     */
    void SetHeadFieldValue(ISingleBillContext billContext,
                           SingleBillResult billResult,
                           TplGroupCompiler tplGroupCompiler,
                           BizVoucher voucherHeader,
                           Map<String, DynamicProperty> fldProperties,
                           DynamicObject sourceRow);
}
