// Stand-in for the platform class kd.bos.form.control.Control: a control of an open form, found by key; it passes its clicks to the listeners registered on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
	protected String key;
	protected IFormView view;
	protected final List<ClickListener> clickListeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	private kd.bos.dataentity.entity.LocaleString caption;

	public kd.bos.dataentity.entity.LocaleString getCaption() {
		return caption;
	}

	public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
		this.caption = caption;
	}

	public void addClickListener(ClickListener listener) {
		if (!clickListeners.contains(listener))
			clickListeners.add(listener);
	}

	/** The user clicks this control: beforeClick (which may cancel), then click. */
	public void click() {
		BeforeClickEvent before = new BeforeClickEvent(this);
		for (ClickListener listener : new ArrayList<>(clickListeners))
			listener.beforeClick(before);
		if (before.isCancel())
			return;
		EventObject evt = new EventObject(this);
		for (ClickListener listener : new ArrayList<>(clickListeners))
			listener.click(evt);
	}

	public void setVisible(boolean visible) {
		view.setVisible(visible, key);
	}

	public void setEnable(boolean enable) {
		view.setEnable(enable, key);
	}
}
