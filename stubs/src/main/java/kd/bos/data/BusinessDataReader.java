// Stand-in for the platform class kd.bos.data.BusinessDataReader: loads whole data entities (entries, multilingual text, referenced base data) from their tables.
package kd.bos.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.EntityQuery;

public class BusinessDataReader {

	/** Entities loaded by this reader, by type and id: each is loaded once, so references may go round. */
	private final Map<String, Object> loaded = new HashMap<>();

	public static DynamicObject loadSingle(Object pk, MainEntityType type) {
		Object[] objs = load(new Object[] { pk }, type);
		return objs.length == 0 ? null : (DynamicObject) objs[0];
	}

	/** The entities of these ids that exist, in the order of the ids. */
	public static Object[] load(Object[] pks, IDataEntityType type) {
		return new BusinessDataReader().read(type, pks);
	}

	private Object[] read(IDataEntityType type, Object[] pks) {
		List<Object> ids = new ArrayList<>();
		for (Object pk : pks) {
			Object id = id(type, pk);
			if (!EntityQuery.isEmptyId(id) && !ids.contains(id) && !loaded.containsKey(key(type, id)))
				ids.add(id);
		}
		if (!ids.isEmpty()) {
			Map<Object, Map<String, Object>> rows = rows(type, ids);
			List<Object> objs = new ArrayList<>();
			List<Map<String, Object>> objRows = new ArrayList<>();
			for (Object id : ids) {
				Map<String, Object> row = rows.get(id);
				if (row != null) {
					Object obj = type.createInstance();
					loaded.put(key(type, id), obj);
					objs.add(obj);
					objRows.add(row);
				}
			}
			if (!objs.isEmpty())
				fill(type, type.getAlias(), objs, objRows);
		}
		List<Object> result = new ArrayList<>();
		for (Object pk : pks) {
			Object obj = loaded.get(key(type, id(type, pk)));
			if (obj != null && !result.contains(obj))
				result.add(obj);
		}
		return result.toArray();
	}

	private static String key(IDataEntityType type, Object id) {
		return type.getName() + "#" + id;
	}

	/** Sets the values of rows read from a type's table on the entities made for them. */
	private void fill(IDataEntityType type, String table, List<Object> objs, List<Map<String, Object>> rows) {
		Map<String, Map<Object, OrmLocaleValue>> texts = null;
		for (IDataEntityProperty p : type.getProperties()) {
			String column = p.getAlias() == null ? null : p.getAlias().toLowerCase(Locale.ROOT);
			if (p instanceof ICollectionProperty || column == null || column.isEmpty() || p.isDbIgnore())
				continue;
			if (EntityQuery.isLocale(p)) {
				if (texts == null)
					texts = texts(type, table, objs);
				for (int i = 0; i < objs.size(); i++) {
					OrmLocaleValue text = texts.getOrDefault(column, Map.of()).get(pkOf(type, objs.get(i)));
					p.setValue(objs.get(i), text != null ? text : rows.get(i).get(column));
				}
			} else if (EntityQuery.isRef(p)) {
				// an item-class field refers to base data of the entity that its row's type field names
				IDataEntityProperty typeField = p instanceof ItemClassProp ? type.getProperties().get(((ItemClassProp) p).getTypePropName()) : null;
				List<Object> ids = new ArrayList<>();
				List<IDataEntityType> refTypes = new ArrayList<>();
				Map<IDataEntityType, List<Object>> byType = new LinkedHashMap<>();
				for (Map<String, Object> row : rows) {
					Object entity = typeField == null ? null : row.get(typeField.getAlias().toLowerCase(Locale.ROOT));
					IDataEntityType refType = typeField == null ? ((IComplexProperty) p).getComplexType()
							: entity == null || entity.toString().trim().isEmpty() ? null : EntityMetadataCache.getDataEntityType(entity.toString());
					if (refType != null && refType.getAlias() == null) // not stored: the id stays
						refType = null;
					ids.add(row.get(column));
					refTypes.add(refType);
					if (refType != null)
						byType.computeIfAbsent(refType, t -> new ArrayList<>()).add(row.get(column));
				}
				for (Map.Entry<IDataEntityType, List<Object>> refs : byType.entrySet())
					read(refs.getKey(), refs.getValue().toArray());
				for (int i = 0; i < objs.size(); i++) {
					Object id = ids.get(i);
					IDataEntityType refType = refTypes.get(i);
					Object ref = refType != null && id != null ? loaded.get(key(refType, id(refType, id))) : null;
					p.setValue(objs.get(i), ref != null ? ref : EntityQuery.isEmptyId(id) ? null : id);
				}
			} else if (!rows.isEmpty() && rows.get(0).containsKey(column)) {
				for (int i = 0; i < objs.size(); i++)
					p.setValue(objs.get(i), EntityQuery.fromDb(rows.get(i).get(column), p));
			}
		}
		for (IDataEntityProperty p : type.getProperties()) // once the ids are set
			if (p instanceof ICollectionProperty)
				children((ICollectionProperty) p, type, objs);
		for (Object obj : objs)
			if (obj instanceof DynamicObject)
				((DynamicObject) obj).getDataEntityState().setFromDatabase(true);
	}

