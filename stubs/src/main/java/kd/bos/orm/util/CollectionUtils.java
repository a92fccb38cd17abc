// Stand-in for the platform class kd.bos.orm.util.CollectionUtils: null-safe emptiness of a collection.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
