package kd.fi.ai;

/**
 * One mapped field of an account or assistant-dimension mapping: the entity its values come from,
 * the field key in the mapping rows, and the data type ("0": the entity itself, else assistant data).
 */
public class AccountMapTypeFieldMapEntry {

	private String entityid;
	/**
	 * This is the key under which each row's map data holds this field's value, so it must match
	 * those map keys.
	 */
	private String fieldkey;
	private String dataType;

	public String getEntityid() {
		return entityid;
	}

	public void setEntityid(String entityid) {
		this.entityid = entityid;
	}

	public String getFieldkey() {
		return fieldkey;
	}

	public void setFieldkey(String fieldkey) {
		this.fieldkey = fieldkey;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
