package kd.fi.ai.event;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.util.AiEventMetaUtil;

/**
 * Reads the data of accounting events as rows of a source bill. An event keeps its header values
 * and entry rows in data_tag (field name to value, entry name to a list of row maps); entry rows
 * can also be appended later, each batch as one ai_event_en row (entrydata_tag). A selector lists
 * "path alias" items, a path being "field", "field.sub", "entry.field" or "entry.field.sub"; the
 * rows have one value per alias, one row per entry row of the entry the paths name, or one row per
 * event when they name none. Where the events are kept is left to the subclass.
 */
public abstract class AbstractDataSource {

	/**
	 * readStored reads these for every stored event; valueOf answers "id", "number" and "org" from
	 * them.
	 */
	private static final String EVENT_FIELDS = "id,number,org,data_tag";

	/** The stored events whose filterFieldName is one of the values, with the selected fields. */
	protected abstract DataSet queryEventData(String filterFieldName, Set<Object> valueSet, String selector);

	/** The appended entry rows (ai_event_en ids) of the event. */
	protected abstract List<Object> getEvtEntryIdList(Object eventPK);

	/** The appended entry row: entryname and entrydata_tag. */
	protected abstract DataSet getEvtEntryDataSet(Object evtEntryPk);

	/** All appended entry rows of the event: entryname and entrydata_tag. */
	protected abstract DataSet queryEventPartition(Object eventPK);

	/**
	 * The parts to build the events from: each event with the data kept on it, and each of its
	 * appended entry rows on its own.
	 */
	public List<Object> batchEvtEntry(Object eventClassId, Set<Object> eventIds) {
		List<Object> parts = new ArrayList<>();
		for (Object pk : eventIds) {
			// A null entry pk stands for the entry rows kept in data_tag; each appended row
			// follows as a part of its own. Event 7 with appended rows 71 and 72 gives (7,null),
			// (7,71), (7,72).
			parts.add(new PkEntryPkPair(pk, null));
			for (Object entryPk : getEvtEntryIdList(pk))
				parts.add(new PkEntryPkPair(pk, entryPk));
		}
		return parts;
	}

	/**
	 * The rows of the events: eventInfo is one part (PkEntryPkPair), a collection of event ids, or
	 * a list of events not saved yet (AiEventData).
	 */
	public DynamicObjectCollection getEventObjectCollection(Object eventClassId, Object eventInfo, String selector) {
		MainEntityType eventType = AiEventMetaUtil.getEntityType(eventClassId);
		// Only one entry is read: the first one a selected path names.
		List<String[]> items = parseSelector(selector);
		String entryName = findEntry(eventType, items);
		DynamicObjectType rowType = new DynamicObjectType(eventType.getName());
		for (String[] item : items)
			rowType.registerSimpleProperty(new DynamicSimpleProperty(item[1], columnType(eventType, entryName, item[0]), null));
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
		for (EventRecord event : loadEvents(eventInfo, entryName)) {
			// With no entry selected, a single null entry row yields one row per event. With an
			// entry selected, an event with no rows of it yields none.
			List<Map<String, Object>> entryRows = entryName == null ? Collections.singletonList(null) : event.entryRows;
			for (Map<String, Object> entryRow : entryRows) {
				DynamicObject row = new DynamicObject(rowType);
				for (String[] item : items)
					row.set(item[1], valueOf(eventType, entryName, item[0], event, entryRow));
				rows.add(row);
			}
		}
		return rows;
	}

