// Stand-in for the platform class kd.bos.kdtx.common.exception.NoRetryException: a service failure that must not be retried.
package kd.bos.kdtx.common.exception;

public class NoRetryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoRetryException(String message, Throwable cause) {
		super(message, cause);
	}
}
