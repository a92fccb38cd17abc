// Stand-in for the platform class kd.bos.threads.ThreadPools: makes thread pools in this process; each task runs with the submitter's request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadPools {

	public static ThreadPool newFixedThreadPool(String name, int size) {
		ExecutorService executor = Executors.newFixedThreadPool(size, daemons(name));
		return new ThreadPool() {
			public void execute(Runnable task) {
				executor.execute(new RequestContextRunnable(task, RequestContextCreator.createForThreadPool()));
			}

			public <T> Future<T> submit(Callable<T> task) {
				RequestContext ctx = RequestContextCreator.createForThreadPool();
				return executor.submit(() -> {
					RequestContext.set(ctx);
					return task.call();
				});
			}
		};
	}

	/** Runs the task once on a new thread of its own. */
	public static void executeOnce(String name, Runnable task) {
		daemons(name).newThread(new RequestContextRunnable(task, RequestContextCreator.createForThreadPool())).start();
	}

	private static ThreadFactory daemons(String name) {
		AtomicInteger count = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}
}
