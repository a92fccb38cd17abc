// Stand-in for the platform class kd.bos.data.BusinessDataWriter: saves (insert or update) and deletes data entities with their entries, multilingual rows and multi-base-data rows.
package kd.bos.data;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {

	private static final Map<String, Set<String>> COLUMNS = new ConcurrentHashMap<>();

	/** Inserts the entities without an id or not yet stored (giving them ids) and updates the others. */
	public static void save(IDataEntityType type, Object[] dataEntities) {
		for (Object obj : dataEntities)
			saveRow(type, type.getAlias(), obj, null, null, 0);
	}

	/** Deletes the entities that pass the filters; gives the number deleted. */
	public static int delete(String entityName, QFilter[] filters) {
		return delete(EntityMetadataCache.getDataEntityType(entityName), new EntityQuery(entityName).primaryKeys(filters, null, -1).toArray());
	}

	/** Deletes the entities of these ids with their entries and texts; gives the number of entities deleted. */
	public static int delete(IDataEntityType type, Object[] pks) {
		List<Object> ids = new ArrayList<>();
		for (Object pk : pks)
			ids.add(BusinessDataReader.id(type, pk));
		return deleteRows(type, type.getAlias(), EntityQuery.pkColumn(type), ids);
	}

	private static void saveRow(IDataEntityType type, String table, Object obj, String link, Object linkId, int seq) {
		if (table == null || table.isEmpty() || type.isDbIgnore())
			return;
		Set<String> columns = columns(table);
		ISimpleProperty pkProp = type.getPrimaryKey();
		String pkColumn = EntityQuery.pkColumn(type);
		Object pk = BusinessDataReader.pkOf(type, obj);
		boolean stored = !EntityQuery.isEmptyId(pk) && DB.query(EntityQuery.route(type), "SELECT 1 FROM " + table + " WHERE " + pkColumn + " = ?",
				new Object[] { pk }, ResultSet::next);
		if (EntityQuery.isEmptyId(pk) || stored && link != null) { // an entry row of another entity (a copy) gets an id of its own
			long id = DB.genLongIds(table, 1)[0];
			pk = pkProp.getPropertyType() == String.class ? String.valueOf(id) : (Object) id;
			pkProp.setValue(obj, pk);
			stored = false;
		}
		Map<String, Object> values = new LinkedHashMap<>();
		values.put(pkColumn.toLowerCase(Locale.ROOT), pk);
		if (link != null)
			values.put(link.toLowerCase(Locale.ROOT), linkId);
		List<IDataEntityProperty> texts = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			String column = p.getAlias() == null ? "" : p.getAlias().toLowerCase(Locale.ROOT);
			if (p == pkProp || p instanceof ICollectionProperty || p.isDbIgnore() || column.isEmpty())
				continue;
			if (EntityQuery.isLocale(p))
				texts.add(p);
			if (!columns.contains(column))
				continue;
			Object value = EntityQuery.toDb(p.getValue(obj), p);
			if (EntityQuery.isRef(p)) // no base data: 0 (or a blank text key)
				values.put(column, value != null ? value : EntityQuery.idClass((IComplexProperty) p) == String.class ? " " : (Object) 0L);
			else
				values.putIfAbsent(column, value); // a base data's id property shares its column
		}
		if (seq > 0 && columns.contains("fseq") && (values.get("fseq") == null || "0".equals(values.get("fseq").toString())))
			values.put("fseq", seq);
		List<String> names = new ArrayList<>(values.keySet());
		List<Object> params = new ArrayList<>(values.values());
		if (stored && names.size() > 1) {
			params.remove(0);
			params.add(pk);
			update(type, "UPDATE " + table + " SET " + String.join(" = ?, ", names.subList(1, names.size())) + " = ? WHERE "
					+ pkColumn + " = ?", params);
		} else if (!stored)
			update(type, "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES ("
					+ BusinessDataReader.marks(names.size()) + ")", params);
		saveTexts(type, table, obj, pk, texts);
		for (IDataEntityProperty p : type.getProperties()) {
			if (!(p instanceof ICollectionProperty))
				continue;
			ICollectionProperty c = (ICollectionProperty) p;
			if (stored)
				deleteRows(c.getItemType(), EntityQuery.tableOf(c), pkColumn, List.of(pk));
			Object items = p.getValue(obj);
			int i = 0;
			if (items instanceof Collection && exists(EntityQuery.tableOf(c)))
				for (Object item : (Collection<?>) items)
					saveRow(c.getItemType(), EntityQuery.tableOf(c), item, pkColumn, pk, ++i);
		}
		if (obj instanceof DynamicObject)
			((DynamicObject) obj).getDataEntityState().setFromDatabase(true);
	}

	/** Writes the rows of <table>_l: one per language, holding every multilingual field. */
	private static void saveTexts(IDataEntityType type, String owner, Object obj, Object pk, List<IDataEntityProperty> texts) {
		String table = owner + "_l";
		if (texts.isEmpty() || !exists(table))
			return;
		String link = EntityQuery.pkColumn(type).toLowerCase(Locale.ROOT);
		update(type, "DELETE FROM " + table + " WHERE " + link + " = ?", List.of(pk));
		Map<String, Map<String, Object>> byLocale = new LinkedHashMap<>();
		for (IDataEntityProperty p : texts) {
			Object value = p.getValue(obj);
			if (!(value instanceof ILocaleString) || !columns(table).contains(p.getAlias().toLowerCase(Locale.ROOT)))
				continue;
			for (Map.Entry<String, String> e : ((ILocaleString) value).entrySet())
				if (e.getValue() != null)
					byLocale.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).put(p.getAlias().toLowerCase(Locale.ROOT), e.getValue());
		}
		for (Map.Entry<String, Map<String, Object>> e : byLocale.entrySet()) {
			List<Object> params = new ArrayList<>(List.of(DB.genLongIds(table, 1)[0], pk, e.getKey()));
			params.addAll(e.getValue().values());
			update(type, "INSERT INTO " + table + " (fpkid, " + link + ", flocaleid, " + String.join(", ", e.getValue().keySet())
					+ ") VALUES (" + BusinessDataReader.marks(params.size()) + ")", params);
		}
	}

	/** Deletes the rows of a table whose column holds one of the values, with their entry rows and texts. */
	private static int deleteRows(IDataEntityType type, String table, String column, List<Object> values) {
		if (values.isEmpty() || !exists(table))
			return 0;
		String pkColumn = EntityQuery.pkColumn(type);
		String in = " IN (" + BusinessDataReader.marks(values.size()) + ")";
		List<Object> ids = DB.query(EntityQuery.route(type), "SELECT " + pkColumn + " FROM " + table + " WHERE " + column + in,
				values.toArray(), rs -> {
					List<Object> list = new ArrayList<>();
					while (rs.next())
						list.add(rs.getObject(1));
					return list;
				});
		if (ids.isEmpty())
			return 0;
		for (IDataEntityProperty p : type.getProperties())
			if (p instanceof ICollectionProperty)
				deleteRows(((ICollectionProperty) p).getItemType(), EntityQuery.tableOf((ICollectionProperty) p), pkColumn, ids);
		in = " IN (" + BusinessDataReader.marks(ids.size()) + ")";
		if (exists(table + "_l"))
			update(type, "DELETE FROM " + table + "_l WHERE " + pkColumn + in, ids);
		return update(type, "DELETE FROM " + table + " WHERE " + pkColumn + in, ids);
	}

	private static int update(IDataEntityType type, String sql, List<Object> params) {
		return DB.update(EntityQuery.route(type), sql, params.toArray());
	}

	/** The columns of a table in lower case; empty if there is no such table. */
	static Set<String> columns(String table) {
		Set<String> columns = COLUMNS.get(table.toLowerCase(Locale.ROOT));
		if (columns == null) {
			columns = DB.query(DBRoute.of("sys"), "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE LOWER(TABLE_NAME) = ?",
					new Object[] { table.toLowerCase(Locale.ROOT) }, rs -> {
						Set<String> set = new HashSet<>();
						while (rs.next())
							set.add(rs.getString(1).toLowerCase(Locale.ROOT));
						return set;
					});
			if (!columns.isEmpty())
				COLUMNS.put(table.toLowerCase(Locale.ROOT), columns);
		}
		return columns;
	}

	static boolean exists(String table) {
		return table != null && !columns(table).isEmpty();
	}

	/** The rows of a result, by lower-case column name. */
	static List<Map<String, Object>> maps(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		List<Map<String, Object>> rows = new ArrayList<>();
		while (rs.next()) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 1; i <= md.getColumnCount(); i++)
				row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), EntityQuery.fromDb(rs.getObject(i), null));
			rows.add(row);
		}
		return rows;
	}
}
