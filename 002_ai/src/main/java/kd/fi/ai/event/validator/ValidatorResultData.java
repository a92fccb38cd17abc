package kd.fi.ai.event.validator;

/**
 * The outcome of a check: whether it passed and, when not, the message.
 */
public class ValidatorResultData {

	/**
	 * False until set, so a fresh result reads as failed with a null message.
	 */
	private boolean status;
	private String message;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
