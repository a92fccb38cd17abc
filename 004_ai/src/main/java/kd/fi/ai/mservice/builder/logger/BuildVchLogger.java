/*
 * Implements IBuildVchLogger so that no message or exception is ever recorded. Every overload
 * drops its extra context, such as the account book, source bill, template name, task id and
 * source bill id, and forwards only the message or throwable to one of the single-argument info,
 * warn or error methods. Giving those base methods a body would turn on output for every overload
 * at once.
 */
package kd.fi.ai.mservice.builder.logger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.IBuildVchLogger;

public class BuildVchLogger implements IBuildVchLogger {

	private static Log log = LogFactory.getLog(BuildVchLogger.class);

	public static final boolean enable = false;

	// Logging is disabled; all overloads end in the no-op base methods
	public BuildVchLogger(String transId) {
	}

	/**
	 * Target of every info overload; its empty body discards the text.
	 */
	@Override
	public void info(String message) {
	}

	public void warn(String message) {
	}

	/**
	 * Target of the message-form error overloads.
	 */
	public void error(String message) {
	}

	/**
	 * Target of the throwable error overloads; stack traces are not kept.
	 */
	@Override
	public void error(Throwable exp) {
	}

	/**
	 * The account book id is ignored.
	 */
	@Override
	public void info(long acctBookId, String message) {
		this.info(message);
	}

	public void warn(long acctBookId, String message) {
		this.warn(message);
	}

	public void error(long acctBookId, String message) {
		this.error(message);
	}

	public void error(long acctBookId, Throwable exp) {
		this.error(exp);
	}

	/**
	 * The source bill and template name are ignored; only the message passes on.
	 */
	@Override
	public void info(long acctBookId, String sourceBill, String tplName, String message) {
		this.info(message);
	}

	@Override
	public void warn(long acctBookId, String sourceBill, String tplName, String message) {
		this.warn(message);
	}

	@Override
	public void error(long acctBookId, String sourceBill, String tplName, String message) {
		this.error(message);
	}

	@Override
	public void error(long acctBookId, String sourceBill, String tplName, Throwable exp) {
		this.error(exp);
	}

	/**
	 * The task id is ignored as well.
	 */
	@Override
	public void info(String taskId, long acctBookId, String sourceBill, String tplName, String message) {
		this.info(message);
	}

	@Override
	public void warn(String taskId, long acctBookId, String sourceBill, String tplName, String message) {
		this.warn(message);
	}

	@Override
	public void error(String taskId, long acctBookId, String sourceBill, String tplName, String message) {
		this.error(message);
	}

	@Override
	public void error(String taskId, long acctBookId, String sourceBill, String tplName, Throwable exp) {
		this.error(exp);
	}

	/**
	 * The source bill id is dropped too.
	 */
	@Override
	public void info(String taskId, long acctBookId, String sourceBill, String tplName, String sourceBillId,
			String message) {
		this.info(message);
	}

	@Override
	public void warn(String taskId, long acctBookId, String sourceBill, String tplName, String sourceBillId,
			String message) {
		this.warn(message);
	}

	@Override
	public void error(String taskId, long acctBookId, String sourceBill, String tplName, String sourceBillId,
			String message) {
		this.error(message);
	}

	@Override
	public void error(String taskId, long acctBookId, String sourceBill, String tplName, String sourceBillId,
			Throwable exp) {
		this.error(exp);
	}

}
