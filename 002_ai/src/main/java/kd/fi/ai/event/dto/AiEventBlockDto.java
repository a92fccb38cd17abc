package kd.fi.ai.event.dto;

/**
 * A block on an event (ai_eventblock) while a pre-event is missing: the pre-event class, its field
 * and the value looked for, the blocked event, and for templates the required pre-status; the where
 * clause that found nothing when no pre-event was found at all.
 */
public class AiEventBlockDto {

	/**
	 * Every field is boxed or a reference, so each stays null until set; which ones are filled
	 * depends on the kind of block.
	 */
	private Long eventClassId;
	private String fieldName;
	/**
	 * Kept as text whatever the type of the pre-event field.
	 */
	private String fieldValue;
	private Long eventId;
	private String preStatus;
	private String whereSql;

	public Long getEventClassId() {
		return eventClassId;
	}

	public void setEventClassId(Long eventClassId) {
		this.eventClassId = eventClassId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public Long getEventId() {
		return eventId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public String getPreStatus() {
		return preStatus;
	}

	public void setPreStatus(String preStatus) {
		this.preStatus = preStatus;
	}

	public String getWhereSql() {
		return whereSql;
	}

	public void setWhereSql(String whereSql) {
		this.whereSql = whereSql;
	}
}
