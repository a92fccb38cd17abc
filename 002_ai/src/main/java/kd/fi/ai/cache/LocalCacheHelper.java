/*
 * Stores, reads and removes objects in a per-account local memory cache named "gl", keyed by the
 * string form of a CacheKey. Each call looks the cache up again under the current account id, so
 * values stay separated per account.
 */
package kd.fi.ai.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.util.ConfigurationUtil;

public class LocalCacheHelper {

	/**
	 * 缓存配置
	 */
	private static final CacheConfigInfo cacheConfig = new CacheConfigInfo();

	static {
		// The timeout and the item limit come from configuration, defaulting to 60 and 100000.
		cacheConfig.setTimeout(ConfigurationUtil.getInteger("gl.localcache.timeout", 60));
		cacheConfig.setMaxItemSize(ConfigurationUtil.getInteger("gl.localcache.maxitemsize", 100000));
	}

	private LocalCacheHelper() {
	}

	/**
	 * Null content is skipped silently, so a later get cannot tell it apart from a missing entry.
	 */
	public static void put(CacheKey key, Object content) {
		if (content != null)
			CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "gl", cacheConfig)
					.put(key.toString(), content);
	}

	public static void remove(CacheKey key) {
		CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "gl", cacheConfig).remove(key.toString());
	}

	/**
	 * The cast is unchecked and clazz is not used, so a wrong type fails only where the result is
	 * used.
	 */
	public static <T> T get(CacheKey key, Class<T> clazz) {
		return (T) CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "gl", cacheConfig)
				.get(key.toString());
	}

}
