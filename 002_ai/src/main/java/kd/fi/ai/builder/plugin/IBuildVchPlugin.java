package kd.fi.ai.builder.plugin;

import kd.fi.ai.builder.plugin.events.AddCustFieldEventArgs;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.builder.plugin.events.InitBillInfoEventArgs;
import kd.fi.ai.builder.plugin.events.IsProfitOrLossRowEventArgs;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;

/**
 * Plugin of a source bill for the voucher build, named by its class in ai_buildvchplugin. The
 * build calls every registered plugin through BuildVchPlugProxy.
 */
public interface IBuildVchPlugin {

    /**
     * Sets the business scenario and the auxiliary quantity switch of the source bill.
     */
    void InitBillInfo(InitBillInfoEventArgs e);

    /**
     * Adds filters for the source bills to read.
     */
    void BuildBillFilter(BuildBillFilterEventArgs e);

    /**
     * Adds custom entities and fields that formulas may read.
     */
    void AddCustFields(AddCustFieldEventArgs e);

    /**
     * Tells whether a voucher entry is a profit or loss row.
     */
    void IsProfitOrLossRow(IsProfitOrLossRowEventArgs e);

    /**
     * Checks a built business voucher; a plugin rejects it by setting valid to false.
     */
    void validataVoucher(ValidateVoucherEventArgs e);
}
