// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads whole entities by id or filter (the cache forms read the database too).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return EntityMetadataCache.getDataEntityType(entityName).createInstance();
	}

	/** Every field is loaded, whatever the select list names. */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		return load(new EntityQuery(type).primaryKeys(filters, orderBy, -1).toArray(), type);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		Object[] objs = BusinessDataReader.load(pks, type);
		DynamicObject[] result = new DynamicObject[objs.length];
		System.arraycopy(objs, 0, result, 0, objs.length);
		return result;
	}

	/** Entities of any type, also of a bean class. */
	public static Object[] load(Object[] pks, IDataEntityType type) {
		return BusinessDataReader.load(pks, type);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return loadSingle(pk, EntityMetadataCache.getDataEntityType(entityName));
	}

	/**
	 * The select list is ignored here and every field is loaded, whereas the platform loads only
	 * the named fields.
	 */
	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		DynamicObject[] objs = load(new Object[] { pk }, type);
		return objs.length == 0 ? null : objs[0];
	}

	/** The first entity that passes the filters, or null. */
	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		List<Object> ids = new EntityQuery(type).primaryKeys(filters, null, 1);
		return ids.isEmpty() ? null : loadSingle(ids.get(0), type);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : load(pks, EntityMetadataCache.getDataEntityType(entityName)))
			map.put(obj.getPkValue(), obj);
		return map;
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return loadFromCache(entityName, null, filters);
	}

	/**
	 * The select list is ignored here too, so each match is loaded whole, straight from the
	 * database, with no cache in between.
	 */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadFromCache(new EntityQuery(entityName).primaryKeys(filters, null, -1).toArray(), entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	/**
	 * The select list passes on to loadSingle, which ignores it, so the first match comes back
	 * with all its fields.
	 */
	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, selectProperties, filters);
	}

	/** Replaces the base data that the entities (and their entry rows) hold by id only with the whole base data (a field of no entity, such as a flex field, keeps its id). */
	public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
		for (Object obj : dataEntities)
			for (IDataEntityProperty p : type.getProperties()) {
				Object value = p.getValue(obj);
				if (EntityQuery.isRef(p) && value instanceof DynamicObject && ((IComplexProperty) p).getComplexType() != null) {
					DynamicObject ref = loadSingle(((DynamicObject) value).getPkValue(), (DynamicObjectType) ((IComplexProperty) p).getComplexType());
					if (ref != null)
						p.setValue(obj, ref);
				} else if (p instanceof ICollectionProperty && value instanceof DynamicObjectCollection)
					loadRefence(((DynamicObjectCollection) value).toArray(), (DynamicObjectType) ((ICollectionProperty) p).getItemType());
			}
	}
}
