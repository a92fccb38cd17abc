package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the voucher build around bills: which bills build vouchers, the accounting
 * organisations of a business organisation, the base data fields of a bill and base data mappings.
 */
public class DapUtil {

	private static final String ORG_RELATION = "bos_org_orgrelation";
	/** Organisation type of accounting organisations. */
	private static final String ACCOUNTING_TYPE = "10";

	/** The bills with a voucher build configuration (ai_dapconfig). */
	public static List<String> getDapBillEntitys() {
		List<String> bills = new ArrayList<>();
		for (DynamicObject config : QueryServiceHelper.query("ai_dapconfig", "billentity.id billentity", new QFilter[0])) {
			String bill = config.getString("billentity");
			// Empty entities are skipped, and first-seen order is kept without repeats.
			if (StringUtils.isNotEmpty(bill) && !bills.contains(bill))
				bills.add(bill);
		}
		return bills;
	}

	/**
	 * The accounting organisations a business organisation keeps its books in: those it is related
	 * to as an accounting organisation, and itself when it is one.
	 */
	public static Set<Long> getAcctOrgIncludeSelf(long bizOrgId) {
		Set<Long> orgIds = new LinkedHashSet<>();
		// The organisation itself comes first when it is an accounting one; the set drops it if a
		// relation names it again.
		if (isAccountingOrg(bizOrgId))
			orgIds.add(bizOrgId);
		QFilter filter = new QFilter("fromorg", "=", bizOrgId).and(new QFilter("typerelation.totype", "=", ACCOUNTING_TYPE));
		for (DynamicObject relation : QueryServiceHelper.query(ORG_RELATION, "toorg.id toorg", filter.toArray()))
			orgIds.add(relation.getLong("toorg"));
		return orgIds;
	}

	/** The business organisations whose books the accounting organisation keeps, itself included. */
	public static Set<Long> getBizOrgIds(long acctOrgId) {
		Set<Long> orgIds = new LinkedHashSet<>();
		// The accounting organisation is always included, whether or not it has related
		// organisations.
		orgIds.add(acctOrgId);
		QFilter filter = new QFilter("toorg", "=", acctOrgId).and(new QFilter("typerelation.totype", "=", ACCOUNTING_TYPE));
		for (DynamicObject relation : QueryServiceHelper.query(ORG_RELATION, "fromorg.id fromorg", filter.toArray()))
			orgIds.add(relation.getLong("fromorg"));
		return orgIds;
	}

