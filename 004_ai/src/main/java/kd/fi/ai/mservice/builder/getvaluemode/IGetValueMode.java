package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A value source evaluated against one source row plus a temporary extension row.
 */
public interface IGetValueMode<T> {
	/**
	 * 根据当前行取值对象的字段值执行取值操作
	 * 
	 * @param fldProperties 字段索引对象属性
	 * @param sourceRow     来源单据行对象
	 * @param tmpRow        临时扩展行对象
	 * @return 按本字段类型返回的字段值
	 */
	T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject tmpRow);

	/**
	 * 获取表达式字段列表
	 */
	List<IVariableMode> getVars();

}
