/*
 * Chooses a value handler from a template field's dependency type. Fix returns the field's default
 * value as is, while SourceField and Formula build their handlers from valDepends, with the
 * default value as a fallback.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 取值处理器
 */
public class GetValueHandleFactory {

	/**
	 * 取值处理器工厂方法，根据取值方式创建
	 * 
	 * @param taskContext
	 * @param field
	 * @return
	 */
	public static <T> AbstractGetValueHandle<T> getGetValueHandler(ISingleTaskContext taskContext,
			VchTplField field) {

		ValDependFieldType type = field.getValDependFieldType();
		switch (type) {
		case Fix:
			return new FixGetHandle<T>(taskContext, (T) field.getDefValue());
		case SourceField:
			return new SourceFieldGetHandle<T>(taskContext, field.getValDepends(), (T) field.getDefValue());
		case Formula:
			return new FormulaGetHandle<T>(taskContext, field.getValDepends(), (T) field.getDefValue());
		}
		// Any other dependency type gets null, so callers must check the result; in every branch
		// the default value is cast to T unchecked.
		return null;

	}

}
