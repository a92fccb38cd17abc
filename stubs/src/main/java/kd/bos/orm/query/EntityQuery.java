// Stand-in for the platform class kd.bos.orm.query.EntityQuery: turns a select list, QFilters and an order over an entity's property paths into SQL joins on its tables and runs it.
package kd.bos.orm.query;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

/**
 * Paths: "field", "id", "field_id", "ref.field" (a left join on the referenced table), "entry.field"
 * (or the bare name of an entry field), "entry.subentry.field", "mulbasedata.fbasedataid.field";
 * multilingual fields come from "<table>_l" in zh_CN. One query object builds one statement.
 */
public class EntityQuery {

	/**
	 * The language is fixed to zh_CN in this stub, while the platform reads multilingual fields in
	 * the current user's language.
	 */
	public static final String LOCALE = "zh_CN";
	private static final Pattern IDENT = Pattern.compile("'(?:[^']|'')*'|\\b[A-Za-z_][\\w.]*");

	/** A table in the statement: its alias, the type of its rows, the node it hangs on. */
	private static class Node {
		final String alias;
		final IDataEntityType type;
		final Node parent;
		final boolean collection;
		Node locale;

		Node(String alias, IDataEntityType type, Node parent, boolean collection) {
			this.alias = alias;
			this.type = type;
			this.parent = parent;
			this.collection = collection;
		}
	}

	/** A resolved path: its SQL, the property that gives its value class (null: a row id) and its table. */
	private static class Col {
		final String sql;
		final IDataEntityProperty prop;
		final Node node;

		Col(String sql, IDataEntityProperty prop, Node node) {
			this.sql = sql;
			this.prop = prop;
			this.node = node;
		}
	}

	private final IDataEntityType type;
	private final Node main;
	private final StringBuilder joins = new StringBuilder();
	private final Map<String, Node> nodes = new HashMap<>();
	private final List<Object> params = new ArrayList<>();

	public EntityQuery(IDataEntityType type) {
		this.type = type;
		main = new Node("t0", type, null, false);
	}

	public EntityQuery(String entityName) {
		this(EntityMetadataCache.getDataEntityType(entityName));
	}

	// ---- the statement

	/**
	 * Runs "select ... where ... order by ..." and gives a DataSet whose fields are the select items'
	 * aliases (or the items as written). Rows repeat only per entry row that a selected path reaches.
	 */
	public DataSet query(String selectFields, QFilter[] filters, String orderBy, int top) {
		List<String> names = new ArrayList<>();
		List<Col> cols = new ArrayList<>();
		for (String item : splitTopLevel(selectFields)) {
			String[] ea = exprAlias(item);
			names.add(ea[1]);
			String path = ea[0].matches("\"[\\w.]+\"") ? ea[0].substring(1, ea[0].length() - 1) : ea[0]; // "path" in quotes is the path
			cols.add(path.matches("[\\w.]+") ? resolve(path) : new Col(expression(path), null, main));
		}
		// rows are told apart by the ids of the main row and of every entry row a selected path is in
		Set<Node> keyNodes = new HashSet<>();
		keyNodes.add(main);
		for (Col c : cols)
			for (Node n = c.node; n != null; n = n.parent)
				if (n.collection)
					keyNodes.add(n);
		List<String> keys = new ArrayList<>();
		for (Node n : keyNodes)
			keys.add(n.alias + "." + n.type.getPrimaryKey().getAlias());
		String where = where(filters);
		String order = orderBy(orderBy);
		StringBuilder sql = new StringBuilder("SELECT ");
		for (Col c : cols)
			sql.append(c.sql).append(", ");
		sql.append(String.join(", ", keys)).append(" FROM ").append(type.getAlias()).append(" t0").append(joins);
		if (!where.isEmpty())
			sql.append(" WHERE ").append(where);
		if (!order.isEmpty())
			sql.append(" ORDER BY ").append(order);
		Field[] fields = new Field[cols.size()];
		for (int k = 0; k < fields.length; k++)
			fields[k] = new Field(names.get(k), valueClass(cols.get(k).prop));
		List<Object[]> rows = DB.query(route(type), sql.toString(), params.toArray(), rs -> read(rs, cols, keys.size(), top));
		return new DataSet(new RowMeta(fields), rows);
	}

	/** The ids of the entities that pass the filters, in order; top <= 0: all. */
	public List<Object> primaryKeys(QFilter[] filters, String orderBy, int top) {
		List<Object> ids = new ArrayList<>();
		for (Row row : query("id", filters, orderBy, top))
			ids.add(row.get(0));
		return ids;
	}

