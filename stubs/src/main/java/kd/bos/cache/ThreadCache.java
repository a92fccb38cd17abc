// Stand-in for the platform class kd.bos.cache.ThreadCache: values kept for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

	private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

	public static boolean exists(String key) {
		return values.get().containsKey(key);
	}

	public static Object get(String key) {
		return values.get().get(key);
	}

	/** The value kept under the key; when there is none, the supplier's value, kept from then on (null too). */
	public static Object get(String key, Supplier<?> supplier) {
		Map<String, Object> map = values.get();
		if (map.containsKey(key))
			return map.get(key);
		Object value = supplier.get();
		map.put(key, value);
		return value;
	}

	public static void put(String key, Object value) {
		values.get().put(key, value);
	}

	public static void remove(String key) {
		values.get().remove(key);
	}
}
