// Stand-in for the platform class kd.bos.entity.property.DecimalProp: a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
	private static final long serialVersionUID = 1L;

	public DecimalProp() {
		propertyType = java.math.BigDecimal.class;
	}
}
