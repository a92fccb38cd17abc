package kd.fi.ai.convert.core;

/**
 * 转换器：把一种类型的对象编组为 XML 节点，或把节点解组为对象
 */
public interface Converter {

	/**
	 * @param nodeName 节点名称，为 null 时由转换器决定
	 */
	Object marshal(String nodeName, Object obj, MarshallingContext context);

	Object unmarshal(Object source, UnmarshallingContext context);

	boolean canConvert(String type);

	/**
	 * The type name the converter stands for, as "bd_accounttable" for AccountTableConverter.
	 */
	String getType();
}
