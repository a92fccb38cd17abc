// Stand-in for the platform class kd.bos.logging.LogFactory: gives a logger that prints errors to stderr; while the shell runs a task, info and errors also go to its echo.
package kd.bos.logging;

public class LogFactory {

	/** Where info and error lines also go while the shell runs a task (null: nowhere). */
	public static java.util.function.Consumer<String> echo;

	public static Log getLog(Class<?> type) {
		return getLog(type.getName());
	}

	public static Log getLog(String name) {
		return new Log() {
			public void debug(String msg) {
			}

			public void info(String format, Object... args) {
				if (echo == null)
					return;
				for (Object arg : args)
					format = format.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
				echo.accept(format);
			}

			public void error(String msg) {
				if (echo != null)
					echo.accept("ERROR " + msg);
				System.err.println("ERROR " + name + ": " + msg);
			}

			public void error(Throwable e) {
				error(String.valueOf(e), e);
			}

			public void error(String msg, Throwable e) {
				if (echo != null)
					echo.accept("ERROR " + msg);
				System.err.println("ERROR " + name + ": " + msg);
				e.printStackTrace();
			}
		};
	}
}
