/*
 * Delete operation plugin for business vouchers: it adds glvoucherid to the fields loaded for the
 * operation and registers a BizVoucherDeleteValidator for the records being deleted.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 删除执行操作插件
 *
 */
public class BizVoucherDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("glvoucherid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        AbstractValidator validator = new BizVoucherDeleteValidator();
        e.getValidators().add(validator);
    }
}