	private static List<Object[]> read(ResultSet rs, List<Col> cols, int keyCount, int top) throws java.sql.SQLException {
		List<Object[]> rows = new ArrayList<>();
		Set<List<Object>> seen = new HashSet<>();
		while (rs.next() && (top <= 0 || rows.size() < top)) {
			List<Object> key = new ArrayList<>();
			for (int k = 1; k <= keyCount; k++)
				key.add(rs.getObject(cols.size() + k));
			if (!seen.add(key))
				continue;
			Object[] row = new Object[cols.size()];
			for (int k = 0; k < row.length; k++)
				row[k] = fromDb(rs.getObject(k + 1), cols.get(k).prop);
			rows.add(row);
		}
		return rows;
	}

	public static DBRoute route(IDataEntityType type) {
		return DBRoute.of(type.getDBRouteKey() == null ? "sys" : type.getDBRouteKey());
	}

	// ---- filters and order

	private String where(QFilter[] filters) {
		List<String> parts = new ArrayList<>();
		if (filters != null)
			for (QFilter f : filters)
				if (f != null)
					parts.add("(" + filter(f) + ")");
		return String.join(" AND ", parts);
	}

	private String filter(QFilter f) {
		String s = condition(f);
		for (QFilter n : f.getNests())
			s = "(" + s + ") " + n.getJoinOp() + " (" + filter(n) + ")";
		return s;
	}

	private String condition(QFilter f) {
		if (f.getCP() == null)
			return expression(f.getProperty());
		Col c = resolve(f.getProperty());
		String cp = f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
		Object value = f.getValue();
		if (f.isExpressValue())
			return c.sql + " " + cp + " " + resolve(value.toString()).sql;
		// a base data field holds 0 (or a blank text key) when empty
		String empty = c.prop == null || !isRef(c.prop) ? null : idClass((IComplexProperty) c.prop) == String.class ? "' '" : "0";
		switch (cp) {
		case "is null":
			return c.sql + " IS NULL" + (empty != null ? " OR " + c.sql + " = " + empty : "");
		case "is not null":
			return c.sql + " IS NOT NULL" + (empty != null ? " AND " + c.sql + " <> " + empty : "");
		case "in":
		case "not in":
			List<Object> values = QFilter.values(value);
			if (values.isEmpty())
				return cp.equals("in") ? "1 = 0" : "1 = 1";
			StringBuilder s = new StringBuilder(c.sql).append(cp.equals("in") ? " IN (" : " NOT IN (");
			for (int i = 0; i < values.size(); i++) {
				s.append(i == 0 ? "?" : ", ?");
				params.add(toDb(values.get(i), c.prop));
			}
			return s.append(')').toString();
		case "like":
		case "not like":
		case "ftlike":
			params.add(cp.equals("ftlike") ? "%" + value + "%" : value);
			return c.sql + (cp.equals("not like") ? " NOT LIKE ?" : " LIKE ?");
		case "=":
		case "!=":
		case "<>":
		case ">":
		case ">=":
		case "<":
		case "<=":
			if (value == null)
				return c.sql + (cp.equals("=") ? " IS NULL" : " IS NOT NULL");
			params.add(toDb(value, c.prop));
			return c.sql + " " + (cp.equals("!=") ? "<>" : cp) + " ?";
		default:
			throw new IllegalArgumentException("compare operator not supported: " + f.getCP());
		}
	}

	private String orderBy(String orderBy) {
		List<String> parts = new ArrayList<>();
		if (orderBy != null)
			for (String item : splitTopLevel(orderBy)) {
				String[] w = item.trim().split("\\s+");
				parts.add(resolve(w[0]).sql + (w.length > 1 && w[1].equalsIgnoreCase("desc") ? " DESC" : ""));
			}
		return String.join(", ", parts);
	}

	/** SQL as written, with each property path in it turned into its column. */
	private String expression(String expr) {
		Matcher m = IDENT.matcher(expr);
		StringBuilder s = new StringBuilder();
		while (m.find()) {
			String token = m.group();
			String first = token.split("\\.")[0];
			boolean path = !token.startsWith("'") && (property(type, first) != null || findOwner(type, first) != null);
			m.appendReplacement(s, Matcher.quoteReplacement(path ? resolve(token).sql : token));
		}
		return m.appendTail(s).toString();
	}

	// ---- paths