	private static boolean isAccountingOrg(long orgId) {
		// An organisation counts as accounting when it appears in the organisation structure under
		// view 10.
		QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("view.number", "=", ACCOUNTING_TYPE));
		return QueryServiceHelper.exists("bos_org_structure", filter.toArray());
	}

	/**
	 * The entity type of a bill, or of an event class when the number is one.
	 */
	public static MainEntityType getEntityTypeByNumber(String number) {
		// Event classes are checked first, so an event class wins over a bill with the same
		// number.
		DynamicObject eventClass = QueryServiceHelper.queryOne("ai_eventclass", "id",
				new QFilter("number", "=", number).toArray());
		if (eventClass != null)
			return AiEventMetaUtil.getEntityType(eventClass.get("id"));
		return EntityMetadataCache.getDataEntityType(number);
	}

	/** The base data entities that the fields of a bill, its entries included, refer to. */
	public static Set<String> getBillPropEntitys(String billType) {
		Set<String> entities = new HashSet<>();
		collectEntities(getEntityTypeByNumber(billType), entities);
		return entities;
	}

	private static void collectEntities(DynamicObjectType type, Set<String> entities) {
		for (IDataEntityProperty prop : type.getProperties()) {
			// Recursing into entry item types picks up the fields of entries and of nested entries
			// too.
			if (prop instanceof EntryProp)
				collectEntities(((EntryProp) prop).getItemType(), entities);
			else if (prop instanceof BasedataProp && StringUtils.isNotEmpty(((BasedataProp) prop).getBaseEntityId()))
				entities.add(((BasedataProp) prop).getBaseEntityId());
		}
	}

	/**
	 * The fields of the entity that refer to one of the base data entities, as combo items: the
	 * field key ("entry.field" for entry fields) and "entity.field" captions. Header fields come when
	 * includeHead is set, entry fields with includeEntry and sub-entry fields with includeSubEntry.
	 */
	public static List<ComboItem> buildPropComboItems(Set<String> entityIds, MainEntityType entityType,
			boolean includeEntry, boolean includeHead, boolean includeSubEntry) {
		List<ComboItem> items = new ArrayList<>();
		String entityCaption = caption(entityType.getDisplayName(), entityType.getName());
		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (prop instanceof EntryProp) {
				if (includeEntry)
					addEntryItems(items, entityIds, (EntryProp) prop, entityCaption, includeSubEntry);
			} else if (includeHead && refersTo(prop, entityIds)) {
				// A header item gets a caption such as "Bill.Customer" and a value that is just
				// the field name, such as "customer".
				items.add(new ComboItem(new LocaleString(entityCaption + "." + caption(prop.getDisplayName(), prop.getName())),
						prop.getName()));
			}
		}
		return items;
	}

	private static void addEntryItems(List<ComboItem> items, Set<String> entityIds, EntryProp entry, String parentCaption,
			boolean includeSubEntry) {
		String entryCaption = parentCaption + "." + caption(entry.getDisplayName(), entry.getName());
		for (IDataEntityProperty prop : entry.getItemType().getProperties()) {
			if (prop instanceof SubEntryProp) {
				// Sub-entries are expanded one level only, because the recursive call passes
				// false.
				if (includeSubEntry)
					addEntryItems(items, entityIds, (EntryProp) prop, entryCaption, false);
			} else if (refersTo(prop, entityIds)) {
				// The value is the owning entry's name plus the field, such as
				// "entryentity.material"; for a sub-entry field it uses the sub-entry's name, not
				// the outer entry's.
				items.add(new ComboItem(new LocaleString(entryCaption + "." + caption(prop.getDisplayName(), prop.getName())),
						entry.getName() + "." + prop.getName()));
			}
		}
	}

	private static boolean refersTo(IDataEntityProperty prop, Set<String> entityIds) {
		return prop instanceof BasedataProp && entityIds.contains(((BasedataProp) prop).getBaseEntityId());
	}

	private static String caption(LocaleString displayName, String name) {
		String text = displayName == null ? null : displayName.toString();
		return StringUtils.isBlank(text) ? name : text;
	}

	/** Drops the items whose field is an item-class field, whose base data depends on another field. */
	public static void removeItemClassPropComboItem(List<ComboItem> items, MainEntityType entityType) {
		Iterator<ComboItem> it = items.iterator();
		while (it.hasNext()) {
			String value = it.next().getValue();
			// This takes the part after the last dot, so "entryentity.material" gives "material",
			// and a value with no dot is kept whole. The lookup is by field name alone.
			String field = value.substring(value.lastIndexOf('.') + 1);
			if (entityType.findProperty(field) instanceof ItemClassProp)
				it.remove();
		}
	}

	/**
	 * The target of a source value in a base data mapping (ai_basedatamapping): the target of the
	 * first row whose first mapped field holds the value; null when no row does.
	 */
	public static Object getBaseDataMappingDataID(Long mappingID, Object srcID) {
		return getBaseDataMappingDataID(mappingID, Collections.singletonMap("", srcID));
	}

	/**
	 * The target of source values in a base data mapping: the target of the first row whose mapped
	 * fields hold all the values, each keyed by its factor (the source entity, fieldmapentry.entityid;
	 * "" is the first factor); null when no row does or a factor is not one of the mapping's.
	 */
	public static Object getBaseDataMappingDataID(Long mappingID, Map<String, Object> factorValues) {
		DynamicObject mapping = BusinessDataServiceHelper.loadSingleFromCache(mappingID, "ai_basedatamapping");
		if (mapping == null)
			return null;
		DynamicObjectCollection fieldMaps = mapping.getDynamicObjectCollection("fieldmapentry");
		if (fieldMaps.isEmpty())
			return null;
		// If two mapped fields share an entity id, the field key of the later row wins.
		Map<String, String> fieldKeys = new HashMap<>();
		for (DynamicObject fieldMap : fieldMaps)
			fieldKeys.put(fieldMap.getString("entityid"), fieldMap.getString("fieldkey"));
		// The empty key is put last so that it always maps to the first mapped field, even when a
		// row's entity id is also empty.
		fieldKeys.put("", fieldMaps.get(0).getString("fieldkey"));
		// Any factor the mapping lacks makes the whole lookup return null, rather than matching on
		// fewer fields.
		if (!fieldKeys.keySet().containsAll(factorValues.keySet()))
			return null;
		for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
			boolean match = true;
			// With no factors, match stays true and the first row's target is returned.
			for (Map.Entry<String, Object> factor : factorValues.entrySet()) {
				Object src = row.get(fieldKeys.get(factor.getKey()) + "_id");
				// Values are compared as text, so a Long 5 and a String "5" match, while a null on
				// either side never matches.
				match &= src != null && factor.getValue() != null && src.toString().equals(factor.getValue().toString());
			}
			if (match)
				return row.get("destdatamapping_id");
		}
		return null;
	}

	/** Whether the text is a whole number, such as an id written as text. */
	public static boolean isNumeric(String text) {
		// An optional minus sign followed by digits only: "-12" passes, while "+12" and "1.0" do
		// not. There is no range check, so a passing text can still overflow a long.
		return text != null && text.matches("-?\\d+");
	}
}
