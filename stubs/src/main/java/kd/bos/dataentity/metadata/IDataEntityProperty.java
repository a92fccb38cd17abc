// Stand-in for the platform class kd.bos.dataentity.metadata.IDataEntityProperty: a property of a data entity type; reads and writes its value in an entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	String getName();

	/** The column (simple and base-data properties) or table (collections). */
	String getAlias();

	LocaleString getDisplayName();

	IDataEntityType getParent();

	Class<?> getPropertyType();

	boolean isDbIgnore();

	Object getValue(Object dataEntity);

	void setValue(Object dataEntity, Object value);
}
