// Stand-in for the platform class kd.bos.metadata.entity.commonfield.TextField: the designer metadata of a text field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

public class TextField extends Field {
	private int maxLength;
	private int minLength;

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	/**
	 * Ignored here, unlike the platform's field.
	 */
	public void setEditStyle(int editStyle) {
	}

	@Override
	public String getType() {
		return "text";
	}

	@Override
	public FieldEdit createEdit() {
		return new TextEdit();
	}
}
