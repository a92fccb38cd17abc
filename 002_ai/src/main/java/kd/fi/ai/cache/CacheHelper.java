/*
 * Returns a new DistributeCache bound to the given module, or a new TempFileCache wrapper, on each
 * call.
 */
package kd.fi.ai.cache;

public class CacheHelper {

    public static DistributeCache getDistributeCache(CacheModule module){
        return new DistributeCache(module);
    }

    public static TempFileCache getTempFileCache(){ return new TempFileCache(); }
}
