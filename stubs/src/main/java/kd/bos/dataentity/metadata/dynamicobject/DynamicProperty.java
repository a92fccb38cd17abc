// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a named property of a DynamicObjectType; its value lives in each DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	protected String name;
	protected String alias;
	protected LocaleString displayName;
	protected DynamicObjectType parent;
	protected Class<?> propertyType = Object.class;
	protected boolean dbIgnore;
	protected boolean enableNull;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	public DynamicObjectType getParent() {
		return parent;
	}

	public void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}

	public Class<?> getPropertyType() {
		return propertyType;
	}

	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	public boolean isEnableNull() {
		return enableNull;
	}

	public void setEnableNull(boolean enableNull) {
		this.enableNull = enableNull;
	}

	/** The value an entity shows before one is set. */
	public Object getDefaultValue() {
		return null;
	}

	public Object getValue(Object dataEntity) {
		DynamicObject entity = (DynamicObject) dataEntity;
		return entity.getDataStorage().containsKey(this) ? entity.getDataStorage().get(this) : getDefaultValue();
	}

	public Object getValueFast(Object dataEntity) {
		return getValue(dataEntity);
	}

	public void setValue(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).getDataStorage().put(this, value);
	}

	/** A shallow copy that belongs to no type yet. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DynamicProperty copy = (DynamicProperty) super.clone();
		copy.parent = null;
		return copy;
	}

	@Override
	public String toString() {
		return name;
	}
}
