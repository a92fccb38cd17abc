/*
 * Writes cache-change messages at info level to the "fi" log while tracing is enabled.
 */
package kd.fi.ai.cache;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * 凭证引擎缓存类相关的日志
 * 
 */
public class FiCacheTrace {

	private static final Log log = LogFactory.getLog("fi");

	private static boolean enable = true;

	static {
		// Registers a watcher so the fi.ai.ficachetrace setting can switch logging on or off at
		// run time; tracing starts as true.
		ConfigurationUtil.observeBoolean("fi.ai.ficachetrace", enable, v -> enable = v);
	}

	public static void logChangeCache(int index, String action, String msg) {
		if (enable)
			log.info(String.format("fi.ai.ficachetrace:index=%s|action=%s|msg=%s", index, action, msg));
	}
}
