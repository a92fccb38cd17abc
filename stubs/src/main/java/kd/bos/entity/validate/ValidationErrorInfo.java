// Stand-in for the platform class kd.bos.entity.validate.ValidationErrorInfo: a validator's message about one row.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

	private final int dataEntityIndex;
	private String entityKey;
	private int subRowIndex;

	/**
	 * Drops bizPartKey, rowIndex, errorCode and title, which the platform class keeps.
	 */
	public ValidationErrorInfo(String bizPartKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
			String title, String message, ErrorLevel level) {
		super(pkValue, message, level);
		this.dataEntityIndex = dataEntityIndex;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public void setSubRowIndex(int subRowIndex) {
		this.subRowIndex = subRowIndex;
	}
}
