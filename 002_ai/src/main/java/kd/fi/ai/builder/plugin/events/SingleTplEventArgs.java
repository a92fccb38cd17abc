/*
 * Base event args holding one template context; BuildBillFilterEventArgs and InitBillInfoEventArgs
 * inherit it and add their own data.
 */
package kd.fi.ai.builder.plugin.events;

import kd.fi.ai.builder.ISingleTplContext;

public class SingleTplEventArgs {
	protected ISingleTplContext tplContext;

	public ISingleTplContext getTplContext() {
		return tplContext;
	}

	public void setTplContext(ISingleTplContext tplContext) {
		this.tplContext = tplContext;
	}
}