	private Col resolve(String path) {
		String[] segs = path.trim().split("\\.");
		Node node = main;
		for (int i = 0; i < segs.length; i++) {
			String s = segs[i];
			boolean last = i == segs.length - 1;
			IDataEntityProperty pk = node.type.getPrimaryKey();
			if (s.equalsIgnoreCase(pk.getName()) || s.equalsIgnoreCase("id")) {
				if (!last)
					throw badPath(path);
				return new Col(node.alias + "." + pk.getAlias(), pk, node);
			}
			IDataEntityProperty p = property(node.type, s);
			if (p == null && i == 0) { // a field of an entry, named without the entry
				List<ICollectionProperty> owners = findOwner(node.type, s);
				if (owners != null)
					for (ICollectionProperty owner : owners)
						node = child(node, owner);
				p = property(node.type, s);
			}
			if (p == null && last && s.equalsIgnoreCase("seq") && node.collection)
				return new Col(node.alias + ".fseq", null, node);
			if (p == null)
				throw new IllegalArgumentException("entity " + type.getName() + " has no property " + s + " (path " + path + ")");
			if (p instanceof ICollectionProperty) {
				node = child(node, (ICollectionProperty) p);
				if (last)
					return new Col(node.alias + "." + node.type.getPrimaryKey().getAlias(), null, node);
			} else if (isRef(p)) {
				Col id = new Col(node.alias + "." + p.getAlias(), p, node);
				if (last || s.toLowerCase().endsWith("_id"))
					return id;
				IDataEntityType ref = ((IComplexProperty) p).getComplexType();
				String next = segs[i + 1];
				if (i + 2 == segs.length && (next.equalsIgnoreCase("id") || next.equalsIgnoreCase(ref.getPrimaryKey().getName())))
					return id;
				node = join(node.alias + "." + p.getName(), ref, node, false, ref.getPrimaryKey().getAlias(), node.alias + "." + p.getAlias());
			} else {
				if (!last)
					throw badPath(path);
				if (isLocale(p)) {
					if (node.locale == null)
						node.locale = join(node.alias + "._l", node.type, node, false, pkColumn(node.type),
								node.alias + "." + pkColumn(node.type) + " AND %s.flocaleid = '" + LOCALE + "'", node.type.getAlias() + "_l");
					return new Col(node.locale.alias + "." + p.getAlias(), p, node);
				}
				return new Col(node.alias + "." + p.getAlias(), p, node);
			}
		}
		throw badPath(path);
	}

	private Node child(Node node, ICollectionProperty p) {
		String link = pkColumn(node.type);
		return join(node.alias + "." + p.getName(), p.getItemType(), node, true, link, node.alias + "." + link, tableOf(p));
	}

	private Node join(String key, IDataEntityType joined, Node parent, boolean collection, String column, String on) {
		return join(key, joined, parent, collection, column, on, joined.getAlias());
	}

	/** Left-joins a table once per path: "LEFT JOIN table tN ON tN.column = on". */
	private Node join(String key, IDataEntityType joined, Node parent, boolean collection, String column, String on, String table) {
		Node n = nodes.get(key);
		if (n == null) {
			n = new Node("t" + (nodes.size() + 1), joined, parent, collection);
			nodes.put(key, n);
			joins.append(" LEFT JOIN ").append(table).append(' ').append(n.alias).append(" ON ").append(n.alias).append('.')
					.append(column).append(" = ").append(String.format(on, n.alias));
		}
		return n;
	}

	private static RuntimeException badPath(String path) {
		return new IllegalArgumentException("cannot read the path " + path);
	}

	/** A property by name; "x_id" names the id of the base data x. */
	static IDataEntityProperty property(IDataEntityType type, String name) {
		IDataEntityProperty p = type.getProperties().get(name);
		if (p == null && name.toLowerCase().endsWith("_id")) {
			p = type.getProperties().get(name.substring(0, name.length() - 3));
			if (p != null && !isRef(p))
				p = null;
		}
		return p;
	}

	/** The entries (and subentry) that hold a field of this name, outermost first; null if none. */
	private static List<ICollectionProperty> findOwner(IDataEntityType type, String name) {
		for (IDataEntityProperty p : type.getProperties())
			if (p instanceof ICollectionProperty && !isMulBasedata(p)) {
				IDataEntityType item = ((ICollectionProperty) p).getItemType();
				List<ICollectionProperty> inner = item.getProperties().get(name) != null ? new ArrayList<>() : findOwner(item, name);
				if (inner != null) {
					inner.add(0, (ICollectionProperty) p);
					return inner;
				}
			}
		return null;
	}

	// ---- what the mapping needs to know of a property

	public static boolean isRef(IDataEntityProperty p) {
		return p instanceof IComplexProperty && p.getAlias() != null && !p.getAlias().isEmpty();
	}

	public static boolean isLocale(IDataEntityProperty p) {
		return ILocaleString.class.isAssignableFrom(p.getPropertyType());
	}

