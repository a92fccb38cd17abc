/*
 * Adds AccountMapTypeDeleteVaildator to the delete operation, so a mapping type used by a voucher
 * template cannot be deleted.
 */
package kd.fi.ai.validate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 科目映射类型删除的时候需要校验关联的数据
 *
 */
public class AccountMapTypeDeleteOp extends AbstractOperationServicePlugIn{
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AccountMapTypeDeleteVaildator());
	}

}
