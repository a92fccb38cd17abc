// Stand-in for the platform class kd.bos.entity.api.ApiResult: the answer of a web API call: success or failure with a message, and data.
package kd.bos.entity.api;

public class ApiResult {
	private boolean success;
	private String message;
	private Object data;

	public static ApiResult success(Object data) {
		ApiResult result = new ApiResult();
		result.success = true;
		result.data = data;
		return result;
	}

	public static ApiResult fail(String message) {
		ApiResult result = new ApiResult();
		result.message = message;
		return result;
	}

	public boolean getSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}
}
