/*
 * Extends voucher building for inbound and outbound stock bills: after the base bill-info setup it
 * turns on unit-of-measure conversion, while its filter and custom-field hooks only call the base
 * class.
 */
package kd.fi.ai.mservice.builder.plugin;

import kd.fi.ai.builder.plugin.AbstractBuildVchPlugin;
import kd.fi.ai.builder.plugin.events.AddCustFieldEventArgs;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.builder.plugin.events.InitBillInfoEventArgs;

/*
 * 出入库扩展插件
 */
public class InOutStockBVPlugin extends AbstractBuildVchPlugin {

	@Override
	public void InitBillInfo(InitBillInfoEventArgs e) {
		super.InitBillInfo(e);
		e.setHsCalculate(true);// 是否换算计量单位,一般入库单、销售出库单模版需要换算计量单位，其他模版要根据自身业务特征确定是否换算
	}

	@Override
	public void BuildBillFilter(BuildBillFilterEventArgs e) {
		super.BuildBillFilter(e);
	}

	@Override
	public void AddCustFields(AddCustFieldEventArgs e) {
		super.AddCustFields(e);
	}

}
