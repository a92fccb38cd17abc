// Stand-in for the platform class kd.bos.dataentity.metadata.IDataEntityType: the type of a data entity (dynamic or a bean class): its properties, key, table and route.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

	String getName();

	IDataEntityType getParent();

	DataEntityPropertyCollection getProperties();

	ISimpleProperty getPrimaryKey();

	/** The table; null when not persisted. */
	String getAlias();

	String getDBRouteKey();

	boolean isDbIgnore();

	Object createInstance();
}
