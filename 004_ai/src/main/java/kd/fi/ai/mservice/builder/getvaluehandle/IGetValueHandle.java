package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 取值处理器接口
 * 
 *
 */
public interface IGetValueHandle<T> {
	
	/**
	 * 本处理器关联的变量
	 * @return
	 */
	List<IVariableMode> getVars();
	
	/**
	 * 描述
	 * @return
	 */
	String getDescription();
	
	/**
	 * 预编译
	 */
	void Compile();
	
	
	/**
	 * 执行取值
	 * @param fldProperties
	 * @param sourceRow
	 * @param extRow
	 * @return
	 */
	T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);
}
