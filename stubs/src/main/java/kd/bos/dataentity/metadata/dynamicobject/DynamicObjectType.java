// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of a DynamicObject: name, table (alias), route and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	protected String name;
	protected LocaleString displayName;
	protected String alias;
	protected String dbRouteKey;
	protected boolean dbIgnore;
	protected DynamicObjectType parent;
	protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDBRouteKey() {
		return dbRouteKey != null || parent == null ? dbRouteKey : parent.getDBRouteKey();
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	public DynamicObjectType getParent() {
		return parent;
	}

	public void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) properties.get(name);
	}

	/** The first simple property marked as primary key, or null. */
	public ISimpleProperty getPrimaryKey() {
		for (IDataEntityProperty p : properties)
			if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey())
				return (ISimpleProperty) p;
		return null;
	}

	/** Adds a property at the end (a property of the same name is replaced). */
	public void addProperty(IDataEntityProperty property) {
		DynamicProperty p = (DynamicProperty) property;
		IDataEntityProperty old = properties.get(p.getName());
		if (old != null && old != p)
			properties.remove(old);
		if (!properties.contains(p))
			properties.add(p);
		p.setParent(this);
	}

	public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
		addProperty(property);
		return property;
	}

	/** Builds the name index again after properties were removed or renamed. */
	public void createPropIndexsNoCache() {
		properties.reindex();
		for (IDataEntityProperty p : properties)
			if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null)
				((DynamicCollectionProperty) p).getItemType().createPropIndexsNoCache();
	}

	public DynamicObject createInstance() {
		return new DynamicObject(this);
	}

	/** A copy with copies of the properties (and of the entry types below it). */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DynamicObjectType copy = (DynamicObjectType) super.clone();
		copy.properties = new DataEntityPropertyCollection();
		for (IDataEntityProperty p : properties)
			copy.addProperty((DynamicProperty) ((DynamicProperty) p).clone());
		return copy;
	}

	@Override
	public String toString() {
		return name;
	}
}
