package kd.fi.ai;

/**
 * One field of a sub-entry of an event class entry, as kept in JSON: name, alias, type and the
 * serialized object type it refers to.
 */
public class SubEnteyEntity {

	/**
	 * JSON keys come from these property names; renaming one leaves stored values unread.
	 */
	private String entryfieldname;
	private String fieldsubalias;
	private String fieldsubtype;
	private String refobjsub;

	public String getEntryfieldname() {
		return entryfieldname;
	}

	public void setEntryfieldname(String entryfieldname) {
		this.entryfieldname = entryfieldname;
	}

	public String getFieldsubalias() {
		return fieldsubalias;
	}

	public void setFieldsubalias(String fieldsubalias) {
		this.fieldsubalias = fieldsubalias;
	}

	public String getFieldsubtype() {
		return fieldsubtype;
	}

	public void setFieldsubtype(String fieldsubtype) {
		this.fieldsubtype = fieldsubtype;
	}

	/**
	 * Serialized text of the object type; it must be parsed before use.
	 */
	public String getRefobjsub() {
		return refobjsub;
	}

	public void setRefobjsub(String refobjsub) {
		this.refobjsub = refobjsub;
	}
}
