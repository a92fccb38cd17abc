/*
 * Creates an object from a class name through the thread's context class loader.
 */
package kd.fi.ai.util;

/**
 * 按类名创建对象
 */
public class ClassUtil {

	/**
	 * 以无参构造创建对象；类不存在或无法创建时返回 null
	 */
	public static Object newInstance(String className) {
		try {
			// Whitespace around the name is ignored.
			return Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader())
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
