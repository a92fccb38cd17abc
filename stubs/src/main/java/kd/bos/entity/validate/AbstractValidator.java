// Stand-in for the platform class kd.bos.entity.validate.AbstractValidator: checks an operation's rows and records a message per failing row.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

	protected ExtendedDataEntity[] dataEntities;
	protected String entityKey;
	private ValidateContext validateContext;

	/** Hands the validator its rows before the operation calls validate. */
	public void initialize(ValidateContext context, ExtendedDataEntity[] dataEntities) {
		this.validateContext = context;
		this.entityKey = context.getEntityKey();
		this.dataEntities = dataEntities;
	}

	public void init() {
	}

	public abstract void validate();

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public OperateOption getOption() {
		return validateContext.getOption();
	}

	public ValidateContext getValidateContext() {
		return validateContext;
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, "", message, ErrorLevel.Error);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		addMessage(dataEntity, "", message, level);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
		ValidationErrorInfo error = new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(),
				dataEntity.getRowIndex(), getClass().getName(), title, message, level);
		error.setEntityKey(entityKey);
		validateContext.getValidateResults().add(error);
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message);
	}
}
