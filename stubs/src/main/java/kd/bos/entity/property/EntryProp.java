// Stand-in for the platform class kd.bos.entity.property.EntryProp: an entry: rows of an EntryType kept in their own table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
	private static final long serialVersionUID = 1L;
	protected String keyFieldId;

	public EntryProp() {
	}

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}

	public void setKeyFieldId(String keyFieldId) {
		this.keyFieldId = keyFieldId;
	}
}
