/*
 * Describes one entry row of a voucher template: the accounts, auxiliary items, debit/credit,
 * currency, rate, amount, explanation, quantity, price, cash flow and extension settings it uses,
 * each exposed through annotated getters so the data-entity framework can map it. Most nested
 * settings objects are created inline, so a fresh entry hands them out non-null. The constructor
 * gives the data scope a condition type, isBlank reports whether the core settings are filled in,
 * and the source getters turn the text null into an empty string.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;

/**
 * 生成凭证模板分录信息
 * 
 * 
 */
public class VchTplEntry implements Serializable {
	private static final long serialVersionUID = 3438907030793921529L;
	/**
	 * Primary key of the entry, since getId carries isPrimaryKey; it stays null until set.
	 */
	private String id;
	private int seq = 0;// 分录顺序
	private long vchEntryTypeId = 0;// 分录类型Id
	private LocaleString vchEntryTypeName;// 分录类型名称
	/**
	 * Created inline with the other nested settings so that getters such as getAcctsSet and getDcs
	 * return an object on a new entry; isBlank reads dcs directly and needs it non-null.
	 */
	private VchTplAccts acctsSet = new VchTplAccts();// 科目
	private VchTplAsst asst = new VchTplAsst();// 科目分录核算项目
	private VchTplDcs dcs = new VchTplDcs();// 借贷
	/**
	 * The *Set strings hold generation settings and start empty, so isBlank treats a new entry as
	 * blank; the matching *Desc LocaleStrings hold the display text.
	 */
	private String oriCurrencySet = "";// 原币生成设置
	private String rateSet = "";// 汇率生成设置
	private String rateNew = ""; // 汇率生成的设置值
	private String rateDesc = "";// 汇率生成的设置值,界面控件长度太小，用 rateDesc 描述长度
	private LocaleString oriAmountDesc = new LocaleString();// 原币金额描述
	private String oriAmountSet = "";// 原币金额生成设置
	private LocaleString localAmountDesc = new LocaleString();// 本位币金额描述
	private String localAmountSet = "";// 本位币金额生成设置
	private LocaleString explanationDesc = new LocaleString();// 摘要描述
	private String explanationSet = "";// 公式
	private LocaleString businessNumDesc = new LocaleString();// 业务编号描述
	private String businessNumSet = "";
	/**
	 * Not set inline; the constructor creates it and marks it a condition expression, and a later
	 * setDataScope replaces it whole, type included.
	 */
	private VchTplExpression dataScope;// 数据范围
	/**
	 * The three flags start false, so merging, automatic balancing and charge-against are off on a
	 * new entry until set.
	 */
	private boolean needMerge = false;// 合并选项
	private boolean autoBal = false;// 自动平衡分录
	private boolean canChargeAgainst = false;// 能否冲销
	private LocaleString quantityDesc = new LocaleString();// 数量描述
	private String quantitySet = "";
	private LocaleString priceDesc = new LocaleString();// 单价描述
	private String priceSet = "";
	/**
	 * Left null by construction, unlike its neighbours, so getExpireDate returns null until a
	 * value is set.
	 */
	private VchExpireDate expireDate;// 到期日
	private VchTplMainAsst mainAsst = new VchTplMainAsst();// 主辅核算项

	@ComplexPropertyAttribute
	public VchTplMainAsst getMainAsst() {
		return mainAsst;
	}

	public void setMainAsst(VchTplMainAsst mainAsst) {
		this.mainAsst = mainAsst;
	}

	/**
	 * 获取 priceDesc
	 * 
	 * @return priceDesc
	 */
	@SimplePropertyAttribute
	public LocaleString getPriceDesc() {
		return this.priceDesc;
	}

	/**
	 * 设置 priceDesc
	 * 
	 * @param priceDesc
	 */
	public void setPriceDesc(LocaleString priceDesc) {
		this.priceDesc = priceDesc;
	}

	/**
	 * 获取 priceSet
	 * 
	 * @return priceSet
	 */
	@SimplePropertyAttribute
	public String getPriceSet() {
		return this.priceSet;
	}

	/**
	 * 设置 priceSet
	 * 
	 * @param priceSet
	 */
	public void setPriceSet(String priceSet) {
		this.priceSet = priceSet;
	}

	/**
	 * Declared after the price accessors but still initialised when the entry is constructed, as
	 * with every field initialiser.
	 */
	private VchTplCashflow cashflow = new VchTplCashflow();// 现金流量
	private VchTplMeasureUnit measureunit = new VchTplMeasureUnit();// 计量单位
	public static final String AutoCal = "@autoCal";// 配置脚本中计算取值，实际情况再带入计算
	public static final String BookCurrencyId = "@bookCurrencyID";// 当前业务核算组织默认核算方案本位币id，在启动步骤前需要运行动态赋值
	private String belongSource = "";
	private String belongSources = "";

