/*
 * Holds the per-bill state of one generation pass: flags that tell later steps to skip the
 * business voucher or the GL voucher, a marker for an exception raised while running a template,
 * debit and credit totals, and the new and the historical business voucher. It also keeps the
 * first template row with its properties, a map of DapTracker objects, a TplGroupCompiler and a
 * link back to its SingleTaskResult. Nothing here computes a value; callers fill the fields
 * through setters and read them back.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.DapTracker;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
    @Description : 集合模板生成单个生成结果
 */
public class SingleBillResult {

	/**
	 * Back-reference to the task-level result; null until setTaskResult is called.
	 */
	private SingleTaskResult taskResult;	
	
	// 跳过生成业务凭证
	private boolean skipBuildBizVch = false;
	
	// 跳过生成总账凭证
	private boolean skipBuildGLVch = false;
	
	// 单条凭证模板执行过程中，是否出现过异常
	private boolean exStatus = false;
	
	/**
	 * Both totals start null, so a reader must check for null before doing arithmetic.
	 */
	private BigDecimal totalDebit;
	
	private BigDecimal totalCredit;
	
	private TplGroupCompiler tplGroupCompiler;
	
	/**
	 * Voucher built in this pass, kept next to histBizVoucher so both can be read from the same
	 * result.
	 */
	private BizVoucher newBizVoucher;
	// 历史业务凭证 -- 原始业务凭证
	private BizVoucher histBizVoucher;
	
	// 保存第一凭证模版的分录行数据
	private DynamicObject firstRow;
	/**
	 * Starts as an empty map so callers can put into it at once; setFirstRowProps swaps in the
	 * caller's map instead of copying entries.
	 */
	private Map<String, DynamicProperty> firstRowProps = new HashMap<>();
	
	/**
	 * Starts empty and the getter hands out this same map, so puts made by callers land here
	 * directly.
	 */
	private Map<Long, DapTracker> dapTrackers = new HashMap<>();
	

	public SingleTaskResult getTaskResult() {
		return taskResult;
	}

	public void setTaskResult(SingleTaskResult taskResult) {
		this.taskResult = taskResult;
	}

	public boolean isSkipBuildBizVch() {
		return skipBuildBizVch;
	}

	public void setSkipBuildBizVch(boolean skipBuildBizVch) {
		this.skipBuildBizVch = skipBuildBizVch;
	}

	public boolean isSkipBuildGLVch() {
		return skipBuildGLVch;
	}

	public void setSkipBuildGLVch(boolean skipBuildGLVch) {
		this.skipBuildGLVch = skipBuildGLVch;
	}

	public boolean isExStatus() {
		return exStatus;
	}

	public void setExStatus(boolean exStatus) {
		this.exStatus = exStatus;
	}

	public BigDecimal getTotalDebit() {
		return totalDebit;
	}

	public void setTotalDebit(BigDecimal totalDebit) {
		this.totalDebit = totalDebit;
	}

	public BigDecimal getTotalCredit() {
		return totalCredit;
	}

	public void setTotalCredit(BigDecimal totalCredit) {
		this.totalCredit = totalCredit;
	}

	public BizVoucher getNewBizVoucher() {
		return newBizVoucher;
	}

	public void setNewBizVoucher(BizVoucher bizVoucher) {
		this.newBizVoucher = bizVoucher;
	}

	public BizVoucher getHistBizVoucher() {
		return histBizVoucher;
	}

	public void setHistBizVoucher(BizVoucher histBizVoucher) {
		this.histBizVoucher = histBizVoucher;
	}

	public TplGroupCompiler getTplGroupCompiler() {
		return tplGroupCompiler;
	}

	public void setTplGroupCompiler(TplGroupCompiler tplGroupCompiler) {
		this.tplGroupCompiler = tplGroupCompiler;
	}
	
	public DynamicObject getFirstRow() {
		return firstRow;
	}

	public void setFirstRow(DynamicObject firstRow) {
		this.firstRow = firstRow;
	}

	public Map<String, DynamicProperty> getFirstRowProps() {
		return firstRowProps;
	}

	public void setFirstRowProps(Map<String, DynamicProperty> firstRowProps) {
		this.firstRowProps = firstRowProps;
	}

	public Map<Long, DapTracker> getDapTrackers() {
		return dapTrackers;
	}

	public void setDapTrackers(Map<Long, DapTracker> dapTrackers) {
		this.dapTrackers = dapTrackers;
	}
}
