// Stand-in for the platform class kd.bos.mvc.list.ListDataProvider: reads a page of a list's rows through the ORM: the entity's id and list fields under the list's filters, base data fields holding the referenced base data.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
	private String entityId;
	private List<ListField> listFields = new ArrayList<>();
	private List<QFilter> qFilters = new ArrayList<>();

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public List<ListField> getListFields() {
		return listFields;
	}

	public void setListFields(List<ListField> listFields) {
		this.listFields = listFields;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	/** The rows start .. start+limit-1, each with the list fields and its primary key "id" (getPkValue). */
	public DynamicObjectCollection getData(int start, int limit) {
		Set<String> select = new LinkedHashSet<>();
		select.add("id");
		for (ListField field : listFields)
			select.add(field.getFieldName());
		DynamicObjectCollection rows = QueryServiceHelper.query(entityId, String.join(",", select),
				qFilters.toArray(new QFilter[0]), "id");
		IDataEntityProperty id = rows.getDynamicObjectType().getProperties().get("id");
		if (id instanceof DynamicSimpleProperty)
			((DynamicSimpleProperty) id).setPrimaryKey(true);
		DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
		for (int i = start; i < rows.size() && i < start + limit; i++)
			page.add(rows.get(i));
		return withBasedata(page);
	}

	/** The rows with each base data field of the entity holding the referenced base data, as list rows do. */
	private DynamicObjectCollection withBasedata(DynamicObjectCollection rows) {
		MainEntityType entity = EntityMetadataCache.getDataEntityType(entityId);
		DynamicObjectType type = new DynamicObjectType(rows.getDynamicObjectType().getName());
		Map<IDataEntityProperty, DynamicProperty> copies = new LinkedHashMap<>();
		for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
			IDataEntityProperty field = entity == null ? null : entity.getProperties().get(p.getName());
			DynamicProperty copy;
			if (field instanceof BasedataProp) {
				DynamicComplexProperty ref = new DynamicComplexProperty();
				ref.setName(p.getName());
				ref.setComplexType(((BasedataProp) field).getComplexType());
				copy = ref;
			} else
				try {
					copy = (DynamicProperty) ((DynamicProperty) p).clone();
				} catch (CloneNotSupportedException e) {
					throw new IllegalStateException(e);
				}
			type.addProperty(copy);
			copies.put(p, copy);
		}
		DynamicObjectCollection result = new DynamicObjectCollection(type, null);
		for (DynamicObject row : rows) {
			DynamicObject copy = new DynamicObject(type);
			for (Map.Entry<IDataEntityProperty, DynamicProperty> p : copies.entrySet()) {
				Object value = p.getKey().getValue(row);
				if (p.getValue() instanceof DynamicComplexProperty) {
					// an item-class field refers to base data of the entity that its row's type field names
					IDataEntityProperty ref = entity.getProperties().get(p.getValue().getName());
					String refEntity = ref instanceof ItemClassProp ? row.getString(((ItemClassProp) ref).getTypePropName()) : ((BasedataProp) ref).getBaseEntityId();
					value = value == null || "0".equals(value.toString().trim()) || value.toString().trim().isEmpty() || refEntity == null
							|| refEntity.trim().isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(value, refEntity);
				}
				p.getValue().setValue(copy, value);
			}
			result.add(copy);
		}
		return result;
	}
}
