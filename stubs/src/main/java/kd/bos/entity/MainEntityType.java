// Stand-in for the platform class kd.bos.entity.MainEntityType: the type of a whole entity (bill, base data, form model) with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;

public class MainEntityType extends EntityType {
	private static final long serialVersionUID = 1L;
	protected String appId;
	protected String kind;
	protected String mainOrg;
	protected boolean useOrg;

	public MainEntityType() {
	}

	public MainEntityType(String name) {
		super(name);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/** bill, base, dynamic, report or parameter. */
	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	/** Base data with a use-org table <table>_u (fdataid, fuseorgid). */
	public boolean isUseOrg() {
		return useOrg;
	}

	public void setUseOrg(boolean useOrg) {
		this.useOrg = useOrg;
	}

	/** The main organisation field: the one named so in metadata, else the first organisation field. */
	public String getMainOrg() {
		if (mainOrg != null)
			return mainOrg;
		for (IDataEntityProperty p : properties)
			if (p instanceof OrgProp)
				return p.getName();
		return null;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	/** This type and every entry and subentry type below it, by name. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		collectEntities(this, all);
		return all;
	}

	private static void collectEntities(DynamicObjectType type, Map<String, EntityType> all) {
		if (type instanceof EntityType)
			all.put(type.getName(), (EntityType) type);
		for (IDataEntityProperty p : type.getProperties())
			if (p instanceof EntryProp && ((EntryProp) p).getItemType() != null)
				collectEntities(((EntryProp) p).getItemType(), all);
	}

	/** The fields (not entries) of this type and its entries, by name; the header's win. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
		for (EntityType type : getAllEntities().values())
			for (IDataEntityProperty p : type.getProperties())
				if (!(p instanceof EntryProp))
					all.putIfAbsent(p.getName(), p);
		return all;
	}

	/** A property of this type or of any entry below it; "entry.field" names an entry's field; an entry's own field named as the key ("id") is the form's field of that name. */
	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty p = properties.get(name);
		if (p != null && p != getPrimaryKey())
			return p;
		int dot = name.indexOf('.');
		if (dot > 0) {
			EntityType entry = getAllEntities().get(name.substring(0, dot));
			return entry == null ? null : entry.getProperties().get(name.substring(dot + 1));
		}
		for (EntityType type : getAllEntities().values()) {
			IDataEntityProperty q = type.getProperties().get(name);
			if (q != null && (p == null || !(q instanceof ISimpleProperty && ((ISimpleProperty) q).isPrimaryKey())))
				return q;
		}
		return p;
	}

	/** The entry (or subentry) property of that name, at any level. */
	public DynamicCollectionProperty findEntryProperty(String entryName) {
		for (EntityType type : getAllEntities().values())
			for (IDataEntityProperty p : type.getProperties())
				if (p instanceof EntryProp && p.getName().equalsIgnoreCase(entryName))
					return (DynamicCollectionProperty) p;
		return null;
	}
}
