// Stand-in for the platform class kd.bos.entity.flex.FlexEntityMetaUtils: the flex dimensions, read from the assistant types (bd_asstacttype) that define them.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlexEntityMetaUtils {

	/** The dimension of the flex field name, or null when no assistant type defines it. */
	public static FlexProperty getFlexProperty(String flexField) {
		DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "flexfield,valuetype",
				new QFilter("flexfield", "=", flexField).toArray());
		return type == null ? null
				: new FlexProperty(type.getString("flexfield"), type.getString("valuetype"));
	}
}
