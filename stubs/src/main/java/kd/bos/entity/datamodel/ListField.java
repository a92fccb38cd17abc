// Stand-in for the platform class kd.bos.entity.datamodel.ListField: a field a list queries for its columns.
package kd.bos.entity.datamodel;

public class ListField {
	private String fieldName;

	public ListField(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
