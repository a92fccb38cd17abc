/*
 * Hands stream reading and quiet closing to Apache Commons IO.
 */
package kd.fi.ai.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流的读取与关闭
 */
public class IOUtils {

	public static String readFully(InputStream inputStream, String charsetName) throws IOException {
		return org.apache.commons.io.IOUtils.toString(inputStream, charsetName);
	}

	/**
	 * Close errors are swallowed, and a null stream is accepted.
	 */
	public static void closeInputStreamQuietly(InputStream inputStream) {
		org.apache.commons.io.IOUtils.closeQuietly(inputStream);
	}
}
