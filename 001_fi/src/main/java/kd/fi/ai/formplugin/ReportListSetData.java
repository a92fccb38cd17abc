/*
 * Replaces the list's data provider with ListVoucherNumber, so every row this list page shows
 * comes from that provider.
 */
package kd.fi.ai.formplugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 *
 * 页面：明细表单页面-基本信息报表-生成凭证，作为数据提供者。
 *
 */
public class ReportListSetData extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListVoucherNumber());
    }
}
