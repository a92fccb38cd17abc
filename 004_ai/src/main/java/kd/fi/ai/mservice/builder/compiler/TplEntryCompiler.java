/*
 * Compiles one voucher-template entry row into a set of value-getter handles, one for each row
 * attribute such as account, debit/credit direction, amounts, exchange rate, explanation,
 * quantity, cash flow, assists, expiry date and extension fields, which later code reads through
 * the getters. DoCompolier builds the handles; when the entry names a different bill, it switches
 * the task context's source entity type to that bill while building them and switches it back
 * afterwards. DoParseFields dereferences those handles, so DoCompolier must run first.
 * DoParseFields merges every handle's variables into the inherited selectedFields and then calls
 * DoParseEntity, which sorts variables into sum and group fields and picks the entity the amount
 * fields share.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.DataType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplBizAssists;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.builder.plugin.events.PlugCustField;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AmountGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BizAssistGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BusinessNumGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.CashflowGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.CheckEntryFilterHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.DCDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ExchangeRateGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ExchangeRateTypeGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ExplanationGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.GetValueHandleFactory;
import kd.fi.ai.mservice.builder.getvaluehandle.MainAsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.MeasureUnitGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.OriAmountGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.OriCurrencyGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.PriceGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ProfitRowFlagGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.QtyGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.SuppcfitemGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.CustFieldMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.FieldReplaceUtil;

public class TplEntryCompiler extends AbstractCompiler {
	/**
	 * The entry being compiled; DoCompolier mutates it by replacing its data scope and by giving
	 * it a default expire date when none is set.
	 */
	private VchTplEntry vchTempEntry;
	/**
	 * The common entity of the amount fields, as chosen by DoParseEntity; null until that method
	 * runs.
	 */
	private EntityType selectedSourceEntity = null;
	/**
	 * The plugin custom entity of the last CustFieldMode amount variable that DoParseEntity
	 * visits; it stays null when there is none.
	 */
	private PlugCustEntity selectedCustEntity = null;
	/**
	 * Names of the entities the entry reads from. It is a set, so repeated names collapse and the
	 * iteration order is unspecified.
	 */
	private HashSet<String> selectedEntityKeys = new HashSet<>();
	/**
	 * The bill this entry takes its values from, resolved in DoCompolier; it is an empty string
	 * until then.
	 */
	private String billName = "";


	/**
	 * Returns the live map rather than a copy, so changes made by a caller reach this compiler.
	 */
	public Map<String, IVariableMode> getSumFields() {
		return sumFields;
	}

	public void setSumFields(Map<String, IVariableMode> sumFields) {
		this.sumFields = sumFields;
	}

	/**
	 * Variables whose values are summed: original amount, local amount and quantity, filled by
	 * DoParseEntity.
	 */
	private Map<String, IVariableMode> sumFields = new HashMap<>();

	public Map<String, IVariableMode> getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(Map<String, IVariableMode> groupFields) {
		this.groupFields = groupFields;
	}

	/**
	 * Variables whose values form the grouping key of entry rows, filled by DoParseEntity.
	 */
	private Map<String, IVariableMode> groupFields = new HashMap<>();
	private boolean compileError = false;

	/**
	 * Handles created by DoCompolier; each is null before it runs, and bizAssistGetHandle stays
	 * null unless business vouchers are enabled.
	 */
	private ProfitRowFlagGetHandle profitRowFlagGetHandle;
	private AcctGetHandle acctGetHandle;
	private DCDirectoryGetHandle dcGetHandle;
	private AmountGetHandle amountGetHandle;
	private AccountDirectoryGetHandle accountGetHandle;
	private CheckEntryFilterHandle checkFilterHandle;
	private ExchangeRateTypeGetHandle rateTypeGetHandle;
	private ExchangeRateGetHandle rateGetHandle;
	private ExplanationGetHandle explanationGetHandle;
	private BusinessNumGetHandle businessNumGetHandle;
	private OriAmountGetHandle oriAmountGetHandle;
	private OriCurrencyGetHandle oriCurrencyGetHandle;
	private PriceGetHandle priceGetHandle;
	private QtyGetHandle qtyGetHandle;
	private CashflowGetHandle cashflowGetHandle;
	private MeasureUnitGetHandle measureUnitGetHandle;
	private AsstGetHandle asstGetHandle;
	private BizAssistGetHandle bizAssistGetHandle;
	private VchExpireDateGetHandle expireGetHandle;
	private MainAsstGetHandle mainAsstGetHandle;
	private SuppcfitemGetHandle suppcfitemGetHandle;

	/**
	 * Extension-field handles keyed by field name; a later field with the same name replaces the
	 * earlier handle.
	 */
	private Map<String, AbstractGetValueHandle<?>> expandMap = new HashMap<>();
	/**
	 * The business-voucher flag is read once here and stays fixed for the life of this compiler.
	 */
	public TplEntryCompiler(ISingleTaskContext taskContext, VchTplEntry vchTempEntry) {
		super(taskContext);
		this.vchTempEntry = vchTempEntry;
		// 判定当前组织是否启用业务凭证
		this.isBizVoucher = taskContext.isEnableBizVoucherByOrg();
	}

	public VchTplEntry getVchTempEntry() {
		return this.vchTempEntry;
	}

	public EntityType getSelectedSourceEntity() {
		return this.selectedSourceEntity;
	}
	public PlugCustEntity getSelectedCustEntity() {
		return this.selectedCustEntity;
	}


	/**
	 * The keys are joined in the set's iteration order, not in the order they were added.
	 */
	public String getSelectedEntityKeys() { return StringUtils.join(selectedEntityKeys.toArray(),",");}

	public boolean isCompileError() {
		return this.compileError;
	}

	public CheckEntryFilterHandle getCheckFilterHandle() {
		return checkFilterHandle;
	}
	public ProfitRowFlagGetHandle getProfitRowFlagGetHandle(){
		return profitRowFlagGetHandle;
	}

	public AcctGetHandle getAcctGetHandle() {
		return acctGetHandle;
	}

	public DCDirectoryGetHandle getDcGetHandle() {
		return dcGetHandle;
	}

	public AccountDirectoryGetHandle getAccountGetHandle() {
		return accountGetHandle;
	}

	public OriCurrencyGetHandle getOriCurrencyGetHandle() {
		return oriCurrencyGetHandle;
	}

	public OriAmountGetHandle getOriAmountGetHandle() {
		return this.oriAmountGetHandle;
	}
	public ExchangeRateTypeGetHandle getRateTypeGetHandle() {
		return rateTypeGetHandle;
	}

	public ExchangeRateGetHandle getRateGetHandle() {
		return rateGetHandle;
	}

	public AmountGetHandle getAmountGetHandle() {
		return this.amountGetHandle;
	}
	public ExplanationGetHandle getExpanationGetHandle() {
		return explanationGetHandle;
	}
	public BusinessNumGetHandle getBusinessNumGetHandle() {
		return businessNumGetHandle;
	}

	public PriceGetHandle getPriceGetHandle() {
		return priceGetHandle;
	}

	public QtyGetHandle getQtyGetHandle() {
		return qtyGetHandle;
	}

	/**
	 * Decides whether the business-assist handle is built, whether its variables are selected, and
	 * whether per-field flags are written to the context.
	 */
	private boolean isBizVoucher = false;

	/**
	 * Adds each handle's variables to selectedFields so the data query fetches every field the
	 * entry needs, then classifies them by entity.
	 */
	@Override
	protected void DoParseFields() {
		super.DoParseFields();
		BuildHelper.AddVarsToFldList(super.selectedFields, this.acctGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.dcGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.accountGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.amountGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.checkFilterHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.rateTypeGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.rateGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.explanationGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.businessNumGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.oriAmountGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.oriCurrencyGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.priceGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.qtyGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.measureUnitGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.cashflowGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.asstGetHandle.getVars());
		// Without this guard the call would hit a null handle, because the handle is only built in
		// business-voucher mode.
		if (isBizVoucher)
			BuildHelper.AddVarsToFldList(super.selectedFields, this.bizAssistGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, this.expireGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, mainAsstGetHandle.getVars());
		BuildHelper.AddVarsToFldList(super.selectedFields, suppcfitemGetHandle.getVars());

		for (Map.Entry<String, AbstractGetValueHandle<?>> expandEntry : expandMap.entrySet()) {
			BuildHelper.AddVarsToFldList(super.selectedFields, expandEntry.getValue().getVars());
		}

		// Must stay after all merges, because DoParseEntity falls back to the whole of
		// selectedFields when no amount variables exist.
		DoParseEntity();
	}

	/**
	 * Builds every handle from the entry's settings and logs a localized description of most of
	 * them. The source entity type is switched to the entry's own bill while this runs.
	 */
	@Override
	protected void DoCompolier() {
		// The plural belong-sources value takes precedence; the single one is used only when the
		// plural is blank.
		billName = StringUtils.isNotBlank(vchTempEntry.getBelongSources()) ? vchTempEntry.getBelongSources() : vchTempEntry.getBelongSource() ;
		billName = AiCommonFieldUtils.getRebillVoucherName(billName);
		MainEntityType oldType = null;
		// The literal text "null" counts as no bill. For example, if an entry belongs to bill X
		// while the template's source type is Y, the handles below resolve fields against X, and
		// oldType keeps Y so it can be restored at the end.
		if (!"null".equals(billName) && StringUtils.isNotBlank(billName) && !Objects.equals(billName, taskContext.getSrcEntityType().getName())) {
			oldType = taskContext.getSrcEntityType();
			taskContext.setSrcEntityType(MetadataServiceHelper.getDataEntityType(billName));
		}



		//汇兑损益判定规则
		profitRowFlagGetHandle = new ProfitRowFlagGetHandle(this.taskContext,vchTempEntry);
		// Each rule is logged with its handle's description, so a build log shows how every
		// attribute will be obtained.
		String logMessage = String.format(ResManager
						.loadKDString("\u6c47\u5151\u635f\u76ca\u884c\u5224\u65ad\u89c4\u5219\uff1a%s", "TplEntryCompiler_0", "fi-ai-mservice", new Object[0]),
				this.profitRowFlagGetHandle.getDescription());
		WriteInfoLog(logMessage);

		//科目取值
		acctGetHandle = new AcctGetHandle(this.taskContext, vchTempEntry.getAcctsSet());

		// 辅助核算项取值
		asstGetHandle = new AsstGetHandle(this.taskContext, vchTempEntry.getAsst());

		// 业务辅助核算项取值
		if(isBizVoucher) {
			// With no bill name, the current source type's name is used, and this may be the type
			// switched in above.
			String billType = billName;
			if (StringUtils.isEmpty(billType)) {
				billType = this.taskContext.getSrcEntityType().getName();
			}
			VchTplBizAssists vchTplBizAssists = getVchTplBizAssists(billType);
			bizAssistGetHandle = new BizAssistGetHandle(this.taskContext, vchTplBizAssists);
		}

		// 现金流量取值
		cashflowGetHandle = new CashflowGetHandle(this.taskContext, vchTempEntry.getCashflow());

		// 供应链现金流量项目   suppcfitem
		suppcfitemGetHandle=new SuppcfitemGetHandle(this.taskContext,vchTempEntry.getCashflow());

		logMessage = String.format(ResManager.
				loadKDString("\u73b0\u91d1\u6d41\u91cf\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_1", "fi-ai-mservice", new Object[0]),
				this.cashflowGetHandle.getDescription());
		WriteInfoLog(logMessage);

		//主核算项取值
		mainAsstGetHandle = new MainAsstGetHandle(this.taskContext, vchTempEntry.getMainAsst());

		//借贷方向取值
		dcGetHandle = new DCDirectoryGetHandle(this.taskContext, vchTempEntry.getDcs());
		logMessage = String.format(ResManager
						.loadKDString("\u501f\u8d37\u65b9\u5411\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_2", "fi-ai-mservice", new Object[0]),
				this.dcGetHandle.getDescription());
		WriteInfoLog(logMessage);
		//科目选取值
		accountGetHandle = new AccountDirectoryGetHandle(this.taskContext,
				vchTempEntry.getAcctsSet().getVchTplAcccounts());
		logMessage = String.format(ResManager
						.loadKDString("\u79d1\u76ee\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_3", "fi-ai-mservice", new Object[0]),
				this.accountGetHandle.getDescription());
		WriteInfoLog(logMessage);
		//本币金额
		amountGetHandle = new AmountGetHandle(this.taskContext, vchTempEntry.getLocalAmountSet());
		logMessage = String.format(ResManager
						.loadKDString("\u8bb0\u8d26\u672c\u4f4d\u5e01\u91d1\u989d\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_4", "fi-ai-mservice", new Object[0]),
				this.amountGetHandle.getDescription());
		WriteInfoLog(logMessage);

		// oriExp keeps the scope expression as it was before field replacement and the
		// full-formula build; the filter handle receives both forms.
		String expression = vchTempEntry.getDataScope().getExpression(); // 数据范围条件
		final String oriExp = expression;

		// 来源单据、公共字段映射改为条件字段
		final Map<String, String> toSourceFields = taskContext.getCommonAndSourceFieldcol();
		// The data scope is rewritten only when the context holds common-to-source field mappings.
		if (!toSourceFields.isEmpty()){
			final VchTplExpression filterSet = FieldReplaceUtil.replaceFilterSet(vchTempEntry.getDataScope(), toSourceFields);
			vchTempEntry.setDataScope(filterSet);
		}

		// 获取条件行对象
		if (vchTempEntry.getDataScope().getFilterCondition() != null) {
			expression = vchTempEntry.getDataScope().buildFullFormula(taskContext.getSrcEntityType());// 获取已构建的完整条件公式
		}

		// When the template sets an accounting-org field, a condition limiting rows to the book's
		// business org is added.
		String acctOrgFldKey =  taskContext.getTemplate().getAcctOrgSet();
		if(StringUtils.isNotBlank(acctOrgFldKey)) {
			BasedataProp orgPro = (BasedataProp) taskContext.getSrcEntityType().getProperties().get(acctOrgFldKey);
			// For a cost-center base data field, the filter compares the cost center's accounting
			// org, so a key such as "costcenter" becomes "costcenter.accountorg".
			if(orgPro != null && "bos_costcenter".equals(orgPro.getBaseEntityId())) {
				acctOrgFldKey += ".accountorg";
			}
			// 仅在取值单据为模板来源单据时追加核算组织条件
			if(StringUtils.isEmpty(billName) || Objects.equals(taskContext.getTemplate().getSourceBill(), billName) ) {
				if(StringUtils.isNotBlank(expression)){
					expression += " and ("+ acctOrgFldKey +"="+ taskContext.getBookInfo().getBizOrgId()+")";
				}else {
					expression = "("+ acctOrgFldKey +"="+ taskContext.getBookInfo().getBizOrgId()+")";
				}
			}
		}
		checkFilterHandle = new CheckEntryFilterHandle(this.taskContext, expression, oriExp);
		logMessage = String.format(ResManager
						.loadKDString("\u5206\u5f55\u884c\u6570\u636e\u7b5b\u9009\u89c4\u5219\uff1a%s", "TplEntryCompiler_5", "fi-ai-mservice", new Object[0]),
				this.checkFilterHandle.getDescription());
		WriteInfoLog(logMessage);

		//汇率类型
		rateTypeGetHandle = new ExchangeRateTypeGetHandle(this.taskContext, "");
		logMessage = String.format(ResManager
						.loadKDString("\u6c47\u7387\u7c7b\u578b\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_6", "fi-ai-mservice", new Object[0]),
				this.rateTypeGetHandle.getDescription());
		WriteInfoLog(logMessage);
		// The newer rate setting is preferred; the older one is used only when the newer one is
		// empty.
		String rate = StringUtils.isNotEmpty(this.vchTempEntry.getRateNew()) ? this.vchTempEntry.getRateNew()
				: this.vchTempEntry.getRateSet();
		//汇率
		rateGetHandle = new ExchangeRateGetHandle(this.taskContext, rate);
		logMessage = String
				.format(ResManager.loadKDString("\u6c47\u7387\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_7", "fi-ai-mservice", new Object[0]),
						this.rateGetHandle.getDescription());
		WriteInfoLog(logMessage);

		//摘要
		explanationGetHandle = new ExplanationGetHandle(this.taskContext, vchTempEntry.getExplanationSet(), "");
		logMessage = String.format(ResManager
						.loadKDString("\u6458\u8981\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_8", "fi-ai-mservice", new Object[0]),
				this.explanationGetHandle.getDescription());
		WriteInfoLog(logMessage);
		//业务编号
		businessNumGetHandle = new BusinessNumGetHandle(this.taskContext, vchTempEntry.getBusinessNumSet(), "");
		logMessage = String.format(ResManager
						.loadKDString("\u4e1a\u52a1\u7f16\u53f7\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_14", "fi-ai-mservice", new Object[0]),
				this.businessNumGetHandle.getDescription());
		WriteInfoLog(logMessage);
		//原币金额
		oriAmountGetHandle = new OriAmountGetHandle(this.taskContext, vchTempEntry.getOriAmountSet());
		logMessage = String.format(ResManager
						.loadKDString("\u539f\u59cb\u5e01\u522b\u91d1\u989d\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_9", "fi-ai-mservice", new Object[0]),
				this.oriAmountGetHandle.getDescription());
		WriteInfoLog(logMessage);
		//原币币别
		oriCurrencyGetHandle = new OriCurrencyGetHandle(this.taskContext, vchTempEntry.getOriCurrencySet());
		logMessage = String.format(ResManager
						.loadKDString("\u539f\u59cb\u5e01\u522b\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_10", "fi-ai-mservice", new Object[0]),
				this.oriCurrencyGetHandle.getDescription());
		WriteInfoLog(logMessage);

		//单价
		priceGetHandle = new PriceGetHandle(this.taskContext, vchTempEntry.getPriceSet());
		logMessage = String
				.format(ResManager.loadKDString("\u5355\u4ef7\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_11", "fi-ai-mservice", new Object[0]),
						this.priceGetHandle.getDescription());
		WriteInfoLog(logMessage);
		qtyGetHandle = new QtyGetHandle(this.taskContext, vchTempEntry.getQuantitySet());
		logMessage = String
				.format(ResManager.loadKDString("\u6570\u91cf\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_12", "fi-ai-mservice", new Object[0]),
						this.qtyGetHandle.getDescription());
		WriteInfoLog(logMessage);
		// A default expire-date object ensures the handle below never receives null.
		if(vchTempEntry.getExpireDate()==null){
			vchTempEntry.setExpireDate(new VchExpireDate());
		}
		expireGetHandle=new VchExpireDateGetHandle(this.taskContext,vchTempEntry.getExpireDate());
		measureUnitGetHandle = new MeasureUnitGetHandle(this.taskContext, vchTempEntry.getMeasureunit());
		logMessage = String
				.format(ResManager.loadKDString("\u8ba1\u91cf\u5355\u4f4d\u53d6\u503c\u89c4\u5219\uff1a%s", "TplEntryCompiler_13", "fi-ai-mservice", new Object[0]),
						this.measureUnitGetHandle.getDescription());
		WriteInfoLog(logMessage);

		//扩展分录字段取值
		List<VchTplField> expandFields = vchTempEntry.getExtVchTplEntryField();
		// Only extension fields sorted as entry fields get a handle; the factory chooses the
		// handle type for each field.
		for (VchTplField vchTplField : expandFields) {
			if (VchTplFieldSort.Entry.equals(vchTplField.getVchTplFieldSort())) {
				expandMap.put(vchTplField.getFieldName(),
						GetValueHandleFactory.getGetValueHandler(taskContext, vchTplField));
			}
		}
		
		// 恢复原本src
		if (oldType != null) {
			taskContext.setSrcEntityType(oldType);
		}

	}

	/**
	 * Builds the business-assist item map for a bill type from the enabled ai_standardevent
	 * record, which is looked up by the template's event class when one is set and by bill type
	 * when the id is 0. The result is cached per thread as JSON under the key
	 * "billtype-eventClassId", for example "B-0". Each call deserializes a fresh object, so
	 * callers never share one instance.
	 */
	private VchTplBizAssists getVchTplBizAssists(String billtype) {
		long eventClassId = this.getTaskContext().getTemplate().getEventClassId();
		String vchTplBizAssistsstr = (String) ThreadCache.get(billtype+"-"+eventClassId, () -> {
			VchTplBizAssists vchTplBizAssists = new VchTplBizAssists();
			DynamicObject standardevent = null;
			if(eventClassId == 0) {
				standardevent = BusinessDataServiceHelper.loadSingleFromCache("ai_standardevent", new QFilter("billtype.fbasedataid", "=",billtype).and(new QFilter("enable","=" ,'1')).toArray());
			}else {
				standardevent = BusinessDataServiceHelper.loadSingleFromCache("ai_standardevent", new QFilter("eventtype.fbasedataid", "=",eventClassId).and(new QFilter("enable","=" ,'1')).toArray());
			}
			if(standardevent != null) {
				DynamicObjectCollection entrys = standardevent.getDynamicObjectCollection("entryentity");
				// Only sub-entries whose billno equals the bill type are used, and a sub-entry
				// without an assist type is skipped.
				for (DynamicObject subentry : entrys) {
					String entrybilltype = subentry.getString("billno");
					if (billtype.equals(entrybilltype)) {
						VchTplAcctItemMap item = new VchTplAcctItemMap();
						DynamicObject assttype = subentry.getDynamicObject("asstacttypeid");
						if (null==assttype){
							continue;}
						item.setItemClass(assttype.getPkValue().toString());
						item.setItemName(assttype.getString("name"));
						String datatype = assttype.getString("datatype");
						item.setItemType(datatype);
						// The item number comes from the value source id for base data, or from
						// the assistant type number for assistant data; other data types leave it
						// unset.
						if (DataType.BASEDATA.getValue().equals(datatype)) {
							item.setItemNumber(assttype.getString("valuesource.id"));
						} else if (DataType.ASSISTANT.getValue().equals(datatype)) {
							item.setItemNumber(assttype.getString("assistanttype.number"));
						}
						item.setExp(subentry.getString("exp"));
						item.setSourceFieldKey(subentry.getString("field"));
						vchTplBizAssists.getItemClassMaps().add(item);
					}
				}
			}
			return SerializationUtils.toJsonString(vchTplBizAssists);
		});
        // An empty cached string yields a new, empty assists object.
        if(StringUtils.isNotEmpty(vchTplBizAssistsstr)){
			return (VchTplBizAssists) SerializationUtils.fromJsonString(vchTplBizAssistsstr,VchTplBizAssists.class);
		}
		return new VchTplBizAssists();

	}
	/**
	 * 识别模板中涉及到的实体
	 */
	private void DoParseEntity() {
		// Amount variables are gathered separately because they alone decide the entity below.
		// Quantity is added to sumFields only, so it does not affect that choice.
		Map<String, IVariableMode> amountFlds = new HashMap<>();
		BuildHelper.AddVarsToFldList(amountFlds, this.oriAmountGetHandle.getVars());
		BuildHelper.AddVarsToFldList(amountFlds, this.amountGetHandle.getVars());
		this.sumFields.putAll(amountFlds);
		BuildHelper.AddVarsToFldList(this.sumFields, this.qtyGetHandle.getVars());

		// 分组字段
		BuildHelper.AddVarsToFldList(this.groupFields, this.checkFilterHandle.getVars());
		BuildHelper.AddVarsToFldList(this.groupFields, this.acctGetHandle.getVars());
		BuildHelper.AddVarsToFldList(this.groupFields, this.dcGetHandle.getVars());
		BuildHelper.AddVarsToFldList(this.groupFields, rateGetHandle.getVars());
		BuildHelper.AddVarsToFldList(this.groupFields, this.explanationGetHandle.getVars());
		BuildHelper.AddVarsToFldList(this.groupFields, this.oriCurrencyGetHandle.getVars());
		BuildHelper.AddVarsToFldList(this.groupFields, this.priceGetHandle.getVars());
		BuildHelper.AddVarsToFldList(this.groupFields, this.measureUnitGetHandle.getVars());
		BuildHelper.AddVarsToFldList(this.groupFields, this.cashflowGetHandle.getVars());
		BuildHelper.AddVarsToFldList(this.groupFields, this.suppcfitemGetHandle.getVars());	//供应链现金流量项目suppcfitem
		BuildHelper.AddVarsToFldList(this.groupFields, this.asstGetHandle.getVars());
		// With no amount variables, every selected field takes part in choosing the entity.
		if (amountFlds.size() == 0) {
			amountFlds.putAll(this.selectedFields);
		}
		if(isBizVoucher) {
			BuildHelper.AddVarsToFldList(this.groupFields, this.bizAssistGetHandle.getVars());
		}
		PlugCustEntity custEntity = null;
		MainEntityType selectedSourceEntity = null;
		// The same bill rule as in DoCompolier applies, but the context has already been restored
		// here, so the comparison is against the template's source type.
		if (!"null".equals(billName) && StringUtils.isNotBlank(billName) && !Objects.equals(billName, taskContext.getSrcEntityType().getName())) {
			selectedSourceEntity = MetadataServiceHelper.getDataEntityType(billName);
		} else {
			selectedSourceEntity = this.taskContext.getSrcEntityType();
		}
		// The search starts from the bill's main type, and ComparerEntity combines it with each
		// variable's entity in turn.
		EntityType commonEntity = selectedSourceEntity;
		for (Map.Entry<String, IVariableMode> varItem : amountFlds.entrySet()) {
			IVariableMode var = varItem.getValue();
			EntityType varEntity = null;
			if (var instanceof CustFieldMode) {
				PlugCustField custField = ((CustFieldMode) var).getCustField();
				custEntity = this.taskContext.getCustEntities().get(custField.getEntityKey());
				// The custom entity's parent is either the main bill itself or an entry property
				// that is looked up by key on the main type.
				if (custEntity.getParentEntityKey().equalsIgnoreCase(selectedSourceEntity.getName())) {
					varEntity = selectedSourceEntity;
				} else {
					EntryProp entryProp = (EntryProp) selectedSourceEntity
							.findProperty(custEntity.getParentEntityKey());
					varEntity = (EntityType) entryProp.getItemType();
				}
			} else if (var instanceof SourceBillFieldMode) {
				varEntity = (EntityType) ((SourceBillFieldMode) var).getSourceField().getParent();
			}
			// Variables of other kinds leave varEntity null when it is passed to ComparerEntity.
			commonEntity = BuildHelper.ComparerEntity(commonEntity, varEntity);
		}

		this.selectedSourceEntity = commonEntity;
		this.selectedCustEntity = custEntity;
		// The main bill name is always recorded; for a sub-entry, its parent entry's name is
		// recorded too.
		this.selectedEntityKeys.add(selectedSourceEntity.getName());
		if (commonEntity instanceof SubEntryType) {
			this.selectedEntityKeys.add(commonEntity.getParent().getName());
		}

		if (commonEntity != null) {
			BuildHelper.AddRange(this.selectedEntityKeys, commonEntity.getName());
		}
		// 按当前实体记录各业务辅助核算字段是否需要单独取值
		if (isBizVoucher) {
			setIsNeedGetValueByBizasst();
		}
	}

	/**
	 * For each business-assist source-bill variable, stores in the context's shared map whether
	 * its field needs separate fetching, under a key such as "E-F-f.x" for selected entity E,
	 * field entity F and property path f.x. An existing key is kept, so the first compiled entry
	 * that sets it wins.
	 */
	private void setIsNeedGetValueByBizasst() {
		Map<String, Boolean> isNeedGetValueByBizasst = this.taskContext.getIsNeedGetValueByBizasst();
		List<IVariableMode> vars = this.bizAssistGetHandle.getVars();
		for (IVariableMode var : vars) {
			EntityType entity = null;
			if (var instanceof SourceBillFieldMode)
				entity = ((EntityType) ((SourceBillFieldMode) var).getSourceField().getParent());

			if ((this.selectedSourceEntity != null) && (entity != null) && (var instanceof SourceBillFieldMode)) {

				String key = this.selectedSourceEntity.getName() + "-" + entity.getName() + "-"
						+ ((SourceBillFieldMode) var).getFullPropName();
				if (!isNeedGetValueByBizasst.containsKey(key)) {
					isNeedGetValueByBizasst.put(key, Boolean.valueOf(BuildHelper.comparerEntityForBizasst(this.selectedSourceEntity, entity)));
				}
			}
		}
		this.taskContext.getIsNeedGetValueByBizasst().putAll(isNeedGetValueByBizasst);
	}

	private void CheckSelectedFields() {
		compileError = false;
	}

	public CashflowGetHandle getCashflowGetHandle() {
		return cashflowGetHandle;
	}
	public SuppcfitemGetHandle getSuppcfitemGetHandle() {
		return suppcfitemGetHandle;
	}

	public MeasureUnitGetHandle getMeasureUnitGetHandle() {
		return measureUnitGetHandle;
	}

	public AsstGetHandle getAsstGetHandle() {
		return asstGetHandle;
	}

	public BizAssistGetHandle getBizAssistGetHandle() {
		return this.bizAssistGetHandle;
	}
	/**
	 * DoCompolier overwrites this handle if it runs after this call.
	 */
	public void setAsstGetHandle(AsstGetHandle asstGetHandle) {
		this.asstGetHandle = asstGetHandle;
	}

	public VchExpireDateGetHandle getExpireGetHandle() {
		return expireGetHandle;
	}

	public MainAsstGetHandle getMainAsstGetHandle() {
		return mainAsstGetHandle;
	}

	public Map<String, AbstractGetValueHandle<?>> getExpandMap() {
		return expandMap;
	}

	/**
	 * A map set before DoCompolier runs receives the extension handles that DoCompolier adds.
	 */
	public void setExpandMap(Map<String, AbstractGetValueHandle<?>> expandMap) {
		this.expandMap = expandMap;
	}

	public String getBillName(){
		return billName;
	}
}
