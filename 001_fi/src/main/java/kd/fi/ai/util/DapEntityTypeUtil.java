package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * The columns a filter grid offers for an entity: one per field of the header and, when asked, of
 * its entries, each with its field name (a base data's field as "material.number"), caption and
 * property type; a base data column also names the entity it refers to. Multi-value and flex
 * fields cannot be filtered on and are left out, as are the primary key and a base data's id
 * property.
 */
public class DapEntityTypeUtil {

	/**
	 * @param readRefProps whether the number and name of a base data get columns of their own
	 * @param readEntry whether entry fields are offered
	 */
	public static List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean readRefProps,
			boolean readEntry) {
		// A null entity type yields an empty list, not null.
		List<Map<String, Object>> columns = new ArrayList<>();
		if (entityType != null) {
			addColumns(columns, entityType, "", readRefProps, readEntry);
		}
		return columns;
	}

	/**
	 * Every field of the header and the entries, with the number and name of each base data.
	 */
	public static List<Map<String, Object>> getFilterColumnsAll(MainEntityType entityType) {
		return getFilterColumns(entityType, true, true);
	}

	private static void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String captionPrefix,
			boolean readRefProps, boolean readEntry) {
		// Each entity and entry has its own primary key, so this is looked up for each type the
		// recursion visits.
		ISimpleProperty pk = type.getPrimaryKey();
		// These are collected first because a base data's id property can come before or after the
		// base data itself in property order.
		Set<String> refIds = new HashSet<>();
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof BasedataProp) {
				refIds.add(((BasedataProp) prop).getRefIdPropName());
			}
		}
		for (IDataEntityProperty prop : type.getProperties()) {
			// Entry captions prefix those of their fields, for example "Entry.Qty", but fieldName
			// stays the bare property name.
			String caption = captionPrefix + caption(prop.getDisplayName(), prop.getName());
			if (prop instanceof EntryProp) {
				if (readEntry) {
					// This passes true because subentries are reached only when entries were asked
					// for.
					addColumns(columns, ((EntryProp) prop).getItemType(), caption + ".", readRefProps, true);
				}
			} else if (prop instanceof MulBasedataProp || prop instanceof FlexProp || refIds.contains(prop.getName())
					|| pk != null && pk.getName().equals(prop.getName())) {
				// Multi-value and flex fields, a base data's id property and the primary key get
				// no column.
				continue;
			} else if (prop instanceof BasedataProp) {
				BasedataProp basedata = (BasedataProp) prop;
				Map<String, Object> column = column(prop.getName(), caption, prop);
				// Only the base data column names its entity; its number and name columns do not.
				column.put("entityId", basedata.getBaseEntityId());
				columns.add(column);
				DynamicObjectType refType = basedata.getComplexType();
				if (readRefProps && refType != null) {
					// The number and name columns come right after their base data column, for
					// example "material.number" and "material.name".
					for (String refProp : new String[] {"number", "name"}) {
						IDataEntityProperty sub = refType.getProperties().get(refProp);
						if (sub != null) {
							columns.add(column(prop.getName() + "." + refProp,
									caption + "." + caption(sub.getDisplayName(), refProp), sub));
						}
					}
				}
			} else {
				columns.add(column(prop.getName(), caption, prop));
			}
		}
	}

	private static Map<String, Object> column(String fieldName, String caption, IDataEntityProperty prop) {
		// Key order is fieldName, fieldCaption, type, then entityId for base data.
		Map<String, Object> column = new LinkedHashMap<>();
		column.put("fieldName", fieldName);
		column.put("fieldCaption", caption);
		column.put("type", prop.getClass().getSimpleName());
		return column;
	}

	private static String caption(LocaleString displayName, String name) {
		String text = displayName == null ? null : displayName.toString();
		// A blank or missing display name falls back to the property name.
		return StringUtils.isBlank(text) ? name : text;
	}
}
