// Stand-in for the platform class kd.bos.logging.LogFactory: gives a logger that prints errors to stderr and nothing below.
package kd.bos.logging;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		return getLog(type.getName());
	}

	public static Log getLog(String name) {
		return new Log() {
			public void debug(String msg) {
			}

			public void info(String format, Object... args) {
			}

			public void error(String msg) {
				System.err.println("ERROR " + name + ": " + msg);
			}

			public void error(Throwable e) {
				error(String.valueOf(e), e);
			}

			public void error(String msg, Throwable e) {
				System.err.println("ERROR " + name + ": " + msg);
				e.printStackTrace();
			}
		};
	}
}
