// Stand-in for the platform class kd.bos.dataentity.TypesContainer: creates classes by name.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

	private static final Map<String, Object> singletons = new ConcurrentHashMap<>();

	public static Class<?> getOrRegister(String className) {
		try {
			return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("class not found: " + className, e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T createInstance(Class<T> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + type.getName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T createInstance(String className) {
		return (T) createInstance(getOrRegister(className));
	}

	public static Object getOrRegisterSingletonInstance(String className) {
		return singletons.computeIfAbsent(className, TypesContainer::createInstance);
	}
}
