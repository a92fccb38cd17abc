// Stand-in for the platform's start: reads the metadata files on the class path, makes every table they name in the H2 database and registers the queue consumers they name.
package host;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.MetadataFiles;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessageQueues;

public class Boot {

	private static boolean started;

	/** Boots once per process: tables from all metadata (later calls do nothing). */
	public static synchronized void start() {
		if (started)
			return;
		started = true;
		kd.bos.servicehelper.parameter.SystemParamServiceHelper.getSystemParameter(0L, "", "", 0L, ""); // makes the parameters' table, for sql
		Map<String, Map<String, String>> tables = new LinkedHashMap<>();
		for (String id : MetadataFiles.all().keySet()) {
			if (MetadataFiles.get(id).getTagName().equals("queue"))
				continue;
			try {
				MainEntityType type = EntityMetadataCache.getDataEntityType(id);
				if (type.getName().equals(id) && type.getAlias() != null) {
					addTable(tables, type, null);
					if (type.isUseOrg())
						columns(tables, type.getAlias() + "_u", "fdataid", "BIGINT", "fuseorgid BIGINT DEFAULT 0");
				}
			} catch (RuntimeException e) {
				System.err.println("metadata " + id + ": " + e.getMessage());
			}
		}
		DBRoute route = DBRoute.of("sys");
		for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
			StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getKey()).append(" (");
			for (Map.Entry<String, String> c : t.getValue().entrySet())
				ddl.append(c.getKey()).append(' ').append(c.getValue()).append(", ");
			// a use-org table has a row for each organisation that uses the data
			String key = t.getKey().endsWith("_u") && t.getValue().containsKey("fuseorgid") ? "fdataid, fuseorgid"
					: t.getValue().keySet().iterator().next();
			DB.execute(route, ddl.append("PRIMARY KEY (").append(key).append("))").toString());
		}
		for (String id : MetadataFiles.all().keySet())
			if (MetadataFiles.get(id).getTagName().equals("queue"))
				register(id, MetadataFiles.get(id).getAttribute("consumer"));
	}

	/** A queue file (<queue id="name" consumer="class"/>) hands the messages of the queue to a new consumer of that class. */
	private static void register(String queue, String consumer) {
		try {
			MessageQueues.register(queue, (MessageConsumer) Class.forName(consumer).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | RuntimeException e) {
			System.err.println("queue " + queue + ": " + e);
		}
	}

	/** A table for the type's rows; its entries, multilingual texts and multi-base-data fields get their own. */
	private static void addTable(Map<String, Map<String, String>> tables, DynamicObjectType type, DynamicObjectType parent) {
		String table = type.getAlias(), key = type.getPrimaryKey().getAlias();
		Map<String, String> cols = columns(tables, table, key, sqlType(type.getPrimaryKey().getPropertyType(), false));
		if (parent != null) {
			cols.putIfAbsent(parent.getPrimaryKey().getAlias().toLowerCase(), sqlType(parent.getPrimaryKey().getPropertyType(), true));
			cols.putIfAbsent("fseq", "INT DEFAULT 0");
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p == type.getPrimaryKey() || p.getAlias() == null || p.getAlias().isEmpty())
				continue;
			if (p instanceof MuliLangTextProp)
				columns(tables, table + "_l", "fpkid", "VARCHAR(64)", key + " " + sqlType(type.getPrimaryKey().getPropertyType(), true),
						"flocaleid VARCHAR(20) DEFAULT ' '", p.getAlias() + " VARCHAR DEFAULT ' '");
			else if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) // an entry without a table is not stored
				addTable(tables, ((EntryProp) p).getItemType(), type);
			else if (p instanceof MulBasedataProp) {
				DynamicObjectType rows = ((MulBasedataProp) p).getItemType();
				BasedataProp ref = (BasedataProp) rows.getProperty("fbasedataid");
				columns(tables, p.getAlias(), "fpkid", "BIGINT", key + " " + sqlType(type.getPrimaryKey().getPropertyType(), true),
						"fbasedataid " + sqlType(ref.getRefIdProp().getPropertyType(), true));
			} else if (p instanceof BasedataProp && ((BasedataProp) p).getRefIdProp() != null)
				cols.putIfAbsent(p.getAlias().toLowerCase(), sqlType(((BasedataProp) p).getRefIdProp().getPropertyType(), true));
			else if (p instanceof DynamicSimpleProperty && !p.isDbIgnore())
				cols.putIfAbsent(p.getAlias().toLowerCase(), sqlType(p.getPropertyType(), true));
		}
	}

	/** The columns of a table (made on first use with its key column), with the given "name type" columns added. */
	private static Map<String, String> columns(Map<String, Map<String, String>> tables, String table, String key, String keyType,
			String... more) {
		Map<String, String> cols = tables.computeIfAbsent(table.toLowerCase(), t -> new LinkedHashMap<>());
		cols.putIfAbsent(key.toLowerCase(), keyType + " NOT NULL");
		for (String c : more) {
			int space = c.indexOf(' ');
			cols.putIfAbsent(c.substring(0, space).toLowerCase(), c.substring(space + 1));
		}
		return cols;
	}

	private static String sqlType(Class<?> type, boolean withDefault) {
		String sql = type == Long.class ? "BIGINT" : type == Integer.class ? "INT" : type == BigDecimal.class ? "DECIMAL(23,10)"
				: type == Boolean.class ? "CHAR(1)" : Date.class.isAssignableFrom(type) ? "TIMESTAMP" : "VARCHAR";
		if (!withDefault || sql.equals("TIMESTAMP"))
			return sql.equals("VARCHAR") && !withDefault ? "VARCHAR(100)" : sql;
		return sql + (sql.equals("VARCHAR") ? " DEFAULT ' '" : sql.equals("CHAR(1)") ? " DEFAULT '0'" : " DEFAULT 0");
	}
}
