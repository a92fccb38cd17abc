// Stand-in for the platform class kd.bos.entity.property.AmountProp: an amount field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
	private static final long serialVersionUID = 1L;

}
