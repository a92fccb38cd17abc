package kd.fi.ai.formplugin;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A factor column of a mapping grid: the field key it gets in the entry, its caption, the entity
 * its values come from and its data type ("0" base data, "1" assistant data).
 */
public class DSField {

	/**
	 * Protected so subclasses can set the key directly; it becomes the key of the factor's column
	 * in the entry.
	 */
	protected String fieldKey;
	private LocaleString fieldName;
	private String entityId;
	/**
	 * "0" means the values are base data of entityId and "1" means assistant data; no other codes
	 * are described.
	 */
	private String dataType;

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public LocaleString getFieldName() {
		return fieldName;
	}

	public void setFieldName(LocaleString fieldName) {
		this.fieldName = fieldName;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
