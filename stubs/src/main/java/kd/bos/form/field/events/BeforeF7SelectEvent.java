// Stand-in for the platform class kd.bos.form.field.events.BeforeF7SelectEvent: an F7 list about to open for a base data field; listeners may filter or cancel it.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
	private final int row;
	private final FormShowParameter formShowParameter;
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, int row, FormShowParameter formShowParameter) {
		super(source);
		this.row = row;
		this.formShowParameter = formShowParameter;
	}

	public int getRow() {
		return row;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
