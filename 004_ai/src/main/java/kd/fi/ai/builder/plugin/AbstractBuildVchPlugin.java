package kd.fi.ai.builder.plugin;

import kd.fi.ai.builder.plugin.events.AddCustFieldEventArgs;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.builder.plugin.events.InitBillInfoEventArgs;
import kd.fi.ai.builder.plugin.events.IsProfitOrLossRowEventArgs;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;

/**
 * Base of the voucher build plugins: every event is left as it is, so a plugin overrides only
 * the events it cares about.
 */
public abstract class AbstractBuildVchPlugin implements IBuildVchPlugin {

    /**
     * Empty bodies leave each event's arguments as the caller built them.
     */
    @Override
    public void InitBillInfo(InitBillInfoEventArgs e) {
    }

    @Override
    public void BuildBillFilter(BuildBillFilterEventArgs e) {
    }

    @Override
    public void AddCustFields(AddCustFieldEventArgs e) {
    }

    @Override
    public void IsProfitOrLossRow(IsProfitOrLossRowEventArgs e) {
    }

    /**
     * Spelled as IBuildVchPlugin declares it; a plugin must override this exact name, or its check
     * is not reached through the interface.
     */
    @Override
    public void validataVoucher(ValidateVoucherEventArgs e) {
    }
}
