// Stand-in for the platform class kd.bos.exception.KDException: an exception with an error code; its message is the code's text filled with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(message(cause, errorCode, args), cause);
	}

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	private static String message(Throwable cause, ErrorCode errorCode, Object... args) {
		String text = errorCode.getMessage();
		if (args != null && args.length > 0 && text != null && text.contains("%"))
			return String.format(text, args);
		if ((text == null || "%s".equals(text)) && cause != null)
			return cause.getMessage();
		return text != null ? text : errorCode.getCode();
	}
}
