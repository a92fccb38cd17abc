package kd.fi.ai.enums;

/**
 * The field types of an event class's fields (fieldtype / entryfieldtype of ai_eventclass).
 */
public enum AiFiledTypeEnum {
	/**
	 * The strings are the values stored in fieldtype and entryfieldtype; renaming one breaks the
	 * match with stored event classes.
	 */
	AI_TXT("txt"), AI_NUMBER("number"), AI_DATE("date"), AI_BOOLEAN("boolean"), AI_BASEDATA("basedata"),
	AI_ASSISTANT("assistant"), AI_EVENT("event"), AI_ENTRY("entry");

	private final String value;

	AiFiledTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
