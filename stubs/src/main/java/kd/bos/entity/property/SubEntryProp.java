// Stand-in for the platform class kd.bos.entity.property.SubEntryProp: a subentry: rows under an entry row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {
	private static final long serialVersionUID = 1L;

	public SubEntryProp() {
	}

	public SubEntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}
}
