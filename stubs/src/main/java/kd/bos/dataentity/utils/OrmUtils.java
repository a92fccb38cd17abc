// Stand-in for the platform class kd.bos.dataentity.utils.OrmUtils: the data entity type of a bean class described by its annotations.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {

	public static IDataEntityType getDataEntityType(Class<?> type) {
		return DataEntityType.getDataEntityType(type);
	}
}
