/*
 * Build-voucher plugin that, after the base bill-info setup, marks every source bill's cycle type
 * as unknown.
 */
package kd.fi.ai.mservice.builder.plugin;

import kd.fi.ai.builder.SourceBillCyType;
import kd.fi.ai.builder.plugin.AbstractBuildVchPlugin;
import kd.fi.ai.builder.plugin.events.InitBillInfoEventArgs;

public class BillBVPlugin extends AbstractBuildVchPlugin {
    @Override
    public void InitBillInfo(InitBillInfoEventArgs e) {
        super.InitBillInfo(e);
        // The entity number is lower-cased and passed in, but the helper returns UnKnown whatever
        // it receives.
        String entityId = e.getTplContext().getSourceBill().getEntityNumber().toLowerCase();
        SourceBillCyType cyType = GetSourceBillCyType(entityId);
        e.setBillCyType(cyType);
    }
    private SourceBillCyType GetSourceBillCyType(String entityId)
    {
        // 所有单据的周期类型均为未知
        return SourceBillCyType.UnKnown;
    }
}
