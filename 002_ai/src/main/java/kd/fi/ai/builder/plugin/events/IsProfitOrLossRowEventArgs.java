/*
 * Bundles a task context with a voucher template and one of its entry rows, and carries back a
 * yes-or-no answer set by a handler.
 */
package kd.fi.ai.builder.plugin.events;

import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 表示否对凭证分录进行损益核算的事件参数
 */
public class IsProfitOrLossRowEventArgs extends SingleTaskEventArgs {
	private VCHTemplate vchTemplate;
	private VchTplEntry vchTempEntry;
	/**
	 * The constructor leaves this false, so the row counts as not profit-or-loss unless a handler
	 * calls setProfitOrLossRow(true).
	 */
	private boolean profitOrLossRow;

	/**
	 * Assigns the inherited taskContext field directly, so getTaskContext returns it without a
	 * separate setter call.
	 */
	public IsProfitOrLossRowEventArgs(ISingleTaskContext taskContext, VCHTemplate vchTemplate, VchTplEntry vchTempEntry) {
		this.taskContext = taskContext;
		this.vchTemplate = vchTemplate;
		this.vchTempEntry = vchTempEntry;
	}

	public VCHTemplate getVchTemplate() {
		return vchTemplate;
	}

	public void setVchTemplate(VCHTemplate vchTemplate) {
		this.vchTemplate = vchTemplate;
	}

	public VchTplEntry getVchTempEntry() {
		return vchTempEntry;
	}

	public void setVchTempEntry(VchTplEntry vchTempEntry) {
		this.vchTempEntry = vchTempEntry;
	}

	public boolean isProfitOrLossRow() {
		return profitOrLossRow;
	}

	public void setProfitOrLossRow(boolean profitOrLossRow) {
		this.profitOrLossRow = profitOrLossRow;
	}
}
