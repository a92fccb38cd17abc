// Stand-in for the platform class kd.bos.entity.property.ItemClassProp: a reference to base data whose entity is named by another field (the type field).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class ItemClassProp extends BasedataProp {
	private static final long serialVersionUID = 1L;


	protected String typePropName;

	public String getTypePropName() {
		return typePropName;
	}

	public void setTypePropName(String typePropName) {
		this.typePropName = typePropName;
	}

	/** The base data type: of the entity set for the field, else of the first entity its type field offers. */
	@Override
	public DynamicObjectType getComplexType() {
		if (complexType == null && baseEntityId == null && typePropName != null && getParent() != null) {
			IDataEntityProperty type = getParent().getProperties().get(typePropName);
			if (type instanceof ItemClassTypeProp && !((ItemClassTypeProp) type).getBaseEntityIds().isEmpty())
				complexType = EntityMetadataCache.getDataEntityType(((ItemClassTypeProp) type).getBaseEntityIds().get(0));
		}
		return super.getComplexType();
	}
}