	public static boolean isMulBasedata(IDataEntityProperty p) {
		return p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType().getProperties().get("fbasedataid") != null;
	}

	/** No id: null, 0 or a blank text. */
	public static boolean isEmptyId(Object id) {
		return id == null || id instanceof Number && ((Number) id).longValue() == 0L || id.toString().trim().isEmpty()
				|| id.toString().equals("0");
	}

	/** The table of an entry or a multi-base-data field. */
	public static String tableOf(ICollectionProperty p) {
		return p.getAlias() != null && !p.getAlias().isEmpty() ? p.getAlias() : p.getItemType().getAlias();
	}

	public static String pkColumn(IDataEntityType type) {
		return type.getPrimaryKey().getAlias();
	}

	/** The class of the values a property gives in a query. */
	static Class<?> valueClass(IDataEntityProperty p) {
		if (p == null)
			return Object.class;
		if (isRef(p)) { // the referenced entity's key: long, or text (pktype varchar)
			IDataEntityType ref = ((IComplexProperty) p).getComplexType();
			return ref != null && ref.getPrimaryKey() != null && ref.getPrimaryKey().getPropertyType() == String.class
					? String.class : Long.class;
		}
		Class<?> c = p.getPropertyType();
		return isLocale(p) ? String.class : c == boolean.class ? Boolean.class : c;
	}

	/** A value as stored for a property: a base data as its id, a boolean as '1'/'0', a date as a timestamp. */
	public static Object toDb(Object v, IDataEntityProperty p) {
		if (v instanceof DynamicObject)
			v = ((DynamicObject) v).getPkValue();
		else if (v instanceof ILocaleString)
			v = ((ILocaleString) v).getLocaleValue();
		if (v instanceof Boolean)
			return (Boolean) v ? "1" : "0";
		if (v instanceof Character || v instanceof Enum)
			return v.toString();
		if (v instanceof java.util.Date && !(v instanceof Timestamp))
			return new Timestamp(((java.util.Date) v).getTime());
		Class<?> t = p == null ? null : isRef(p) ? idClass((IComplexProperty) p) : p.getPropertyType();
		if (v instanceof String && (t == Long.class || t == long.class) && ((String) v).trim().matches("-?\\d+"))
			return Long.valueOf(((String) v).trim());
		if ((v instanceof String || v instanceof Number) && (t == Boolean.class || t == boolean.class))
			return v.toString().equals("true") || v.toString().equals("1") ? "1" : "0";
		return v;
	}

	/** The class of a base data's id (Long unless its key is a text). */
	public static Class<?> idClass(IComplexProperty p) {
		IDataEntityType ref = p.getComplexType();
		return ref == null || ref.getPrimaryKey() == null ? Long.class : ref.getPrimaryKey().getPropertyType();
	}

	/** A stored value as a property holds it. */
	public static Object fromDb(Object v, IDataEntityProperty p) {
		if (v instanceof java.sql.Clob)
			try {
				java.sql.Clob c = (java.sql.Clob) v;
				v = c.getSubString(1, (int) c.length());
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException(e);
			}
		if (p == null || v == null)
			return v;
		Class<?> c = valueClass(p);
		if (c == Boolean.class)
			return v instanceof Boolean ? v : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
		if (c == Long.class && v instanceof Number)
			return ((Number) v).longValue();
		if (c == Integer.class && v instanceof Number)
			return ((Number) v).intValue();
		if (c == String.class && !(v instanceof String))
			return v.toString();
		return v;
	}

	// ---- text

	/** Splits at commas outside quotes and parentheses. */
	public static List<String> splitTopLevel(String s) {
		List<String> items = new ArrayList<>();
		if (s == null)
			return items;
		int depth = 0, start = 0;
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			else if (!quoted && c == '(')
				depth++;
			else if (!quoted && c == ')')
				depth--;
			else if (!quoted && depth == 0 && c == ',') {
				items.add(s.substring(start, i));
				start = i + 1;
			}
		}
		items.add(s.substring(start));
		items.removeIf(item -> item.trim().isEmpty());
		return items;
	}

	/** "expr", "expr alias" or "expr as alias". */
	private static String[] exprAlias(String item) {
		Matcher m = Pattern.compile("^(.*?)(?:\\s+as)?\\s+([A-Za-z_]\\w*)$", Pattern.CASE_INSENSITIVE).matcher(item.trim());
		if (m.matches() && !m.group(1).isEmpty())
			return new String[] { m.group(1).trim(), m.group(2) };
		return new String[] { item.trim(), item.trim() };
	}
}
