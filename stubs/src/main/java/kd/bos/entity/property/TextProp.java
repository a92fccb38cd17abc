// Stand-in for the platform class kd.bos.entity.property.TextProp: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
	private static final long serialVersionUID = 1L;

	public TextProp() {
		propertyType = String.class;
	}
}
