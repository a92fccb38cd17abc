// Stand-in for the platform class kd.bos.orm.ORM: new entities, and queries over an entity's tables (whole entities, or a DataSet of the selected paths).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public DynamicObject newDynamicObject(String entityName) {
		return newDynamicObject(EntityMetadataCache.getDataEntityType(entityName));
	}

	/** A new entity with an id of its own (from the one counter), as the writer gives one. */
	public DynamicObject newDynamicObject(DynamicObjectType type) {
		DynamicObject obj = type.createInstance();
		ISimpleProperty pk = type.getPrimaryKey();
		if (pk != null) {
			long id = DB.genLongId(type.getAlias());
			pk.setValue(obj, pk.getPropertyType() == String.class ? String.valueOf(id) : (Object) id);
		}
		return obj;
	}

	/** The whole entities that pass the filters (every field is loaded, whatever the select list). */
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObjectCollection objs = new DynamicObjectCollection(type, null);
		for (Object obj : BusinessDataReader.load(new EntityQuery(type).primaryKeys(filters, null, -1).toArray(), type))
			objs.add((DynamicObject) obj);
		return objs;
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return new EntityQuery(entityName).query(selectFields, filters, orderBys, -1);
	}

	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
		return ORMUtil.toDynamicObjectCollection(ds.iterator(), ds.getRowMeta(), "PlainObject");
	}
}
