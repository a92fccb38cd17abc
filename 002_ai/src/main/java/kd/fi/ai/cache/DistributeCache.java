/*
 * Wraps the shared "gl" application cache and prefixes every key with the module name and an
 * underscore. For example, module book and key "x" give "book_x", so modules sharing the one
 * static cache keep separate keys.
 */
package kd.fi.ai.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class DistributeCache {

    private static IAppCache cache =  AppCache.get("gl");

    private  CacheModule module;

    public DistributeCache(CacheModule module){
        this.module = module;
    }

    public void put(String key, String content){
        cache.put(this.module + "_" + key, content);
    }

    public String get(String key){
        return cache.get(this.module + "_" + key, String.class);
    }

    public void remove(String key){
        cache.remove(this.module + "_" + key);
    }
}
