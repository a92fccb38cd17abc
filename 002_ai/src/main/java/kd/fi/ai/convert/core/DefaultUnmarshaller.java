/*
 * Unmarshals through the registry as the marshaller does, and keeps one map that converters share
 * through put and get for the life of this context.
 */
package kd.fi.ai.convert.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 默认的解组上下文
 */
public class DefaultUnmarshaller implements UnmarshallingContext {

	private final DefaultConverterLookup converterLookup;

	/**
	 * A later put with the same key replaces the earlier value, and get returns null for a key
	 * never put.
	 */
	private final Map<String, Object> data = new HashMap<String, Object>();

	public DefaultUnmarshaller(DefaultConverterLookup converterLookup) {
		this.converterLookup = converterLookup;
	}

	@Override
	public Object unmarshall(String type, Object source) {
		return converterLookup.lookupConverterForType(type).unmarshal(source, this);
	}

	@Override
	public void put(String key, Object value) {
		data.put(key, value);
	}

	@Override
	public Object get(String key) {
		return data.get(key);
	}
}
