// Stand-in for the platform class kd.bos.metadata.form.control.FieldAp: the designer metadata of a field's place on a form.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
	private Field field;

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	/**
	 * This and the setters below are ignored here, unlike the platform.
	 */
	public void setFireUpdEvt(Boolean fireUpdEvt) {
	}

	public void setBackColor(String backColor) {
	}

	public void setLabelDirection(String labelDirection) {
	}

	public void setAutoTextWrap(boolean autoTextWrap) {
	}

	public void setAutoWrap(boolean autoWrap) {
	}

	/** The field's edit, under this key. */
	@Override
	public Control buildRuntimeControl() {
		FieldEdit edit = field == null ? new FieldEdit() : field.createEdit();
		edit.setKey(getKey());
		edit.setCaption(getName());
		return edit;
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> map = super.createControl();
		map.put("type", field == null ? "field" : field.getType());
		return map;
	}
}
