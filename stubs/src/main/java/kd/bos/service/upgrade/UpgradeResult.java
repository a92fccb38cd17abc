// Stand-in for the platform class kd.bos.service.upgrade.UpgradeResult: whether an upgrade step succeeded, and its error text.
package kd.bos.service.upgrade;

public class UpgradeResult {

	private boolean success = true;
	private String errorInfo;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
}
