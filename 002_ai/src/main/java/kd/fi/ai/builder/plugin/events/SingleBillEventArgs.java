/*
 * Base event args holding a single bill context in a protected field that subclasses may assign
 * directly.
 */
package kd.fi.ai.builder.plugin.events;

import kd.fi.ai.builder.ISingleBillContext;

public class SingleBillEventArgs {
	protected ISingleBillContext billContext;

	public ISingleBillContext getBillContext() {
		return billContext;
	}

	public void setBillContext(ISingleBillContext taskContext) {
		this.billContext = taskContext;
	}
}
