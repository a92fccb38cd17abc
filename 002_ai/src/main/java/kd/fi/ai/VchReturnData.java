/*
 * Carries a sub-page result back to its caller as three plain properties.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 设置子界面返回给凭证模板的结果：校验状态、提示，以及设置内容的 JSON
 */
public class VchReturnData implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts false, so a result is not valid until the flag is set true; message and dataStr stay
	 * null until set.
	 */
	private boolean status = false;
	private String message;
	private String dataStr;

	@SimplePropertyAttribute
	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	@SimplePropertyAttribute
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@SimplePropertyAttribute
	public String getDataStr() {
		return dataStr;
	}

	public void setDataStr(String dataStr) {
		this.dataStr = dataStr;
	}
}