	/** The rows of getEventObjectCollection as a data set, one field per alias. */
	public DataSet getEventData(Object eventClassId, String selector, Object eventInfo) {
		DynamicObjectCollection rows = getEventObjectCollection(eventClassId, eventInfo, selector);
		List<DynamicProperty> props = new ArrayList<>();
		// Fields follow the order the properties were registered in, which is selector order.
		for (Object prop : rows.getDynamicObjectType().getProperties())
			props.add((DynamicProperty) prop);
		Field[] fields = new Field[props.size()];
		for (int i = 0; i < fields.length; i++)
			fields[i] = new Field(props.get(i).getName(), props.get(i).getPropertyType());
		List<Object[]> values = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			Object[] value = new Object[fields.length];
			for (int i = 0; i < fields.length; i++)
				value[i] = row.get(props.get(i));
			values.add(value);
		}
		return new DataSet(new RowMeta(fields), values);
	}

	/** One event: id, number, organisation, header values and the entry rows of the entry read. */
	private static class EventRecord {
		Object id;
		String number;
		Object orgId;
		/**
		 * Empty rather than null, so header lookups need no null check.
		 */
		Map<String, Object> header = new HashMap<>();
		List<Map<String, Object>> entryRows = new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	private List<EventRecord> loadEvents(Object eventInfo, String entryName) {
		List<EventRecord> events = new ArrayList<>();
		if (eventInfo instanceof PkEntryPkPair) {
			PkEntryPkPair part = (PkEntryPkPair) eventInfo;
			for (EventRecord event : readStored(Collections.singleton(part.getPk()))) {
				// The data_tag part reads only data_tag rows and an appended part reads only its
				// own row. Across the parts of batchEvtEntry, each entry row therefore comes once.
				if (part.getEntryPk() == null) {
					addEntryRows(event, entryName, event.header.get(entryName));
				} else {
					// Closes the data set even when reading a row fails.
					try (DataSet ds = getEvtEntryDataSet(part.getEntryPk())) {
						addPartition(event, entryName, ds);
					}
				}
				events.add(event);
			}
		} else if (eventInfo instanceof Collection && isUnsaved((Collection<Object>) eventInfo)) {
			for (Object item : (Collection<Object>) eventInfo) {
				AiEventData data = (AiEventData) item;
				EventRecord event = new EventRecord();
				// Unsaved events have no id, so an "id" path reads null for them.
				event.number = data.getNumber();
				event.orgId = data.getOrgId();
				event.header = parseMap(data.getData_tag());
				addEntryRows(event, entryName, event.header.get(entryName));
				events.add(event);
			}
		} else if (eventInfo instanceof Collection) {
			// The HashSet drops repeated ids; events come in query order, not the order given.
			for (EventRecord event : readStored(new HashSet<>((Collection<Object>) eventInfo))) {
				addEntryRows(event, entryName, event.header.get(entryName));
				// For ids, the data_tag rows come first, then the rows of every appended part.
				try (DataSet ds = queryEventPartition(event.id)) {
					addPartition(event, entryName, ds);
				}
				events.add(event);
			}
		}
		return events;
	}

	private static boolean isUnsaved(Collection<Object> items) {
		// Only the first item is looked at; an empty collection is not unsaved and reads no
		// events.
		return !items.isEmpty() && items.iterator().next() instanceof AiEventData;
	}

	private List<EventRecord> readStored(Set<Object> pks) {
		List<EventRecord> events = new ArrayList<>();
		// No ids, no query.
		if (pks.isEmpty())
			return events;
		try (DataSet ds = queryEventData("id", pks, EVENT_FIELDS)) {
			for (Row row : ds) {
				EventRecord event = new EventRecord();
				event.id = row.get("id");
				event.number = row.getString("number");
				event.orgId = row.get("org");
				event.header = parseMap(row.getString("data_tag"));
				events.add(event);
			}
		}
		return events;
	}

	private static void addPartition(EventRecord event, String entryName, DataSet ds) {
		// Appended rows of other entries are skipped, and nothing is added when no entry is
		// selected.
		for (Row row : ds)
			if (entryName != null && entryName.equals(row.getString("entryname")))
				addEntryRows(event, entryName, SerializationUtils.fromJsonString(row.getString("entrydata_tag"), List.class));
	}

	@SuppressWarnings("unchecked")
	private static void addEntryRows(EventRecord event, String entryName, Object rows) {
		// A value that is not a list, such as a missing entry, adds no rows; items that are not
		// maps are skipped.
		if (entryName == null || !(rows instanceof List))
			return;
		for (Object row : (List<Object>) rows)
			if (row instanceof Map)
				event.entryRows.add((Map<String, Object>) row);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> parseMap(String json) {
		// Null or blank JSON, and a null parse result, give an empty map.
		if (json == null || json.trim().isEmpty())
			return new HashMap<>();
		Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
		return map == null ? new HashMap<>() : map;
	}

	/** Items "path alias" or "path"; the alias is the path when none is given. */
	private static List<String[]> parseSelector(String selector) {
		List<String[]> items = new ArrayList<>();
		// "material.number mat, qty" gives [material.number, mat] and [qty, qty]. Words between
		// the path and the last word are ignored.
		for (String item : selector.split(",")) {
			String[] words = item.trim().split("\\s+");
			// An empty item, as between ",,", trims and splits to a single "" and is skipped.
			if (words[0].isEmpty())
				continue;
			items.add(new String[] { words[0], words[words.length - 1] });
		}
		return items;
	}

	/** The entry whose rows the selected paths read, or null when they read only the header. */
	private static String findEntry(MainEntityType eventType, List<String[]> items) {
		for (String[] item : items) {
			// The first path whose first segment is an entry decides, so selector order matters.
			String first = item[0].split("\\.")[0];
			if (eventType.getProperty(first) instanceof EntryProp)
				return first;
		}
		return null;
	}

	private static DynamicProperty propertyOf(MainEntityType eventType, String entryName, String path) {
		String[] segments = path.split("\\.");
		// A bare entry name with no field is looked up as a header property.
		if (entryName != null && segments[0].equals(entryName) && segments.length > 1)
			return ((EntryProp) eventType.getProperty(entryName)).getItemType().getProperty(segments[1]);
		return eventType.getProperty(segments[0]);
	}

	private static Object valueOf(MainEntityType eventType, String entryName, String path, EventRecord event,
			Map<String, Object> entryRow) {
		String[] segments = path.split("\\.");
		int next = 1;
		Object value;
		// An entry path reads the current entry row, null when there is none; any further segment
		// is a sub-field of base data.
		if (entryName != null && segments[0].equals(entryName) && segments.length > 1) {
			value = entryRow == null ? null : entryRow.get(segments[1]);
			next = 2;
		} else if ("id".equals(segments[0])) {
			value = event.id;
		} else if ("number".equals(segments[0])) {
			value = event.number;
		} else if ("org".equals(segments[0]) && !event.header.containsKey("org")) {
			value = event.orgId;
		} else {
			value = event.header.get(segments[0]);
		}
		DynamicProperty prop = propertyOf(eventType, entryName, path);
		// Sub-segments are followed only on base data; otherwise the property's own value is
		// converted.
		if (next < segments.length && prop instanceof BasedataProp)
			return subValue((BasedataProp) prop, value, segments, next);
		return convert(prop, value);
	}

	/** A property of the base data the value refers to, such as "number" of "material.number". */
	private static Object subValue(BasedataProp prop, Object id, String[] segments, int from) {
		// A null or empty id gives null without loading anything.
		if (id == null || id.toString().isEmpty())
			return null;
		// A path ending in ".id" needs no load: the stored value is the id, "1001" giving 1001L.
		if (from == segments.length - 1 && "id".equals(segments[from]))
			return Long.valueOf(id.toString());
		// The id is parsed as a Long, so non-numeric text throws NumberFormatException.
		Object value = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id.toString()), prop.getBaseEntityId());
		// Walks the segments while each step is still a DynamicObject and stops at the first plain
		// value.
		for (int i = from; i < segments.length && value instanceof DynamicObject; i++)
			value = ((DynamicObject) value).get(segments[i]);
		// A path that ends on base data gives that object's primary key.
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	private static Class<?> valueType(DynamicProperty prop) {
		if (prop instanceof DecimalProp)
			return BigDecimal.class;
		if (prop instanceof DateTimeProp)
			return Date.class;
		if (prop instanceof BooleanProp)
			return Boolean.class;
		if (prop instanceof IntegerProp)
			return Integer.class;
		// Base data values are ids, so they are read as Long.
		if (prop instanceof LongProp || prop instanceof BasedataProp)
			return Long.class;
		return Object.class;
	}

	/** The type of the value read for the path; a sub-field of base data other than its id is typed as Object. */
	private static Class<?> columnType(MainEntityType eventType, String entryName, String path) {
		DynamicProperty prop = propertyOf(eventType, entryName, path);
		String[] segments = path.split("\\.");
		int next = entryName != null && segments[0].equals(entryName) && segments.length > 1 ? 2 : 1;
		// Must agree with valueOf: a base data ".id" stays Long, and any other sub-field is typed
		// Object.
		if (next < segments.length && prop instanceof BasedataProp
				&& !(next == segments.length - 1 && "id".equals(segments[next])))
			return Object.class;
		return valueType(prop);
	}

	private static Object convert(DynamicProperty prop, Object value) {
		// An empty string becomes null only for typed columns; an Object column, or a path with no
		// property, keeps "".
		if (value == null || value instanceof String && ((String) value).isEmpty() && !(prop == null || valueType(prop) == Object.class))
			return null;
		Class<?> type = valueType(prop);
		// Numbers are parsed from their text. Long and Integer need integer text, and "12.0"
		// throws NumberFormatException.
		if (type == BigDecimal.class)
			return new BigDecimal(value.toString());
		if (type == Long.class)
			return Long.valueOf(value.toString());
		if (type == Integer.class)
			return Integer.valueOf(value.toString());
		// Text other than "true", in any case, reads as false.
		if (type == Boolean.class)
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
		if (type == Date.class)
			return toDate(value);
		return value;
	}

	private static Date toDate(Object value) {
		if (value instanceof Date)
			return (Date) value;
		// A number is taken as epoch milliseconds.
		if (value instanceof Number)
			return new Date(((Number) value).longValue());
		String text = value.toString();
		try {
			// Text longer than ten characters is parsed as date and time, otherwise as a date
			// alone, both in the default time zone. A new SimpleDateFormat per call avoids sharing
			// one between threads.
			return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			// Unparsable text throws IllegalArgumentException carrying the text.
			throw new IllegalArgumentException("not a date: " + text, e);
		}
	}
}
