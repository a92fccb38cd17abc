/*
 * Implemented by DefaultUnmarshaller, which keeps every put value in one shared map.
 */
package kd.fi.ai.convert.core;

/**
 * 解组上下文：按类型找到转换器，把节点（或节点列表）解组为对象；put/get 在转换器之间传递已解组的数据
 */
public interface UnmarshallingContext {

	Object unmarshall(String type, Object source);

	void put(String key, Object value);

	Object get(String key);
}
