// Stand-in for the platform class kd.bos.entity.property.MuliLangTextProp: a multilingual text field (value an OrmLocaleValue; stored in <table>_l).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
	private static final long serialVersionUID = 1L;

	public MuliLangTextProp() {
		propertyType = OrmLocaleValue.class;
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public Object getValue(Object dataEntity) {
		DynamicObject entity = (DynamicObject) dataEntity;
		Object value = entity.getDataStorage().get(this);
		if (value == null) {
			value = new OrmLocaleValue();
			entity.getDataStorage().put(this, value);
		}
		return value;
	}

	/** A text sets the current language's value; a language map replaces all values. */
	@Override
	@SuppressWarnings("unchecked")
	public void setValue(Object dataEntity, Object value) {
		OrmLocaleValue text = new OrmLocaleValue();
		if (value instanceof Map)
			text.putAll((Map<String, String>) value);
		else if (value != null)
			text.setLocaleValue(value.toString());
		((DynamicObject) dataEntity).getDataStorage().put(this, text);
	}
}
