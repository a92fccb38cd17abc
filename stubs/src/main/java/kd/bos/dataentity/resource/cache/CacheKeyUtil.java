// Stand-in for the platform class kd.bos.dataentity.resource.cache.CacheKeyUtil: the account (tenant) part of cache keys; one account here.
package kd.bos.dataentity.resource.cache;

public class CacheKeyUtil {

	public static String getAcctId() {
		return "local";
	}
}
