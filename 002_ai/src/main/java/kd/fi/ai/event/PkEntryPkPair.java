package kd.fi.ai.event;

/**
 * One part of an event to build from: the event and one of its appended entry rows (ai_event_en),
 * or, with no entry row, the data kept on the event itself.
 */
public class PkEntryPkPair {

	private Object pk;
	/**
	 * Null when the pair stands for the data kept on the event itself rather than an entry row.
	 */
	private Object entryPk;

	public PkEntryPkPair() {
	}

	public PkEntryPkPair(Object pk, Object entryPk) {
		this.pk = pk;
		this.entryPk = entryPk;
	}

	public Object getPk() {
		return pk;
	}

	public void setPk(Object pk) {
		this.pk = pk;
	}

	public Object getEntryPk() {
		return entryPk;
	}

	public void setEntryPk(Object entryPk) {
		this.entryPk = entryPk;
	}
}
