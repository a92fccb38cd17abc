/*
 * Compiles one business group of a voucher template: it builds the group's data filter handler,
 * then compiles each of the group's entries into a TplEntryCompiler, and reports success when at
 * least one entry compiled.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.CheckGroupFilterHandle;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

public class TplGroupCompiler extends AbstractCompiler {

	private VchTplBizGroup vchTempBizGroup;
	private CheckGroupFilterHandle checkGroupFilterHandle;
	private List<TplEntryCompiler> tplEntryCompilers = new ArrayList<>();

	public TplGroupCompiler(ISingleTaskContext taskContext, VchTplBizGroup vchTempBizGroup) {
		super(taskContext);
		this.vchTempBizGroup = vchTempBizGroup;
	}

	public VchTplBizGroup getVchTempBizGroup() {
		return vchTempBizGroup;
	}

	public CheckGroupFilterHandle getCheckGroupFilterHandle() {
		return checkGroupFilterHandle;
	}

	public List<TplEntryCompiler> getTplEntryCompilers() {
		return tplEntryCompilers;
	}

	/**
	 * With no entries the count 0 is not below 0, so an empty group fails; with four entries and
	 * one error, 1 is below 4 and the group succeeds.
	 */
	public boolean isCompileSuccess() {
		int failVchEntryCount = 0;
		for (TplEntryCompiler tplEntryCompiler : tplEntryCompilers) {
			if (tplEntryCompiler.isCompileError()) {
				failVchEntryCount++;
			}
		}

		// the group fails only when none of its entries compiled
		if (failVchEntryCount >= tplEntryCompilers.size()) {
			return false;
		}
		return true;
	}

	/**
	 * Relies on checkGroupFilterHandle, which DoCompolier assigns, so it must follow compilation.
	 */
	@Override
	protected void DoParseFields() {
		super.DoParseFields();
		BuildHelper.AddVarsToFldList(selectedFields, checkGroupFilterHandle.getVars());
	}

	@Override
	protected void DoCompolier() {
		// oriExp holds the plain expression; a structured condition replaces expression with the
		// full formula built against the source entity type, and the handler receives both.
		String expression = vchTempBizGroup.getFilterSet().getExpression();
		String oriExp = expression;
		if (vchTempBizGroup.getFilterSet().getFilterCondition() != null) {
			expression = vchTempBizGroup.getFilterSet().buildFullFormula(taskContext.getSrcEntityType());
		}

		this.checkGroupFilterHandle = new CheckGroupFilterHandle(taskContext, expression, oriExp);
		String logMessage = String.format(ResManager.loadKDString("业务分组数据筛选规则：%s", "TplGroupCompiler_0", "fi-ai-mservice", new Object[0]), checkGroupFilterHandle.getDescription());
		WriteInfoLog(logMessage);

		// Entries are compiled eagerly and kept in the group's own order.
		for (VchTplEntry vchTempEntry : vchTempBizGroup.getVchEntrys()) {
			TplEntryCompiler tplEntryCompiler = new TplEntryCompiler(taskContext, vchTempEntry);
			tplEntryCompiler.Compolier();
			tplEntryCompilers.add(tplEntryCompiler);
		}
	}

}
