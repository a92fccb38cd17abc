// Stand-in for the platform class kd.bos.entity.property.FlexProp: a flexible (combined dimensions) field, a reference to its flex data.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
	private static final long serialVersionUID = 1L;

}