	/** Loads the rows of an entry (or multi-base-data field) of these entities into their collections. */
	@SuppressWarnings("unchecked")
	private void children(ICollectionProperty p, IDataEntityType ownerType, List<Object> owners) {
		String table = EntityQuery.tableOf(p);
		IDataEntityType itemType = p.getItemType();
		if (table == null || owners.isEmpty() || !BusinessDataWriter.exists(table))
			return;
		String link = EntityQuery.pkColumn(ownerType);
		Map<Object, Object> byId = new HashMap<>();
		for (Object owner : owners)
			byId.put(pkOf(ownerType, owner), owner);
		boolean seq = BusinessDataWriter.columns(table).contains("fseq");
		String sql = "SELECT * FROM " + table + " WHERE " + link + " IN (" + marks(byId.size()) + ") ORDER BY "
				+ (seq ? "fseq, " : "") + EntityQuery.pkColumn(itemType);
		List<Map<String, Object>> rows = DB.query(EntityQuery.route(itemType), sql, byId.keySet().toArray(), BusinessDataWriter::maps);
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			Object owner = byId.get(id(ownerType, row.get(link.toLowerCase(Locale.ROOT))));
			Collection<Object> list = (Collection<Object>) p.getValue(owner);
			if (list == null) {
				p.setValue(owner, new ArrayList<>());
				list = (Collection<Object>) p.getValue(owner);
			}
			Object item = itemType.createInstance();
			list.add(item);
			items.add(item);
		}
		if (!items.isEmpty())
			fill(itemType, table, items, rows);
	}

	/** The multilingual texts of these entities: column -> owner id -> text in every language. */
	private static Map<String, Map<Object, OrmLocaleValue>> texts(IDataEntityType type, String owner, List<Object> objs) {
		Map<String, Map<Object, OrmLocaleValue>> texts = new HashMap<>();
		String table = owner + "_l";
		if (!BusinessDataWriter.exists(table))
			return texts;
		String link = EntityQuery.pkColumn(type).toLowerCase(Locale.ROOT);
		List<Object> ids = new ArrayList<>();
		for (Object obj : objs)
			ids.add(pkOf(type, obj));
		String sql = "SELECT * FROM " + table + " WHERE " + link + " IN (" + marks(ids.size()) + ")";
		for (Map<String, Object> row : DB.query(EntityQuery.route(type), sql, ids.toArray(), BusinessDataWriter::maps))
			for (Map.Entry<String, Object> e : row.entrySet())
				if (!e.getKey().equals("fpkid") && !e.getKey().equals(link) && !e.getKey().equals("flocaleid"))
					texts.computeIfAbsent(e.getKey(), k -> new HashMap<>())
							.computeIfAbsent(id(type, row.get(link)), k -> new OrmLocaleValue())
							.setItem((String) row.get("flocaleid"), e.getValue() == null ? null : e.getValue().toString());
		return texts;
	}

	/** The rows of a table by id, with lower-case column names. */
	private static Map<Object, Map<String, Object>> rows(IDataEntityType type, List<Object> ids) {
		Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
		String pk = EntityQuery.pkColumn(type);
		String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + pk + " IN (" + marks(ids.size()) + ")";
		for (Map<String, Object> row : DB.query(EntityQuery.route(type), sql, ids.toArray(), BusinessDataWriter::maps))
			rows.put(id(type, row.get(pk.toLowerCase(Locale.ROOT))), row);
		return rows;
	}

	static Object pkOf(IDataEntityType type, Object obj) {
		return id(type, type.getPrimaryKey().getValue(obj));
	}

	/** An id as stored: a number as a Long (a text for a text key), an entity as its id. */
	static Object id(IDataEntityType type, Object pk) {
		Object v = EntityQuery.toDb(pk, type.getPrimaryKey());
		if (v instanceof Number)
			return type.getPrimaryKey().getPropertyType() == String.class ? v.toString() : (Object) ((Number) v).longValue();
		return v;
	}

	static String marks(int n) {
		return String.join(", ", java.util.Collections.nCopies(n, "?"));
	}
}
