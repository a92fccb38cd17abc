// Stand-in for the platform class kd.bos.form.field.FieldEdit: the edit of a field of the form's model (its key is the field's name).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	private boolean mustInput;

	public String getFieldKey() {
		return key;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	/** Locks or unlocks the field in one entry row (style is the client's lock style). */
	public void setEnable(String style, boolean enable, int row) {
		view.setEnable(enable, row, key);
	}
}
