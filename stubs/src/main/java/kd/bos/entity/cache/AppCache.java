// Stand-in for the platform class kd.bos.entity.cache.AppCache: the shared cache of an application, in this process; values are stored as JSON text and read back as new objects.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class AppCache implements IAppCache {

	private static final Map<String, AppCache> caches = new ConcurrentHashMap<>();
	private static final ParserConfig parser = new ParserConfig();

	static {
		parser.setAutoTypeSupport(true);
	}

	private final Map<String, String> values = new ConcurrentHashMap<>();

	public static IAppCache get(String appId) {
		return caches.computeIfAbsent(appId, k -> new AppCache());
	}

	@Override
	public void put(String key, Object value) {
		values.put(key, value instanceof String ? (String) value
				: JSON.toJSONString(value, SerializerFeature.WriteClassName, SerializerFeature.WriteNonStringKeyAsString,
						SerializerFeature.DisableCircularReferenceDetect));
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(String key, Class<T> type) {
		String text = values.get(key);
		if (text == null || type == String.class)
			return (T) text;
		return JSON.parseObject(text, type, parser);
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}
}
