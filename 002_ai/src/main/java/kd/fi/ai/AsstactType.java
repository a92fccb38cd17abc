package kd.fi.ai;

/**
 * An assistant (accounting dimension) type: its flex field, value type, the entity its values come
 * from and, for assistant data, the assistant data type.
 */
public class AsstactType {

	private String flexName;
	/**
	 * Matches DataType.getValue: "1" for base data, "2" for assistant data.
	 */
	private String valueType;
	private String valuesourceID;
	/**
	 * Boxed, so it is null until set; unbox only after checking.
	 */
	private Long assistanttypeID;

	public String getFlexName() {
		return flexName;
	}

	public void setFlexName(String flexName) {
		this.flexName = flexName;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public String getValuesourceID() {
		return valuesourceID;
	}

	public void setValuesourceID(String valuesourceID) {
		this.valuesourceID = valuesourceID;
	}

	public Long getAssistanttypeID() {
		return assistanttypeID;
	}

	public void setAssistanttypeID(Long assistanttypeID) {
		this.assistanttypeID = assistanttypeID;
	}
}
