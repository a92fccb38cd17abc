package kd.fi.ai.event;

import kd.bos.entity.property.BasedataProp;

/**
 * A field of an event class that refers to events of another event class; the complex type is that
 * class's entity type and the referred class is kept by its key.
 */
public class AiEventProp extends BasedataProp {

	private static final long serialVersionUID = 1L;

	/**
	 * Held as a plain Object; callers cast it back to whatever key type they stored.
	 */
	private Object eventClassPk;

	public Object getEventClassPk() {
		return eventClassPk;
	}

	public void setEventClassPk(Object eventClassPk) {
		this.eventClassPk = eventClassPk;
	}
}
