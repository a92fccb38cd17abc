// Stand-in for the platform class kd.bos.logging.Log: a logger; debug and info print nothing, errors go to stderr.
package kd.bos.logging;

public interface Log {

	void debug(String msg);

	void info(String format, Object... args);

	void error(String msg);

	void error(Throwable e);

	void error(String msg, Throwable e);
}
