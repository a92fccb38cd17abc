// Stand-in for the platform's scheduler: the shell command "task <class> [json params]": creates the task by name, runs it with the request context and prints what it logs (a finance data check: its answer and the results it saved).
package host;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class TaskCommand implements Shell.Command {

	private final PrintStream out;

	public TaskCommand(PrintStream out) {
		this.out = out;
	}

	@Override
	public void run(String args) throws Exception {
		String[] words = args.trim().split("\\s+", 2);
		if (words[0].isEmpty()) {
			out.println("usage: task <class> [json params]");
			return;
		}
		Object task = Class.forName(words[0]).getDeclaredConstructor().newInstance();
		Map<String, Object> params = words.length > 1 ? JSON.parseObject(words[1]) : new java.util.HashMap<>();
		LogFactory.echo = line -> out.println("  " + line);
		try {
			if (task instanceof FIDataCheckTask) { // a data check of the finance apps: its answer and the results it saved
				List<String> before = FIDataCheckUtil.getResults();
				out.println("  check " + (((FIDataCheckTask) task).execute() ? "passed" : "failed"));
				for (String result : FIDataCheckUtil.getResults().subList(before.size(), FIDataCheckUtil.getResults().size()))
					out.println("  result " + result);
			} else
				((AbstractTask) task).execute(RequestContext.get(), params);
		} finally {
			LogFactory.echo = null;
		}
		out.println("task done: " + words[0]);
	}
}
