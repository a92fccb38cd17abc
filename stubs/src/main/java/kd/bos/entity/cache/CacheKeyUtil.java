// Stand-in for the platform class kd.bos.entity.cache.CacheKeyUtil: the current account id, which caches are kept apart by.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

	public static String getAcctId() {
		return RequestContext.get().getAccountId();
	}
}
