// Stand-in for the platform class kd.bos.threads.impl.RequestContextRunnable: runs a task with the given request context set on the running thread.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {

	private final Runnable task;
	private final RequestContext ctx;

	public RequestContextRunnable(Runnable task, RequestContext ctx) {
		this.task = task;
		this.ctx = ctx;
	}

	@Override
	public void run() {
		RequestContext.set(ctx);
		task.run();
	}
}
