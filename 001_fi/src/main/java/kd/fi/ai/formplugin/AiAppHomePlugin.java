/*
 * When the app home page creates its data, it loads the ai_index form inside this page's
 * flexcontainer control instead of opening a separate page.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 云会计引擎应用的主页
 *
 */
public class AiAppHomePlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameEdit = new FormShowParameter();
		parameEdit.setFormId("ai_index");
		// The container key must match a control on this page for the embedded form to appear.
		parameEdit.getOpenStyle().setTargetKey("flexcontainer");
		// 通过关键字ShowType.InContainer设置打开方式
		parameEdit.getOpenStyle().setShowType(ShowType.InContainer);
		getView().showForm(parameEdit);
	}
}
