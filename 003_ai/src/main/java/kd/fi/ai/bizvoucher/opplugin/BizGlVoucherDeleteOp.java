/*
 * Operation plugin for deleting business vouchers: it adds glvoucherid to the fields loaded for
 * each record and registers BizGlVoucherDeleteValidator, which checks the records and runs the
 * linked voucher delete.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 删除业务凭证
 */
public class BizGlVoucherDeleteOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("glvoucherid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BizGlVoucherDeleteValidator());
    }

}
