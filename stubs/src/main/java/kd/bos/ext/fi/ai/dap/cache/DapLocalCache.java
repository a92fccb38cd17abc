// Stand-in for the platform class kd.bos.ext.fi.ai.dap.cache.DapLocalCache: a cache of objects in this process, by key.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DapLocalCache {

	private static final Map<String, Object> values = new ConcurrentHashMap<>();

	public static void put(LocalCacheKey key, Object value) {
		if (value != null)
			values.put(key.toString(), value);
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(LocalCacheKey key, Class<T> type) {
		return (T) values.get(key.toString());
	}

	public static void remove(LocalCacheKey key) {
		values.remove(key.toString());
	}
}
