package kd.fi.ai.event.dto;

import java.util.List;

/**
 * One pre-event query of an event: the event and its class, the pre-event class and the event field
 * path whose value is looked for, the query, its where clause and parameters (status, pre-event
 * class, pre-event field, value).
 */
public class AiEventSqlQueryDto {

	private final Long eventId;
	private final Long eventClassId;
	private final Long preEventClassId;
	private final String fieldValueKey;
	private final String selectQueryWhere;
	private final List<String> params;

	public AiEventSqlQueryDto(Long eventId, Long eventClassId, Long preEventClassId, String fieldValueKey,
			String selectQuery, String selectQueryWhere, List<String> params) {
		this.eventId = eventId;
		this.eventClassId = eventClassId;
		this.preEventClassId = preEventClassId;
		this.fieldValueKey = fieldValueKey;
		this.selectQueryWhere = selectQueryWhere;
		// The list is stored as given, not copied, so later changes by the caller show through
		// getParams.
		this.params = params;
	}

	/** The key of the block template: event class, pre-event class and field path joined by "-". */
	public String getQueryKey() {
		// Example: event class 10, pre-event class 20 and field path "org.number" give
		// "10-20-org.number"; a null id prints as "null".
		return eventClassId + "-" + preEventClassId + "-" + fieldValueKey;
	}

	public Long getEventId() {
		return eventId;
	}

	public String getSelectQueryWhere() {
		return selectQueryWhere;
	}

	public List<String> getParams() {
		return params;
	}
}
