// Stand-in for the platform class kd.bos.entity.property.VarcharProp: a text field (can be a text primary key).
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {
	private static final long serialVersionUID = 1L;

	public VarcharProp() {
		propertyType = String.class;
	}

	public VarcharProp(boolean refId) {
		super(refId);
		propertyType = String.class;
	}
}