	@SimplePropertyAttribute
	public String getBelongSource() {
		// Only the four-letter text null is mapped to an empty string; a real null reference is
		// returned as is, since Objects.equals(null, "null") is false. Example: after
		// setBelongSource("null") this returns "", after setBelongSource(null) it returns null.
		return Objects.equals(belongSource, "null") ? "" : belongSource;
	}

	public void setBelongSource(String belongSource) {
		this.belongSource = belongSource;
	}

	@SimplePropertyAttribute
	public String getBelongSources() {
		// Same rule as getBelongSource: the text null becomes "", other values including a null
		// reference pass through unchanged.
		return Objects.equals(belongSources, "null") ? "" : belongSources;
	}

	public void setBelongSources(String belongSources) {
		this.belongSources = belongSources;
	}

	/**
	 * Gives the data scope the Condition expression type, so a new entry's scope starts as a
	 * condition expression.
	 */
	public VchTplEntry() {
		dataScope = new VchTplExpression();
		dataScope.setExprType(ExpressionType.Condition);// 条件
	}

	@SimplePropertyAttribute(isPrimaryKey = true)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@SimplePropertyAttribute
	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	@SimplePropertyAttribute
	public long getVchEntryTypeId() {
		return vchEntryTypeId;
	}

	public void setVchEntryTypeId(long vchEntryTypeId) {
		this.vchEntryTypeId = vchEntryTypeId;
	}

	@SimplePropertyAttribute
	public String getRateNew() {
		return rateNew;
	}

	public void setRateNew(String rateNew) {
		this.rateNew = rateNew;
	}

	@SimplePropertyAttribute
	public String getRateDesc() {
		return rateDesc;
	}

	public void setRateDesc(String rateDesc) {
		this.rateDesc = rateDesc;
	}

	@SimplePropertyAttribute
	public LocaleString getVchEntryTypeName() {
		return vchEntryTypeName;
	}

	public void setVchEntryTypeName(LocaleString vchEntryType) {
		this.vchEntryTypeName = vchEntryType;
	}

	@ComplexPropertyAttribute
	public VchTplAccts getAcctsSet() {
		return acctsSet;
	}

	public void setAcctsSet(VchTplAccts acctsSet) {
		this.acctsSet = acctsSet;
	}

	@SimplePropertyAttribute
	public String getOriCurrencySet() {
		return oriCurrencySet;
	}

	public void setOriCurrencySet(String oriCurrencySet) {
		this.oriCurrencySet = oriCurrencySet;
	}

	@SimplePropertyAttribute
	public String getRateSet() {
		return rateSet;
	}

	public void setRateSet(String rateSet) {
		this.rateSet = rateSet;
	}

	@SimplePropertyAttribute
	public LocaleString getOriAmountDesc() {
		return oriAmountDesc;
	}

	public void setOriAmountDesc(LocaleString oriAmountDesc) {
		this.oriAmountDesc = oriAmountDesc;
	}

	@SimplePropertyAttribute
	public String getOriAmountSet() {
		return oriAmountSet;
	}

	public void setOriAmountSet(String oriAmountSet) {
		this.oriAmountSet = oriAmountSet;
	}

	@SimplePropertyAttribute
	public LocaleString getLocalAmountDesc() {
		return localAmountDesc;
	}

	public void setLocalAmountDesc(LocaleString localAmountDesc) {
		this.localAmountDesc = localAmountDesc;
	}

	@SimplePropertyAttribute
	public String getLocalAmountSet() {
		return localAmountSet;
	}

	public void setLocalAmountSet(String localAmountSet) {
		this.localAmountSet = localAmountSet;
	}

	@SimplePropertyAttribute
	public LocaleString getExplanationDesc() {
		return explanationDesc;
	}

	public void setExplanationDesc(LocaleString expanationDesc) {
		this.explanationDesc = expanationDesc;
	}

	@SimplePropertyAttribute
	public String getExplanationSet() {
		return explanationSet;
	}

	public void setExplanationSet(String explanationSet) {
		this.explanationSet = explanationSet;
	}

	@SimplePropertyAttribute
	public LocaleString getBusinessNumDesc() {
		return businessNumDesc;
	}

	public void setBusinessNumDesc(LocaleString businessNumDesc) {
		this.businessNumDesc = businessNumDesc;
	}

	@SimplePropertyAttribute
	public String getBusinessNumSet() {
		return businessNumSet;
	}

	public void setBusinessNumSet(String businessNumSet) {
		this.businessNumSet = businessNumSet;
	}

