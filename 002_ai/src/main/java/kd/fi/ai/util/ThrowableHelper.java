/*
 * Renders a throwable's printed stack trace, with its causes, as one string.
 */
package kd.fi.ai.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息
 */
public class ThrowableHelper {

	/**
	 * 异常及其原因的堆栈文本
	 */
	public static String toString(Throwable e) {
		StringWriter writer = new StringWriter();
		// Nothing reaches standard error.
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
