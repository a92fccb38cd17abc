/*
 * Turns one voucher template into a tree of compiled value handlers for a single task. DoCompolier
 * builds the head-level handlers for voucher type, voucher and business dates, reference text,
 * cashier, attachment count, creator and the template filter. It then compiles each business group
 * through TplGroupCompiler and indexes the resulting entry compilers by entry id. DoParseFields
 * afterwards gathers the variables each handler needs into the shared selectedFields list, so it
 * depends on those handlers already existing. isCompileSuccess judges the whole template from its
 * groups' results.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.bos.util.StringUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.CheckVchTemplateFilterHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ExplanationGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.GetValueHandleFactory;
import kd.fi.ai.mservice.builder.getvaluehandle.VchAttachmentGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchCashierGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchCreatorGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchTypeGetHandle;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.util.FieldReplaceUtil;

public class TplCompiler extends AbstractCompiler {
	
	private VCHTemplate vchTemplate;
	private VchTypeGetHandle vchTypeGetHandle;
	private VchExpireDateGetHandle vchDateGetHandle;
	private VchExpireDateGetHandle bizDateGetHandle;
	private ExplanationGetHandle referenceGetHandle;
	private VchAttachmentGetHandle vchAttachmentGetHandle;
	private CheckVchTemplateFilterHandle checkVchTemplateFilterHandle;
	private VchCreatorGetHandle vchCreatorGetHandle;
	/**
	 * Stays null until an entry with an expression-based account is found, which is why its getter
	 * substitutes an empty list.
	 */
	private List<AccountGetHandle> accountGetHandles;
	/**
	 * Filled in the order of the template's business groups, one compiler per group.
	 */
	private List<TplGroupCompiler> tplGroupCompilers = new ArrayList<>();
	/**
	 * Keyed by template entry id across all groups; an id seen twice keeps only the compiler added
	 * last.
	 */
	private Map<String, TplEntryCompiler> tplEntryCompilers = new HashMap<>();
	private VchCashierGetHandle cashierGetHandle;
	/**
	 * Handlers for extension fields, keyed by field name; DoCompolier only adds head-sorted fields
	 * here.
	 */
	private Map<String, AbstractGetValueHandle<?>> expandMap = new HashMap<>();

	public TplCompiler(ISingleTaskContext taskContext, VCHTemplate vchTemplate) {
		super(taskContext);
		this.vchTemplate = vchTemplate;
	}

	public VCHTemplate getVchTemplate() {
		return vchTemplate;
	}

	public VchTypeGetHandle getVchTypeGetHandle() {
		return vchTypeGetHandle;
	}

	public VchExpireDateGetHandle getVchDateGetHandle() {
		return vchDateGetHandle;
	}

	public VchExpireDateGetHandle getBizDateGetHandle() {
		return bizDateGetHandle;
	}

	public ExplanationGetHandle getReferenceGetHandle() {
		return referenceGetHandle;
	}

	public List<TplGroupCompiler> getTplGroupCompilers() {
		return tplGroupCompilers;
	}


	public Map<String, TplEntryCompiler> getTplEntryCompilers() {
		return tplEntryCompilers;
	}

	/**
	 * The substitute empty list is created fresh on each call and is not stored, so adding to it
	 * does not register a handler.
	 */
	public List<AccountGetHandle> getAccountGetHandle() {
		if(accountGetHandles == null) { return new ArrayList<>(); }
		return accountGetHandles;
	}

	public VchCashierGetHandle getCashierGetHandle() {
		return cashierGetHandle;
	}

	/**
	 * With no groups the error is logged and reported, and the method still returns false, because
	 * a fail count of 0 is not less than a size of 0.
	 */
	public boolean isCompileSuccess() {
		if (tplGroupCompilers.size() == 0) {
			String message = String.format(ResManager.loadKDString("凭证模板:%1$s--%2$s 未配置业务分组！", "TplCompiler_0", "fi-ai-mservice", new Object[0]), vchTemplate.getBillNo(), vchTemplate.getDescription());
			WriteErrorLog(message);
			addErrorReport(VoucherCheckItem.Template, message);
		}
		// For example, three groups with two failing give 2, which is below 3, so the template
		// succeeds; all three failing gives 3 and it fails.
		int failVchGroupCount = 0;
		for (TplGroupCompiler tplGroupCompiler : tplGroupCompilers) {
			if (!tplGroupCompiler.isCompileSuccess()) {
				failVchGroupCount++;
			}
		}

		// the template fails only when none of its groups compiled
		if (failVchGroupCount >= tplGroupCompilers.size()) {
			return false;
		}

		return true;
	}

	/**
	 * Dereferences every head handler, so it needs DoCompolier to have run first; before that the
	 * handles are null.
	 */
	@Override
	protected void DoParseFields() {
		super.DoParseFields();
		
		BuildHelper.AddVarsToFldList(selectedFields, vchTypeGetHandle.getVars());
		BuildHelper.AddVarsToFldList(selectedFields, vchDateGetHandle.getVars());
		BuildHelper.AddVarsToFldList(selectedFields, bizDateGetHandle.getVars());
		BuildHelper.AddVarsToFldList(selectedFields, referenceGetHandle.getVars());
		BuildHelper.AddVarsToFldList(selectedFields, checkVchTemplateFilterHandle.getVars());
		BuildHelper.AddVarsToFldList(selectedFields, vchAttachmentGetHandle.getVars());
		BuildHelper.AddVarsToFldList(selectedFields, cashierGetHandle.getVars());
		BuildHelper.AddVarsToFldList(selectedFields, vchCreatorGetHandle.getVars());
		// The getter never returns null, so this check always passes and the loop simply does
		// nothing when no account expressions were collected.
		if (getAccountGetHandle() != null) {
			for (AccountGetHandle handle : getAccountGetHandle()) {
				BuildHelper.AddVarsToFldList(selectedFields, handle.getVars());
			}
		}
		// Extension handlers contribute their variables too, whether DoCompolier added them or
		// setExpandMap installed them.
		for(Map.Entry<String,AbstractGetValueHandle<?>> expandGetHandle : expandMap.entrySet()) {
			BuildHelper.AddVarsToFldList(selectedFields, expandGetHandle.getValue().getVars());
		}
	}

	public Map<String, AbstractGetValueHandle<?>> getExpandMap() {
		return expandMap;
	}

	/**
	 * Replaces the map outright; a later DoCompolier adds its head fields to the map set here
	 * rather than to the original one.
	 */
	public void setExpandMap(Map<String, AbstractGetValueHandle<?>> expandMap) {
		this.expandMap = expandMap;
	}

	/**
	 * Runs the base compilation first, then assigns the handlers in a fixed order, logging each
	 * rule's description as it is built so the log mirrors the template setup.
	 */
	@Override
	protected void DoCompolier() {
		super.DoCompolier();

		this.vchTypeGetHandle = new VchTypeGetHandle(taskContext, vchTemplate.getVchTypesSet());
		String logMessage = String.format(ResManager.loadKDString("凭证类型取值规则：%s", "TplCompiler_2", "fi-ai-mservice", new Object[0]), this.vchTypeGetHandle.getDescription());
		WriteInfoLog(logMessage);

		this.vchDateGetHandle = new VchExpireDateGetHandle(taskContext, vchTemplate.getVchDateSet2());
		logMessage = String.format(ResManager.loadKDString("凭证日期取值规则：%s", "TplCompiler_3", "fi-ai-mservice", new Object[0]), this.vchDateGetHandle.getDescription());
		WriteInfoLog(logMessage);

		this.bizDateGetHandle = new VchExpireDateGetHandle(taskContext, vchTemplate.getBizDateSet2());
		logMessage = String.format(ResManager.loadKDString("业务日期取值规则：%s", "TplCompiler_4", "fi-ai-mservice", new Object[0]), this.bizDateGetHandle.getDescription());
		WriteInfoLog(logMessage);

		this.referenceGetHandle = new ExplanationGetHandle(taskContext, vchTemplate.getReferenceSet(), null);
		logMessage = String.format(ResManager.loadKDString("参考消息值规则：%s", "TplCompiler_5", "fi-ai-mservice", new Object[0]), this.referenceGetHandle.getDescription());
		WriteInfoLog(logMessage);
		
		// The cashier handler gets the whole template rather than one setting, and, unlike the
		// others, its rule is not logged.
		this.cashierGetHandle = new VchCashierGetHandle(taskContext, vchTemplate, 0L);
		// Both stay null when the template has no filter set, and the filter handler is then built
		// from null expressions.
		String expression = null;
		String oriExp = null;

		if (vchTemplate.getFilterSet() != null && vchTemplate.getFilterSet() != null) {
			// map common fields onto the source entity's fields before building the filter
			Map<String, String> commonAndSourceFieldcol = this.taskContext.getCommonAndSourceFieldcol();
			if (!commonAndSourceFieldcol.isEmpty()) {
			// The mapped filter is written back onto the template object, so the expression read
			// below, and any later reader of this template, sees source-entity field names.
			VchTplExpression filterSet = FieldReplaceUtil.replaceFilterSet(vchTemplate.getFilterSet(), commonAndSourceFieldcol);
			vchTemplate.setFilterSet(filterSet);
			}
			expression = vchTemplate.getFilterSet().getExpression();
			// oriExp keeps the plain expression while expression may be widened into the full
			// formula below, so the handler holds both forms.
			oriExp = expression;
			// Only a filter with a structured condition is rebuilt against the source entity type;
			// otherwise the plain expression is used as is.
			if (vchTemplate.getFilterSet().getFilterCondition() != null) {
				expression = vchTemplate.getFilterSet().buildFullFormula(this.taskContext.getSrcEntityType());
			}
		}

		this.checkVchTemplateFilterHandle = new CheckVchTemplateFilterHandle(taskContext, expression, oriExp);

		// Each group compiles itself, and with it all of its entries, before being added, so the
		// entry index below sees finished compilers.
		for (VchTplBizGroup vchTempBizGroup : vchTemplate.getBizGroups()) {
			TplGroupCompiler tplGroupCompiler = new TplGroupCompiler(taskContext, vchTempBizGroup);
			tplGroupCompiler.Compolier();
			tplGroupCompilers.add(tplGroupCompiler);

			for (TplEntryCompiler tplEntryCompiler : tplGroupCompiler.getTplEntryCompilers()) {
				tplEntryCompilers.put(tplEntryCompiler.getVchTempEntry().getId(), tplEntryCompiler);
			}
			List<VchTplEntry> vchEntrys = vchTempBizGroup.getVchEntrys();
			// A second pass over the same group's raw entries collects account rules written as
			// expressions.
			for (VchTplEntry entry : vchEntrys) {
				String sourcetype =entry.getAcctsSet().getSourcetype();
				// Matching is case-insensitive and entries with an empty expression are skipped,
				// so only non-blank "exp" rules get a handler.
				if("exp".equalsIgnoreCase(sourcetype)) {
					String exp =entry.getAcctsSet().getExp();
					String name = entry.getAcctsSet().getAcctName();
					if(StringUtils.isNotEmpty(exp)) {
					// The list is created lazily on the first match, and each match appends a new
					// handler, giving one per qualifying entry across all groups.
					if(accountGetHandles == null ) {accountGetHandles = new ArrayList<AccountGetHandle>();}
					accountGetHandles.add(new AccountGetHandle(this.taskContext,exp));
					logMessage = String.format(ResManager.loadKDString("获取科目表达式：%s", "TplCompiler_6", "fi-ai-mservice", new Object[0]), name);
					WriteInfoLog(logMessage);
					}
				}
		}
		}
		
		

		this.vchAttachmentGetHandle = new VchAttachmentGetHandle(taskContext, vchTemplate.getAttachment(), 0);
		logMessage = String.format(ResManager.loadKDString("附件数取值规则：%s", "TplCompiler_7", "fi-ai-mservice", new Object[0]), this.vchAttachmentGetHandle.getDescription());
		WriteInfoLog(logMessage);

		this.vchCreatorGetHandle = new VchCreatorGetHandle(taskContext, vchTemplate.getCreatorSet());
		logMessage = String.format(ResManager.loadKDString("制单人配置：%s", "TplCompiler_8", "fi-ai-mservice", new Object[0]), this.vchCreatorGetHandle.getDescription());
		WriteInfoLog(logMessage);
		// Only extension fields sorted as Head are kept here; a repeated field name replaces the
		// earlier handler.
		List<VchTplField> expandFields = vchTemplate.getExtVchTplField();
		for(VchTplField vchTplField:expandFields) {
			if(VchTplFieldSort.Head.equals(vchTplField.getVchTplFieldSort())) {
			expandMap.put(vchTplField.getFieldName(), GetValueHandleFactory.getGetValueHandler(taskContext, vchTplField));
			}
		}
	}

	public VchAttachmentGetHandle getVchAttachmentGetHandle() {
		return vchAttachmentGetHandle;
	}

	public void setVchAttachmentGetHandle(VchAttachmentGetHandle vchAttachmentGetHandle) {
		this.vchAttachmentGetHandle = vchAttachmentGetHandle;
	}

	public CheckVchTemplateFilterHandle getCheckVchTemplateFilterHandle() {
		return checkVchTemplateFilterHandle;
	}

	public void setCheckVchTemplateFilterHandle(CheckVchTemplateFilterHandle checkVchTemplateFilterHandle) {
		this.checkVchTemplateFilterHandle = checkVchTemplateFilterHandle;
	}

	public VchCreatorGetHandle getVchCreatorGetHandle() {
		return vchCreatorGetHandle;
	}

	public void setVchCreatorGetHandle(VchCreatorGetHandle vchCreatorGetHandle) {
		this.vchCreatorGetHandle = vchCreatorGetHandle;
	}
	
	
}
