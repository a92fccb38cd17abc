/*
 * Base event args holding one task context; IsProfitOrLossRowEventArgs sets this field directly in
 * its constructor.
 */
package kd.fi.ai.builder.plugin.events;

import kd.fi.ai.builder.ISingleTaskContext;

public class SingleTaskEventArgs {
	protected ISingleTaskContext taskContext;

	public ISingleTaskContext getTaskContext() {
		return taskContext;
	}

	public void setTaskContext(ISingleTaskContext taskContext) {
		this.taskContext = taskContext;
	}
}
