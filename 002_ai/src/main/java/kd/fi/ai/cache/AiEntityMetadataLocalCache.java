/*
 * Returns a per-account local memory cache for entity metadata, which is created on first use and
 * reused afterwards under the same account id and name.
 */
package kd.fi.ai.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.CacheKeyUtil;

public class AiEntityMetadataLocalCache {

    /**
     * The static block configures this once, so its timeout of 43200 and maximum memory size of
     * 10000 apply to every lookup.
     */
    private static final CacheConfigInfo info = new CacheConfigInfo();
    private static final String CACHEKEY_ENTITYMETADATA = "ai_EntityMetadata";

    static {
        info.setTimeout(43200);
        info.setMaxMemSize(10000);
    }

    public static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), CACHEKEY_ENTITYMETADATA, info);
    }
}
