// Stand-in for the platform class kd.bos.entity.flex.FlexProperty: one dimension of a flex field: its flex field name, the type of its values ("3" text, else an id).
package kd.bos.entity.flex;

import java.io.Serializable;

public class FlexProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String flexField;
	private final String valueType;

	public FlexProperty(String flexField, String valueType) {
		this.flexField = flexField;
		this.valueType = valueType;
	}

	public String getFlexField() {
		return flexField;
	}

	public String getValueType() {
		return valueType;
	}
}
