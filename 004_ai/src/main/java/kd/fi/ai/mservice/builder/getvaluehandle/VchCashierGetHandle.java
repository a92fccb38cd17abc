/*
 * Compiles with a blank name, so GetVchFldValue returns the default value. When the template names
 * a payment status field, AutoModes for payment status and payer are built. getVars reports only
 * their variables, not the parent's.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.AutoMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 出纳
 * 
 *
 */
public class VchCashierGetHandle extends SourceFieldGetHandle<Long> {
	private AutoMode<Long> paymentstatus;
	private AutoMode<Long> payer;

	public VchCashierGetHandle(ISingleTaskContext taskContext, VCHTemplate template, Long defValue) {
		super(taskContext, "", defValue);
		if (StringUtils.isNotBlank(template.getPaymentstatus())) {
			paymentstatus = new AutoMode<Long>(taskContext, template.getPaymentstatus());
			payer = new AutoMode<Long>(taskContext, template.getPayer());
		}
	}

	@Override
	public List<IVariableMode> getVars() {
		List<IVariableMode> vars = new ArrayList<IVariableMode>();
		// payer is created only together with paymentstatus, so this one check covers both.
		if (paymentstatus != null) {
			vars.addAll(paymentstatus.getVars());
			vars.addAll(payer.getVars());
		}
		return vars;
	}
}
