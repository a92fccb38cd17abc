// Stand-in for the platform class kd.bos.entity.property.BooleanProp: a boolean field (column char 0/1).
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
	private static final long serialVersionUID = 1L;

	public BooleanProp() {
		propertyType = Boolean.class;
	}
}
