// Stand-in for the platform class kd.bos.ext.fi.ai.dap.cache.DistributeCache: the voucher build's shared cache of texts, kept by module in the "ai" application cache.
package kd.bos.ext.fi.ai.dap.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class DistributeCache {

	private static final IAppCache cache = AppCache.get("ai");
	private final CacheModule module;

	DistributeCache(CacheModule module) {
		this.module = module;
	}

	public void put(String key, String value) {
		cache.put(module + "_" + key, value);
	}

	public String get(String key) {
		return cache.get(module + "_" + key, String.class);
	}
}
