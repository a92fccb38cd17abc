// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty: a property holding a DynamicObjectCollection of rows of its item type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
	private static final long serialVersionUID = 1L;
	public DynamicObjectType _collectionItemPropertyType;

	public DynamicCollectionProperty() {
		propertyType = DynamicObjectCollection.class;
	}

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		this();
		this.name = name;
		setItemType(itemType);
	}

	public DynamicObjectType getItemType() {
		return _collectionItemPropertyType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return _collectionItemPropertyType;
	}

	public void setItemType(DynamicObjectType itemType) {
		_collectionItemPropertyType = itemType;
		if (itemType != null && parent != null && itemType.getParent() == null)
			itemType.setParent(parent);
	}

	@Override
	public void setParent(DynamicObjectType parent) {
		super.setParent(parent);
		if (_collectionItemPropertyType != null && _collectionItemPropertyType.getParent() == null)
			_collectionItemPropertyType.setParent(parent);
	}

	/** The rows; an empty collection is made on first read. */
	@Override
	public Object getValue(Object dataEntity) {
		DynamicObject entity = (DynamicObject) dataEntity;
		Object rows = entity.getDataStorage().get(this);
		if (rows == null) {
			rows = new DynamicObjectCollection(_collectionItemPropertyType, entity);
			entity.getDataStorage().put(this, rows);
		}
		return rows;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setValue(Object dataEntity, Object value) {
		DynamicObject entity = (DynamicObject) dataEntity;
		DynamicObjectCollection rows;
		if (value instanceof DynamicObjectCollection) {
			rows = (DynamicObjectCollection) value;
			rows.setParent(entity);
		} else {
			rows = new DynamicObjectCollection(_collectionItemPropertyType, entity);
			if (value != null)
				rows.addAll((java.util.Collection<DynamicObject>) value);
		}
		entity.getDataStorage().put(this, rows);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		DynamicCollectionProperty copy = (DynamicCollectionProperty) super.clone();
		if (_collectionItemPropertyType != null) {
			copy._collectionItemPropertyType = (DynamicObjectType) _collectionItemPropertyType.clone();
			copy._collectionItemPropertyType.setParent(null);
		}
		return copy;
	}
}
