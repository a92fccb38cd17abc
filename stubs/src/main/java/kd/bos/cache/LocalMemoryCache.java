// Stand-in for the platform class kd.bos.cache.LocalMemoryCache: a cache in this process's memory; entries expire after the configured time, the oldest go when it is full.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

	private final long ttlMillis;
	private final int maxItems;
	private final LinkedHashMap<String, Object[]> entries = new LinkedHashMap<>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
			return maxItems > 0 && size() > maxItems;
		}
	};

	LocalMemoryCache(CacheConfigInfo config) {
		this.ttlMillis = config.timeout * 1000L;
		this.maxItems = config.maxItems;
	}

	public synchronized Object get(String key) {
		Object[] entry = entries.get(key);
		if (entry == null)
			return null;
		if (ttlMillis > 0 && System.currentTimeMillis() - (Long) entry[1] > ttlMillis) {
			entries.remove(key);
			return null;
		}
		return entry[0];
	}

	public synchronized void put(String key, Object value) {
		entries.put(key, new Object[] { value, System.currentTimeMillis() });
	}

	public synchronized void remove(String key) {
		entries.remove(key);
	}
}
