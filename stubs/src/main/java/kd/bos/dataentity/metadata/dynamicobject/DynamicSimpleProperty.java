// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty: a plain value (text, number, date, boolean) in one column.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
	private static final long serialVersionUID = 1L;
	protected Object defaultValue;
	protected boolean primaryKey;

	public DynamicSimpleProperty() {
	}

	public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
		this.name = name;
		this.propertyType = propertyType;
		this.defaultValue = defaultValue;
		this.enableNull = defaultValue == null;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setPropertyType(Class<?> propertyType) {
		this.propertyType = propertyType;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue != null ? ObjectConverter.convert(defaultValue, propertyType, true)
				: ObjectConverter.convert(null, propertyType, enableNull);
	}

	/** Stores the value converted to this property's type (null becomes the type's empty value unless null is allowed). */
	@Override
	public void setValue(Object dataEntity, Object value) {
		super.setValue(dataEntity, ObjectConverter.convert(value, propertyType, enableNull));
	}
}
