/*
 * Sets the status field of an event model group to "C" whenever a save operation is about to run,
 * before the save proceeds.
 */
package kd.fi.ai.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 会计事件模型分组编辑界面（分组编辑界面）
 */
public class AiEventGroupEdit  extends AbstractBillPlugIn {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Save) {
			this.getModel().setValue("status", "C");
		}
	}
	
}
