// Stand-in for the platform class kd.bos.entity.validate.ValidateContext: what the validators of one operation share.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;

public class ValidateContext {

	private final String entityKey;
	private final OperateOption option;
	private final ValidateResultCollection validateResults;

	public ValidateContext(String entityKey, OperateOption option, ValidateResultCollection validateResults) {
		this.entityKey = entityKey;
		this.option = option;
		this.validateResults = validateResults;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public ValidateResultCollection getValidateResults() {
		return validateResults;
	}
}
