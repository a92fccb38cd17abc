// Stand-in for the platform class kd.bos.entity.property.ItemClassProp: a reference to base data whose entity is named by another field (the type field).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
	private static final long serialVersionUID = 1L;


	protected String typePropName;

	public String getTypePropName() {
		return typePropName;
	}

	public void setTypePropName(String typePropName) {
		this.typePropName = typePropName;
	}
}
