// Stand-in for the platform class kd.bos.form.events.OnGetControlArgs: lets a plug-in supply the control for a key.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {
	private final String key;
	private Control control;

	public OnGetControlArgs(Object source, String key, Control control) {
		super(source);
		this.key = key;
		this.control = control;
	}

	public String getKey() {
		return key;
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control control) {
		this.control = control;
	}
}
