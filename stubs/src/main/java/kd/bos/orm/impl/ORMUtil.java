// Stand-in for the platform class kd.bos.orm.impl.ORMUtil: turns DataSet rows into plain DynamicObjects with one property per field.
package kd.bos.orm.impl;

import java.util.Iterator;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ORMUtil {

	public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> rows, RowMeta meta, String entityName) {
		DynamicObjectType type = new DynamicObjectType(entityName);
		for (Field f : meta.getFields())
			type.registerSimpleProperty(new DynamicSimpleProperty(f.getName(), f.getType(), null));
		DynamicObjectCollection objs = new DynamicObjectCollection(type, null);
		while (rows.hasNext()) {
			Row row = rows.next();
			DynamicObject obj = new DynamicObject(type);
			for (int i = 0; i < meta.getFieldCount(); i++)
				obj.set(i, row.get(i));
			objs.add(obj);
		}
		return objs;
	}
}
