/*
 * Base for handles that fill voucher entry rows rather than the header. It turns the inherited
 * header hook into a no-op and declares the per-entry hook every subclass must implement. The
 * entry hook receives the voucher header and the current entry row, along with the source row and
 * the optional extension row.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * Abstract because every concrete entry handle must supply SetEntryFieldValue; the constructor
 * only passes the task context, task result and template compiler to AbstractSetValueHandle.
 */
public abstract class SetEntryValueHandle extends AbstractSetValueHandle {

    public SetEntryValueHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    /**
     * Entry handles write nothing at header level; a subclass that also needs header fields would
     * have to override this.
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

    /**
     * Called for each entry row being built, with the group and entry compilers that hold the
     * field get-handles. extRow is handed on to the handles; how they treat it is up to each one.
     */
    public abstract void SetEntryFieldValue(ISingleBillContext billContext, SingleBillResult billResult,
        TplGroupCompiler tplGroupCompiler, TplEntryCompiler tplEntryCompiler, BizVoucher voucherHeader,
        BizVoucherEntry voucherEntryRow, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
        DynamicObject extRow);
}
