/*
 * Operation plugin for generating vouchers from business vouchers: it adds glvoucherid to the
 * fields loaded for each record and registers BizGlVoucherGenerateValidator, which checks records
 * and starts generation on their source bills.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 生成凭证
 */
public class BizGlVoucherGenerateOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("glvoucherid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BizGlVoucherGenerateValidator());
    }

}
