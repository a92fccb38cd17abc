// Stand-in for the platform class kd.bos.dataentity.serialization.DcJsonSerializer: writes data entities (DynamicObjects or annotated beans) as JSON and reads them back through a binder.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class DcJsonSerializer {

	private static final String TYPE = "_Type_";
	private final DynamicObjectSerializationBinder binder;
	private boolean localeValueFull;

	public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
		this.binder = binder;
	}

	public void setIsLocaleValueFull(boolean full) {
		this.localeValueFull = full;
	}

	public String serializeToString(Object entity, Object option) {
		return JSON.toJSONString(write(entity, new IdentityHashMap<>()), SerializerFeature.DisableCircularReferenceDetect);
	}

	public Object deserializeFromString(String json, Object option) {
		Object parsed = JSON.parse(json);
		if (parsed instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			for (Object o : (JSONArray) parsed)
				list.add(read((JSONObject) o, null));
			return list;
		}
		return read((JSONObject) parsed, null);
	}

	private Object write(Object entity, Map<Object, Boolean> seen) {
		if (entity == null)
			return null;
		if (entity instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object o : (Collection<?>) entity)
				array.add(write(o, seen));
			return array;
		}
		IDataEntityType type = entity instanceof DynamicObject ? ((DynamicObject) entity).getDynamicObjectType()
				: OrmUtils.getDataEntityType(entity.getClass());
		JSONObject json = new JSONObject(true);
		json.put(TYPE, binder.bindToName(type));
		boolean again = seen.put(entity, Boolean.TRUE) != null; // a cycle: just the key
		for (IDataEntityProperty p : type.getProperties()) {
			if (again && (type.getPrimaryKey() == null || p != type.getPrimaryKey()))
				continue;
			if (binder.isOnlyDbProperty() && p.isDbIgnore() && entity instanceof DynamicObject)
				continue;
			Object value = p.getValue(entity);
			if (p instanceof ICollectionProperty || p instanceof IComplexProperty)
				value = write(value, seen);
			else if (value instanceof ILocaleString)
				value = localeValueFull ? new JSONObject((Map) value) : ((ILocaleString) value).getLocaleValue();
			if (value != null)
				json.put(p.getName(), value);
		}
		seen.remove(entity);
		return json;
	}

	@SuppressWarnings("unchecked")
	private Object read(JSONObject json, IDataEntityType declared) {
		if (json == null)
			return null;
		String name = json.getString(TYPE);
		IDataEntityType type = declared != null && (name == null || name.equals(binder.bindToName(declared))) ? declared
				: binder.bindToType(name);
		Object entity = type.createInstance();
		for (IDataEntityProperty p : type.getProperties()) {
			if (!json.containsKey(p.getName()))
				continue;
			Object value = json.get(p.getName());
			if (p instanceof ICollectionProperty) {
				List<Object> rows = new ArrayList<>();
				for (Object row : (JSONArray) value)
					rows.add(read((JSONObject) row, ((ICollectionProperty) p).getItemType()));
				if (entity instanceof DynamicObject) {
					Collection<Object> target = (Collection<Object>) p.getValue(entity);
					target.clear();
					target.addAll(rows);
					continue;
				}
				value = rows;
			} else if (p instanceof IComplexProperty)
				value = read((JSONObject) value, ((IComplexProperty) p).getComplexType());
			else if (value instanceof JSONObject && ILocaleString.class.isAssignableFrom(p.getPropertyType()) || value instanceof JSONObject && p.getPropertyType() == LocaleString.class)
				value = LocaleString.fromMap((Map<String, String>) (Map<?, ?>) value);
			else if (LocaleString.class.isAssignableFrom(p.getPropertyType()) && value instanceof String)
				value = new LocaleString((String) value);
			else if (java.util.Date.class.isAssignableFrom(p.getPropertyType()) && value != null)
				value = com.alibaba.fastjson.util.TypeUtils.castToDate(value);
			p.setValue(entity, value);
		}
		return entity;
	}

}
