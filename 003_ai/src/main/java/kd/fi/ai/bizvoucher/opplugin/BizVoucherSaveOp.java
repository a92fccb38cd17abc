/*
 * Save operation plugin for business vouchers. It names the fields to load, registers the save and
 * deficit validators, and on return merges the errors collected in errorInfos into the operation
 * result. The errorInfos list is shared with BizVoucherDeficitValidator, and onReturnOperation
 * reads it after validation has run.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * @desc: 业务凭证保存操作：加载字段并添加保存校验和赤字校验
 */
public class BizVoucherSaveOp extends AbstractOperationServicePlugIn {


    private List<ValidationErrorInfo> errorInfos = new ArrayList<>(1);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adding these keys makes the header and entryentity fields, including nested account,
        // currency and precision properties, available to the validators.
        List<String> keys = e.getFieldKeys();
        keys.add("period");
        keys.add("book");
        keys.add("booktype");
        keys.add("vouchertype");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("sourcetype");
        keys.add("vdescription");
        keys.add("creator");
        keys.add("sourcebill");
        keys.add("sourcebilltype");
        keys.add("localcur");
        keys.add("mainstatus");
        keys.add("suppstatus");
        keys.add("localcur.amtprecision");
        keys.add("entryentity");
        keys.add("entryentity.account");
        keys.add("entryentity.account.number");
        keys.add("entryentity.account.dc");
        keys.add("entryentity.account.isqty");
        keys.add("entryentity.account.accheck");
        keys.add("entryentity.expiredate");
        keys.add("entryentity.assgrp");
        keys.add("entryentity.assgrp.id");
        keys.add("entryentity.seq");
        keys.add("entryentity.quantity");
        keys.add("entryentity.price");
        keys.add("entryentity.maincfitem");
        keys.add("entryentity.supcfitem");
        keys.add("entryentity.maincfamount");
        keys.add("entryentity.supfamount");
        keys.add("entryentity.creditlocal");
        keys.add("entryentity.debitlocal");
        keys.add("entryentity.creditori");
        keys.add("entryentity.debitori");
        keys.add("entryentity.currency");
        keys.add("entryentity.currency.id");
        keys.add("entryentity.edescription");
        keys.add("entryentity.localrate");
        keys.add("entryentity.currency.priceprecision");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new BizVoucherSaveValidator());
        // This is the same list instance as the field, so the validator and onReturnOperation work
        // on shared state.
        e.getValidators().add(new BizVoucherDeficitValidator(this.errorInfos));
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        if (this.errorInfos.size() > 0) {
            List<Object> successPkValues = new ArrayList<>(this.errorInfos.size());
            // Despite its name, successPkValues holds the pk values of errors already in the
            // result.
            for (OperateErrorInfo operateErrorInfo : e.getOperationResult().getAllErrorInfo()) {
                successPkValues.add(operateErrorInfo.getPkValue());
            }

            this.errorInfos.forEach((errorInfo) -> {
                e.getOperationResult().addErrorInfo(errorInfo);
                // Each entry adds its error. When its pk is not "0" and the record has no other
                // error, its pk is also listed among the success ids, so the record counts as
                // saved yet still shows the message. Example: pk 100 with only a deficit entry
                // becomes a success with a message, while pk 100 with a save error stays failed.
                if (!"0".equals(errorInfo.getPkValue().toString()) && !successPkValues.contains(errorInfo.getPkValue())) {
                    e.getOperationResult().getSuccessPkIds().add(errorInfo.getPkValue());
                }

            });
        }
        super.onReturnOperation(e);

    }

}
