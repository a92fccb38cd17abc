// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a data entity whose values are held per property of its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private DynamicObjectType type;
	private Object parent;
	private DataEntityState state = new DataEntityState();
	private transient Map<IDataEntityProperty, Object> values = new HashMap<>();

	public DynamicObject() {
	}

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	/** The entity (or collection owner) this row belongs to. */
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/** The values by property, as the properties store them. */
	public Map<IDataEntityProperty, Object> getDataStorage() {
		return values;
	}

	public Object getPkValue() {
		ISimpleProperty pk = type.getPrimaryKey();
		return pk == null ? null : pk.getValue(this);
	}

	public boolean containsProperty(String name) {
		return type.getProperties().containsKey(name);
	}

	private IDataEntityProperty property(String name) {
		IDataEntityProperty p = type.getProperties().get(name);
		if (p == null)
			throw new ORMDesignException("the entity " + type.getName() + " has no property " + name);
		return p;
	}

	/** The value of a property; a name like "org.number" walks through referenced entities. */
	public Object get(String name) {
		IDataEntityProperty p = type.getProperties().get(name);
		if (p != null)
			return p.getValue(this);
		int dot = name.indexOf('.');
		if (dot < 0)
			throw new ORMDesignException("the entity " + type.getName() + " has no property " + name);
		Object ref = get(name.substring(0, dot));
		if (ref instanceof DynamicObjectCollection) // a multi-base-data or entry: its first row
			ref = ((DynamicObjectCollection) ref).isEmpty() ? null : ((DynamicObjectCollection) ref).get(0);
		if (ref != null && !(ref instanceof DynamicObject) && name.substring(dot + 1).equals("id"))
			return ref; // a query row holds a base data field as its id
		return ref == null ? null : ((DynamicObject) ref).get(name.substring(dot + 1));
	}

	public Object get(IDataEntityProperty property) {
		return property.getValue(this);
	}

	public Object get(int index) {
		return type.getProperties().get(index).getValue(this);
	}

	public void set(String name, Object value) {
		property(name).setValue(this, value);
	}

	public void set(IDataEntityProperty property, Object value) {
		property.setValue(this, value);
	}

	public void set(int index, Object value) {
		type.getProperties().get(index).setValue(this, value);
	}

	public String getString(String name) {
		return toStr(get(name));
	}

	public String getString(IDataEntityProperty property) {
		return toStr(get(property));
	}

	public long getLong(String name) {
		return (Long) ObjectConverter.convert(get(name), Long.class, false);
	}

	public long getLong(IDataEntityProperty property) {
		return (Long) ObjectConverter.convert(get(property), Long.class, false);
	}

	public int getInt(String name) {
		return (Integer) ObjectConverter.convert(get(name), Integer.class, false);
	}

	public boolean getBoolean(String name) {
		return (Boolean) ObjectConverter.convert(get(name), Boolean.class, false);
	}

	public BigDecimal getBigDecimal(String name) {
		return (BigDecimal) ObjectConverter.convert(get(name), BigDecimal.class, false);
	}

	public java.util.Date getDate(String name) {
		return (java.util.Date) ObjectConverter.convert(get(name), java.util.Date.class, true);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObject getDynamicObject(int index) {
		return (DynamicObject) get(index);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public LocaleString getLocaleString(String name) {
		Object value = get(name);
		return value == null || value instanceof LocaleString ? (LocaleString) value
				: value instanceof Map ? LocaleString.fromMap((Map<String, String>) value) : new LocaleString(value.toString());
	}

	private static String toStr(Object value) {
		return value == null ? null : (String) ObjectConverter.convert(value, String.class, true);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(type == null ? "?" : type.getName()).append('{');
		for (IDataEntityProperty p : type.getProperties()) {
			Object v = values.get(p);
			if (v != null && !(v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()))
				s.append(p.getName()).append('=').append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).append(", ");
		}
		return s.append('}').toString();
	}

	/** Writes the values by property name, so they can be read against the type again. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		Map<String, Object> byName = new LinkedHashMap<>();
		for (Map.Entry<IDataEntityProperty, Object> e : values.entrySet())
			byName.put(e.getKey().getName(), e.getValue());
		out.writeObject(byName);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		values = new HashMap<>();
		for (Map.Entry<String, Object> e : ((Map<String, Object>) in.readObject()).entrySet()) {
			IDataEntityProperty p = type.getProperties().get(e.getKey());
			if (p != null)
				values.put(p, e.getValue());
		}
	}
}
