// Stand-in for the platform class kd.bos.orm.util.ReflectionUtils: opens a field for reflective access.
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

	public static void makeAccessible(Field field) {
		field.setAccessible(true);
	}
}
