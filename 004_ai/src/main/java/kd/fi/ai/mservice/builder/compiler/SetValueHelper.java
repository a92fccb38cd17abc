/*
 * Creates and keeps one instance of each voucher field set-handle, all built from the task
 * context, task result and TplCompiler passed to the constructor. The constructor reads the
 * organisation's biz-voucher flag before creating the handles, because that flag decides whether a
 * BizAssistSetHandle is built at all. Every handle is created eagerly, and each getter returns
 * that same instance every time. Only the attachment handle and the header and entry expand-value
 * handles have setters that let a caller replace them after construction.
 */
package kd.fi.ai.mservice.builder.compiler;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.setvaluehandle.AccountSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.AmountSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.AttachmentSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.BizAssistSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.CreatorSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.CreditTotalSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.DebitTotalSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.ExplanationSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.QtySetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.SetEntryExpandValueHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.SetHeaderExpandValueHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.VchDateSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.VchDescriptionSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.VchHeadConstSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.VchTypeSetHandle;

public class SetValueHelper {
	/**
	 * These three references are kept so that CreateFldHandles can pass the same context, result
	 * and compiler to every handle it builds.
	 */
	private ISingleTaskContext taskContext;
	private SingleTaskResult taskResult;
	private TplCompiler tplCompiler;
	private VchHeadConstSetHandle vchConstHandle;
	private VchTypeSetHandle vchTypeHandle;
	private VchDateSetHandle vchDateHandle;
	private CreditTotalSetHandle creditTotalHandle;
	private DebitTotalSetHandle debitTotalHandle;
	private AccountSetHandle accoutHandle;
	private BizAssistSetHandle bizAssistSetHandle;
	private AmountSetHandle amountHandle;
	private QtySetHandle qtyHandle;
	private ExplanationSetHandle explanationHandle;
	private VchDescriptionSetHandle vchDescriptionSetHandle;
	private CreatorSetHandle creatorSetHandle;
	private AttachmentSetHandle attachmentHandle;
	private SetHeaderExpandValueHandle setHeaderExpandValueHandle;
	private SetEntryExpandValueHandle setEntryExpandValueHandle;

	/**
	 * Holds false until the constructor overwrites it from the task context.
	 */
	private boolean isBizVoucher = false;

	public SetValueHelper(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
		this.taskContext = taskContext;
		this.taskResult = taskResult;
		this.tplCompiler = tplCompiler;

		// This must run before CreateFldHandles. If the two lines were swapped, the flag would
		// still be false when the handles are built, and bizAssistSetHandle would never be
		// created.
		this.isBizVoucher = taskContext.isEnableBizVoucherByOrg();
		CreateFldHandles();
	}

	/**
	 * Builds each handle once with the same three shared references. Every other field is assigned
	 * unconditionally, but the biz-assist handle is built only when isBizVoucher is true.
	 */
	private void CreateFldHandles() {
		vchConstHandle = new VchHeadConstSetHandle(taskContext, taskResult, tplCompiler);
		vchDescriptionSetHandle = new VchDescriptionSetHandle(taskContext, taskResult, tplCompiler);
		vchTypeHandle = new VchTypeSetHandle(taskContext, taskResult, tplCompiler);
		vchDateHandle = new VchDateSetHandle(taskContext, taskResult, tplCompiler);
		creditTotalHandle = new CreditTotalSetHandle(taskContext, taskResult, tplCompiler);
		debitTotalHandle = new DebitTotalSetHandle(taskContext, taskResult, tplCompiler);
		accoutHandle = new AccountSetHandle(taskContext, taskResult, tplCompiler);
		// When the organisation has not enabled biz vouchers, bizAssistSetHandle is left null.
		if (isBizVoucher) {
			bizAssistSetHandle = new BizAssistSetHandle(taskContext, taskResult, tplCompiler);
		}
		amountHandle = new AmountSetHandle(taskContext, taskResult, tplCompiler);
		qtyHandle = new QtySetHandle(taskContext, taskResult, tplCompiler);
		explanationHandle = new ExplanationSetHandle(taskContext, taskResult, tplCompiler);

		attachmentHandle = new AttachmentSetHandle(taskContext, taskResult, tplCompiler);
		creatorSetHandle = new CreatorSetHandle(taskContext, taskResult, tplCompiler);

		setHeaderExpandValueHandle = new SetHeaderExpandValueHandle(taskContext, taskResult, tplCompiler);
		setEntryExpandValueHandle = new SetEntryExpandValueHandle(taskContext, taskResult, tplCompiler);
	}

	public VchTypeSetHandle getVchTypeHandle() {
		return vchTypeHandle;
	}

	public VchDateSetHandle getVchDateHandle() {
		return vchDateHandle;
	}

	public VchHeadConstSetHandle getVchConstHandle() {
		return vchConstHandle;
	}

	public CreditTotalSetHandle getCreditTotalHandle() {
		return creditTotalHandle;
	}

	public DebitTotalSetHandle getDebitTotalHandle() {
		return debitTotalHandle;
	}

	public AccountSetHandle getAccoutHandle() {
		return accoutHandle;
	}

	public AmountSetHandle getAmountHandle() {
		return amountHandle;
	}

	public QtySetHandle getQtyHandle() {
		return qtyHandle;
	}

	public ExplanationSetHandle getExplanationHandle() {
		return explanationHandle;
	}

	public VchDescriptionSetHandle getVchDescriptionSetHandle() {
		return vchDescriptionSetHandle;
	}

	public AttachmentSetHandle getAttachmentHandle() {
		return attachmentHandle;
	}

	/**
	 * After a replacement, getAttachmentHandle returns the new handle. Nothing in this class keeps
	 * the old handle or its state.
	 */
	public void setAttachmentHandle(AttachmentSetHandle attachmentHandle) {
		this.attachmentHandle = attachmentHandle;
	}

	public CreatorSetHandle getCreatorSetHandle() {
		return creatorSetHandle;
	}

	public SetHeaderExpandValueHandle getSetHeaderExpandValueHandle() {
		return setHeaderExpandValueHandle;
	}

	/**
	 * This replaces the handle built in CreateFldHandles; the replacement is not rebuilt from this
	 * helper's own context, result and compiler.
	 */
	public void setSetHeaderExpandValueHandle(SetHeaderExpandValueHandle setHeaderExpandValueHandle) {
		this.setHeaderExpandValueHandle = setHeaderExpandValueHandle;
	}

	public SetEntryExpandValueHandle getSetEntryExpandValueHandle() {
		return setEntryExpandValueHandle;
	}

	public void setSetEntryExpandValueHandle(SetEntryExpandValueHandle setEntryExpandValueHandle) {
		this.setEntryExpandValueHandle = setEntryExpandValueHandle;
	}

	/**
	 * Returns null when isEnableBizVoucherByOrg was false at construction, so callers must check
	 * before using the result.
	 */
	public BizAssistSetHandle getBizAssistSetHandle() {
		return bizAssistSetHandle;
	}
}