	@ComplexPropertyAttribute
	public VchTplExpression getDataScope() {
		return dataScope;
	}

	public void setDataScope(VchTplExpression dataScope) {
		this.dataScope = dataScope;
	}

	@SimplePropertyAttribute
	public boolean isNeedMerge() {
		return needMerge;
	}

	public void setNeedMerge(boolean needMerge) {
		this.needMerge = needMerge;
	}

	@SimplePropertyAttribute
	public boolean isAutoBal() {
		return autoBal;
	}

	public void setAutoBal(boolean autoBal) {
		this.autoBal = autoBal;
	}

	@SimplePropertyAttribute
	public boolean isCanChargeAgainst() {
		return canChargeAgainst;
	}

	public void setCanChargeAgainst(boolean canChargeAgainst) {
		this.canChargeAgainst = canChargeAgainst;
	}

	/**
	 * Checks the core settings in a fixed order and stops at the first gap: no debit/credit items,
	 * then blank original currency, original amount and local amount settings, blankness judged by
	 * StringUtils.isBlank. Rate, explanation and the other settings are not consulted. Example:
	 * one debit/credit item, currency and original amount set but local amount empty gives true;
	 * all four present gives false.
	 */
	public boolean isBlank() {
		boolean isBlank = false;
		// 借贷
		if (dcs.getItems().size() == 0) {
			isBlank = true;
			// 原币
		} else if (StringUtils.isBlank(oriCurrencySet)) {
			isBlank = true;
			// 原币金额
		} else if (StringUtils.isBlank(oriAmountSet)) {
			isBlank = true;
			// 本位币金额
		} else if (StringUtils.isBlank(localAmountSet)) {
			isBlank = true;
		}
		return isBlank;

	}

	@ComplexPropertyAttribute
	public VchTplDcs getDcs() {
		return dcs;
	}

	public void setDcs(VchTplDcs dcs) {
		this.dcs = dcs;
	}

	@ComplexPropertyAttribute
	public VchTplCashflow getCashflow() {
		return cashflow;
	}

	public void setCashflow(VchTplCashflow cashflow) {
		this.cashflow = cashflow;
	}

	@ComplexPropertyAttribute
	public VchTplAsst getAsst() {
		return asst;
	}

	public void setAsst(VchTplAsst asst) {
		this.asst = asst;
	}

	@SimplePropertyAttribute
	public LocaleString getQuantityDesc() {
		return this.quantityDesc;
	}

	public void setQuantityDesc(LocaleString quantityDesc) {
		this.quantityDesc = quantityDesc;
	}

	@SimplePropertyAttribute
	public String getQuantitySet() {
		return this.quantitySet;
	}

	public void setQuantitySet(String quantitySet) {
		this.quantitySet = quantitySet;
	}

	@ComplexPropertyAttribute
	public VchTplMeasureUnit getMeasureunit() {
		return measureunit;
	}

	public void setMeasureunit(VchTplMeasureUnit measureunit) {
		this.measureunit = measureunit;
	}

	@ComplexPropertyAttribute
	public VchExpireDate getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(VchExpireDate expireDate) {
		this.expireDate = expireDate;
	}

	/**
	 * List form of the extension fields; its getter has no property attribute, so only the JSON
	 * text form below is declared as a mapped property.
	 */
	private List<VchTplField> extVchTplEntryField = new ArrayList<VchTplField>();// 扩展字段

	/// BOS凭证模板映射用,其他非BOS暂不使用
	private String extVchTplEntryFieldJson;// 扩展字段 json串，方便api解析

	public List<VchTplField> getExtVchTplEntryField() {
		return extVchTplEntryField;
	}

	public void setExtVchTplEntryField(List<VchTplField> extVchTplEntryField) {
		this.extVchTplEntryField = extVchTplEntryField;
	}

	@SimplePropertyAttribute
	public String getExtVchTplEntryFieldJson() {
		return extVchTplEntryFieldJson;
	}

	public void setExtVchTplEntryFieldJson(String extVchTplEntryFieldJson) {
		this.extVchTplEntryFieldJson = extVchTplEntryFieldJson;
	}

	/**
	 * Returns the boxed flag; it starts true, but setIsuse accepts null, so a caller unboxing the
	 * result must handle null.
	 */
	@SimplePropertyAttribute
	public Boolean getIsuse() {
		return isuse;
	}

	public void setIsuse(Boolean isuse) {
		this.isuse = isuse;
	}

	/**
	 * Declared after its accessors; the initialiser still runs on construction, so a new entry
	 * starts with true.
	 */
	private Boolean isuse = true;// 是否使用。分录是否不参与取值

}
