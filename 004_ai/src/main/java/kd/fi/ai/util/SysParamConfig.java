package kd.fi.ai.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;

/**
 * The app's system parameters (ai_sysparam, key and value), read through the shared cache. Saving
 * a parameter updates the cache (SysParamSaveOp).
 */
public class SysParamConfig {

    private static final String ENTITY_SYSPARAM = "ai_sysparam";

    private static DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.sysparam);

    /**
     * The value of the parameter, or null when there is none.
     */
    public static String get(String key) {
        String value = cache.get(key);
        if (value != null) {
            return value;
        }
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY_SYSPARAM, "key,value",
                new QFilter[] { new QFilter("key", "=", key) });
        if (param == null) {
            return null;
        }
        value = param.getString("value");
        // A null value is not cached, so every later call for that key queries ai_sysparam again.
        if (value != null) {
            cache.put(key, value);
        }
        return value;
    }

    /**
     * Only the cache changes; ai_sysparam itself is not written here.
     */
    public static void put(String key, String value) {
        cache.put(key, value);
    }

    /**
     * After removal the next get reads the value from ai_sysparam again.
     */
    public static void remove(String key) {
        cache.remove(key);
    }
}
