// Stand-in for the platform class kd.bos.form.field.TimeRangeEdit: a time range edit over two time fields.
package kd.bos.form.field;

public class TimeRangeEdit extends FieldEdit {
	private String startDateFieldKey;
	private String endDateFieldKey;

	public String getStartDateFieldKey() {
		return startDateFieldKey;
	}

	public void setStartDateFieldKey(String startDateFieldKey) {
		this.startDateFieldKey = startDateFieldKey;
	}

	public String getEndDateFieldKey() {
		return endDateFieldKey;
	}

	public void setEndDateFieldKey(String endDateFieldKey) {
		this.endDateFieldKey = endDateFieldKey;
	}
}
