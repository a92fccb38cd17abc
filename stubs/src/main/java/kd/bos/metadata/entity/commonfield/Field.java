// Stand-in for the platform class kd.bos.metadata.entity.commonfield.Field: the designer metadata of a field; it makes the field's edit when a form is built at runtime.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;

public class Field {
	private String id;
	private String key;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/** The column type a grid shows this field with. */
	public String getType() {
		return "field";
	}

	/** The edit of this field at runtime. */
	public FieldEdit createEdit() {
		return new FieldEdit();
	}
}
