/*
 * Finds each type's converter in the registry and passes itself as the context, so a converter can
 * marshal nested values of other types the same way.
 */
package kd.fi.ai.convert.core;

/**
 * 默认的编组上下文
 */
public class DefaultMarshaller implements MarshallingContext {

	private final DefaultConverterLookup converterLookup;

	public DefaultMarshaller(DefaultConverterLookup converterLookup) {
		this.converterLookup = converterLookup;
	}

	@Override
	public Object marshall(String nodeName, String type, Object obj) {
		return converterLookup.lookupConverterForType(type).marshal(nodeName, obj, this);
	}
}
