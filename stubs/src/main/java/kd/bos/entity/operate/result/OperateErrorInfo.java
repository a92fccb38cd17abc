// Stand-in for the platform class kd.bos.entity.operate.result.OperateErrorInfo: an error of an operation about one row.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

	private final Object pkValue;
	private String message;
	private final ErrorLevel level;

	public OperateErrorInfo(Object pkValue, String message, ErrorLevel level) {
		this.pkValue = pkValue;
		this.message = message;
		this.level = level;
	}

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ErrorLevel getLevel() {
		return level;
	}
}
