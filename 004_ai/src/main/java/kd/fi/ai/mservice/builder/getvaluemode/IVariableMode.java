package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * One named variable in a formula, resolved against a row.
 */
public interface IVariableMode {
	/**
	 * 表达式中的原始变量名称
	 */
	String getVar();

	void setVar(String var);

	String[] getKeyItems();

	void setKeyItems(String[] keyItems);

	/**
	 * 所引用字段id值
	 */
	String getFldKey();

	/**
	 * 根据当前行取值对象的字段值执行取值操作
	 * 
	 * @param fldProperties 字段索引对象属性
	 * @param sourceRow     来源单据行对象
	 * @param tmpRow        临时扩展行对象
	 * @return 按本字段类型返回的字段值
	 */
	Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject tmpRow);
}
