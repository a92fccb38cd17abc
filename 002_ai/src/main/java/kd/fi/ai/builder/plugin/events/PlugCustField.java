package kd.fi.ai.builder.plugin.events;

/**
 * A field a build plugin adds for formulas to read: the name formulas use, the custom entity it
 * belongs to and the field of that entity's table it is read from.
 */
public class PlugCustField {

	private String key;
	private String entityKey;
	private String fieldName;

	/**
	 * key and fieldName are fixed here; only entityKey can change later.
	 */
	public PlugCustField(String key, String entityKey, String fieldName) {
		this.key = key;
		this.entityKey = entityKey;
		this.fieldName = fieldName;
	}

	public String getKey() {
		return key;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getFieldName() {
		return fieldName;
	}
}
