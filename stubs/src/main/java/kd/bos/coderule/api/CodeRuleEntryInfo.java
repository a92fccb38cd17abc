// Stand-in for the platform class kd.bos.coderule.api.CodeRuleEntryInfo: one part of a code rule (constant, date field, text field or serial number).
package kd.bos.coderule.api;

public class CodeRuleEntryInfo {

	private String attributeType;
	private String value;
	private String valueAtribute;
	private String format;
	private int length;

	public String getAttributeType() {
		return attributeType;
	}

	public void setAttributeType(String attributeType) {
		this.attributeType = attributeType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValueAtribute() {
		return valueAtribute;
	}

	public void setValueAtribute(String valueAtribute) {
		this.valueAtribute = valueAtribute;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
