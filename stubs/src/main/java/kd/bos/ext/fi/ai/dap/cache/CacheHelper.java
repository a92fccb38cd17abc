// Stand-in for the platform class kd.bos.ext.fi.ai.dap.cache.CacheHelper: gives the shared cache of a module.
package kd.bos.ext.fi.ai.dap.cache;

public class CacheHelper {

	public static DistributeCache getDistributeCache(CacheModule module) {
		return new DistributeCache(module);
	}
}
