/*
 * Form plugin that switches off the data-change check on close and keeps default data binding.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BuildReportEdit extends AbstractFormPlugin {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
