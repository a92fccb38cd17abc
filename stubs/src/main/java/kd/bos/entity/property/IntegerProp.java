// Stand-in for the platform class kd.bos.entity.property.IntegerProp: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
	private static final long serialVersionUID = 1L;

	public IntegerProp() {
		propertyType = Integer.class;
	}
}
