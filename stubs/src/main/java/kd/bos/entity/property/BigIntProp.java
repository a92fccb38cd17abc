// Stand-in for the platform class kd.bos.entity.property.BigIntProp: a long (bigint) field.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
	private static final long serialVersionUID = 1L;

}
