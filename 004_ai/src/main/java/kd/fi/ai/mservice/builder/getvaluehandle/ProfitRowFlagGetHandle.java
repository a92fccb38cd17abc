/*
 * Decides whether a voucher entry is marked as an exchange gain/loss row. When the handler is
 * built, it fires the IsProfitOrLossRow plugin event once. If the plugin marks the entry, the
 * value is the template entry's voucher entry type id; otherwise it is 0L. Either way the result
 * is a constant, so every source row of this entry gets the same value.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.events.IsProfitOrLossRowEventArgs;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * <p>
 * 凭证是否标记损益分录处理
 * </p>
 * 
 * 
 */
public class ProfitRowFlagGetHandle extends AbstractGetValueHandle<Long> {

	/**
	 * Must be set before preCompile, because Compile passes it into the plugin event.
	 */
	private VchTplEntry vchTempEntry;

	/**
	 * Set only in Compile; getVars and GetVchFldValue rely on Compile having run, which the
	 * constructor ensures.
	 */
	private IGetValueMode<Long> valueMode;

	public ProfitRowFlagGetHandle(ISingleTaskContext taskContext, VchTplEntry vchTempEntry) {
		super(taskContext);
		this.vchTempEntry = vchTempEntry;
		preCompile();
	}

	@Override
	public void Compile() {

		IsProfitOrLossRowEventArgs eventArgs = new IsProfitOrLossRowEventArgs(taskContext, taskContext.getTemplate(), vchTempEntry);
		// Plugins may set the profit-or-loss flag on eventArgs; the decision is made once at
		// compile time, not per row.
		taskContext.getPlugProxy().FireIsProfitOrLossRow(eventArgs);
		if (!eventArgs.isProfitOrLossRow()) {
			valueMode = new ConstMode<Long>(0L);
			description = ResManager.loadKDString("插件未指定本分录为汇兑损益行", "ProfitRowFlagGetHandle_0", "fi-ai-mservice", new Object[0]);
		} else {
			valueMode = new ConstMode<Long>(vchTempEntry.getVchEntryTypeId());
			description = ResManager.loadKDString("插件指定本分录为汇兑损益行", "ProfitRowFlagGetHandle_1", "fi-ai-mservice", new Object[0]);
		}

	}

	@Override
	public List<IVariableMode> getVars() {
		return valueMode.getVars();
	}

	@Override
	public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
		return valueMode.GetValue(fldProperties, sourceRow, extRow);
	}

	private void preCompile() {
		Compile();
	}

}
