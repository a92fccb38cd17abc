// Stand-in for the platform class kd.bos.trace.util.TraceIdUtil: the trace id of the current thread.
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {

	private static final ThreadLocal<String> current = ThreadLocal.withInitial(() -> UUID.randomUUID().toString());

	public static String getCurrentTraceIdString() {
		return current.get();
	}

	public static void setCurrentTraceId(String traceId) {
		current.set(traceId);
	}
}
