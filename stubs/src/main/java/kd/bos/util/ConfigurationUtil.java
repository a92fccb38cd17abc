// Stand-in for the platform class kd.bos.util.ConfigurationUtil: settings from the JVM's system properties.
package kd.bos.util;

import java.util.function.Consumer;

public class ConfigurationUtil {

	public static int getInteger(String key, int defaultValue) {
		return Integer.getInteger(key, defaultValue);
	}

	/** Gives the setting's value to the observer now; the properties do not change while running. */
	public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> observer) {
		String value = System.getProperty(key);
		observer.accept(value == null ? defaultValue : Boolean.parseBoolean(value));
	}
}
