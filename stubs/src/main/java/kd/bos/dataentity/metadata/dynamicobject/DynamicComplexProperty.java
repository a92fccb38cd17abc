// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty: a property holding one DynamicObject of its complex type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
	private static final long serialVersionUID = 1L;
	protected DynamicObjectType complexType;

	public DynamicComplexProperty() {
		propertyType = kd.bos.dataentity.entity.DynamicObject.class;
	}

	public DynamicObjectType getComplexType() {
		return complexType;
	}

	public void setComplexType(DynamicObjectType complexType) {
		this.complexType = complexType;
	}
}
