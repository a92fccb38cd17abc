package kd.fi.ai;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One field of an event class as its metadata is built from: name, display alias, field type, the
 * object type it refers to, the serialized sub-entry fields of an entry field, and for event and
 * assistant fields the event class or assistant type it refers to.
 */
public class AiEventClassDataColumn {

	/**
	 * All fields are final and are set only by the constructors.
	 */
	private final String fieldName;
	private final String fieldAlias;
	private final String fieldType;
	private final DynamicObject refObj;
	private final String subEntryData;
	private final DynamicObject eventClass;
	private final DynamicObject assistant;

	/**
	 * Every argument is stored as given, including null references.
	 */
	public AiEventClassDataColumn(String fieldName, String fieldAlias, String fieldType, DynamicObject refObj,
			String subEntryData, DynamicObject eventClass, DynamicObject assistant) {
		this.fieldName = fieldName;
		this.fieldAlias = fieldAlias;
		this.fieldType = fieldType;
		this.refObj = refObj;
		this.subEntryData = subEntryData;
		this.eventClass = eventClass;
		this.assistant = assistant;
	}

	/**
	 * For a field without sub-entry or event class. The sub-entry data is the empty string, not
	 * null, and the event class is null.
	 */
	public AiEventClassDataColumn(String fieldName, String fieldAlias, String fieldType, DynamicObject refObj,
			DynamicObject assistant) {
		this(fieldName, fieldAlias, fieldType, refObj, "", null, assistant);
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldAlias() {
		return fieldAlias;
	}

	public String getFieldType() {
		return fieldType;
	}

	public DynamicObject getRefObj() {
		return refObj;
	}

	public DynamicObject getEventClass() {
		return eventClass;
	}

	public DynamicObject getAssistant() {
		return assistant;
	}
}
