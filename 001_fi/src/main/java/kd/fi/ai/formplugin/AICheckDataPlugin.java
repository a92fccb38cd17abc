/*
 * Form plugin for a check-tools page with four buttons that all route to one click handler. The
 * btna button shows a message in the current view. The other three buttons each open a different
 * form as a modal dialog and pass this view's page id to it.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 检查应用功能插件
 *
 */
public class AICheckDataPlugin extends AbstractFormPlugin {

	@Override
	public void initialize() {
		super.initialize();
	}

	// 初始化注册监听器
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Each cast assumes the control with this key is a Button; all four register this plugin
		// as their listener, so click below receives every press.
		Button btna = (Button) getControl("btna");
		btna.addClickListener(this);

		Button btnb = (Button) getControl("btnb");
		btnb.addClickListener(this);

		Button btnc = (Button) getControl("btnc");
		btnc.addClickListener(this);

		Button btnd = (Button) getControl("btnd");
		btnd.addClickListener(this);

	}

	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Keys other than the four registered buttons fall through the switch with no action after
		// the base click runs.
		switch (key) {
		case "btna":
			String value = this.checkA();
			this.getView().showMessage(value);
			break;
		case "btnb":
			this.checkB();
			break;
		case "btnc":
			this.checkC();
			break;
		case "btnd":
			this.checkD();
			break;
		}
	}

	private void checkD() {
		FormShowParameter formShow = new FormShowParameter();
		formShow.setFormId("ai_dagoushuju");
		// The opened form receives this view's page id under the custom parameter key pageId;
		// checkC and checkB pass it the same way.
		formShow.setCustomParam("pageId", getView().getPageId());
		formShow.getOpenStyle().setShowType(ShowType.Modal);		
		getView().showForm(formShow);

	}

	private void checkC() {
		FormShowParameter formShow = new FormShowParameter();
		formShow.setFormId("ai_dapshujuxiufu");
		formShow.setCustomParam("pageId", getView().getPageId());
		formShow.getOpenStyle().setShowType(ShowType.Modal);		
		getView().showForm(formShow);

	}

	private void checkB() {
		FormShowParameter formShow = new FormShowParameter();
		formShow.setFormId("ai_autochecktool");
		formShow.setCustomParam("pageId", getView().getPageId());
		formShow.getOpenStyle().setShowType(ShowType.Modal);		
		getView().showForm(formShow);

	}

	/**
	 * Always returns the constant "no", so pressing btna always shows "no".
	 */
	private String checkA() {
		return "no";
	}

}
