// Stand-in for the platform class kd.bos.entity.plugin.support.util.CollectionUtils: collection checks.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
