// Stand-in for the platform class kd.bos.entity.operate.result.OperationResult: what an operation did: the rows done and each error.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

	private final List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
	private final ValidateResultCollection validateResult = new ValidateResultCollection();
	private String message;

	/** Success when no row has an error-level message. */
	public boolean isSuccess() {
		return getAllErrorInfo().stream().noneMatch(error -> error.getLevel() != ErrorLevel.Warning);
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void addErrorInfo(OperateErrorInfo error) {
		allErrorInfo.add(error);
	}

	/** The validators' messages, then the errors added since. */
	public List<OperateErrorInfo> getAllErrorInfo() {
		List<OperateErrorInfo> errors = new ArrayList<>(validateResult.getValidateErrors());
		errors.addAll(allErrorInfo);
		return errors;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return new ArrayList<>(getAllErrorInfo());
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isShowMessage() {
		return message != null || !getAllErrorInfo().isEmpty();
	}
}
