/*
 * List plugin whose filterContainerInit handler is empty, so the filter container keeps whatever
 * the base list plugin sets up.
 */
package kd.fi.ai.formplugin;

import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 *
 * 算法配置列表插件 
 *
 */
public class AiStandardeventList extends AbstractListPlugin implements FilterContainerInitListener {

	@Override
	public void filterContainerInit(FilterContainerInitEvent event) {
	}
}
