/*
 * Implemented by DefaultMarshaller, which looks converters up in a DefaultConverterLookup.
 */
package kd.fi.ai.convert.core;

/**
 * 编组上下文：按类型找到转换器，把对象编组为名为 nodeName 的节点
 */
public interface MarshallingContext {

	Object marshall(String nodeName, String type, Object obj);
}
