package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.VchTplExpression;

/**
 * 凭证模版制作表单插件
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

	private static final String FS_BASEINFO = "fs_baseinfo";
	private static final String Key_EntryMergeOptionDesc = "entrymergeoptiondesc";
	private static final String Key_EntryMergeOption = "entrymergeoption";
	private static final String AUDIT = "audit";
	private static final String NON_FIELDS = "nonFields";

	private Log logger = LogFactory.getLog(VchTemplateEdit.class);

	private static final String BUILD = "build";
	/**
	 * 单据类型,srcMainEntityType。
	 */
	private static final String MAINTYPE = "srcMainEntityType";
	// 缓存校验结果
	private static final String SAVE_CHECK = "saveCheck";

	public static final String FormId_VchTemplateEdit = "ai_vchtemplateedit";
	private static final String RATE_FORM = "ai_vchtemplate_rate";
	/*** 自定义参数的键值 */
	public static final String CustParamKey_PKValue = "pkvalue";
	/*** 自定义参数的键值 新增 */
	public static final String New_Date = "newdate";
	/*** 自定义参数的键值 上次会计年度记账日期 */
	public static final String Last_Date = "lastdate";
	/*** FBILLNO的输入框的key */
	public static final String Key_FBillNo = "number";
	/**缓存中存储的当前的PKValue */
	private static final String CacheKey_PKValue = "cache_pkvalue";

	/** 创建业务组织 */
	public static final String Key_Org = "createorg";
	/** 核算账簿类型 */
	public static final String Key_BookType = "booktype";
    /*** 业务单据分录的key */
	private static final String Key_BizEntry = "bizgroupentry";
	/*** 凭证分录的key */
	private static final String Key_VchEntry = "vchentry";

	/*** 方案描述的输入框key */
	private static final String Key_FDescription = "fdescription";

	
	/*** 源单据的单据类型的输入框key */
	private static final String Key_FSourceBill = "fsourcebill";
	
	/*** 源单据的核算主体的输入框key */
	private static final String Key_FAcctTableId = "faccttableid";

	/*** 是否系统模板，否表示自定义模板 */
	private static final String Key_FIsSysPreset = "fissyspreset";

	/*** 凭证字文本的key */
	private static final String Key_FVchGrpDesc = "fvchtypedesc";

	/*** 凭证字的key */
	private static final String Key_FVchGrp = "fvchtype";

	/** 账簿组织id */
	private static final String Key_FAcctOrgId = "facctorgid";

	/** 凭证日期文本key、div */
	private static final String Key_FVchDate = "fvoucherdate";

	/** 业务日期文本key */
	private static final String Key_FBizDate = "fbizDate";
	/** 凭证
	 * 日期文本key(方案详情) */
	private static final String Key_FVchDate2 = "fvoucherdate2";

	/** 凭证日期文本key(单据实际填写)、记账日期隐藏字段 */
	private static final String Key_FVchDateDesc = "fvoucherdatedesc";

	/** 业务日期文本key(方案详情)*/
	private static final String Key_FBizDate2 = "fbizDate2";

	/** 业务日期文本key(单据实际填写)、业务日期隐藏字段 */
	private static final String Key_FBizDateDesc = "fbizDatedesc";

	/** 业务组GUID */
	private static final String Key_FBizGroupId = "fbizgroupid";

	/*** 过滤设置str */
	private static final String Key_FBillFilterDesc = "fbillfilterdesc";

	/*** 业务单据过滤条件key */
	private static final String Key_FBillFilterContext = "fbillfiltercontext";

	/*** 凭证分录过滤行ID */
	private static final String Key_FEntryId = "fentryid";
	
	/*** 凭证分录分录类型ID */
	private static final String Key_FVchEntryTypeId = "fvchentrytypeid";
    
	/*** 科目说明str */
	private static final String Key_FAccountDesc = "faccountdesc";

	/*** 科目xml */
	private static final String Key_FAccounts = "faccounts";

	/*** 核算项目说明str */
	private static final String Key_FAsstDesc = "fasstdesc";

	/*** 核算项目xml */
	private static final String Key_FAssts = "fassts";
	
	/*** 借贷方向过滤例字段ID */
	private static final String Key_FDCValue = "fdcvalue";
	
	/*** 借贷方向str */
	private static final String Key_FDCDesc = "fdcdesc";

	/*** 原币币别 */
	private static final String Key_FOriCurrency = "foricurrency";

	/*** 汇率 */
	private static final String Key_FRate = "frate";

	/*** 汇率 */
	private static final String Key_FRateDesc = "fratedesc";
	
	/*** 汇率 */
	private static final String Key_FRateNew = "fratenew";

	/*** 原币金额str */
	private static final String Key_FOriAmountDesc = "foriamountdesc";

	/*** 原币金额 */
	private static final String Key_FOriAmount = "foriamount";

	/*** 本位币金额str */
	private static final String Key_FLocalAmountDesc = "flocalamountdesc";

	/*** 本位币金额 */
	private static final String Key_FLocalAmount = "flocalamount";

	/*** 摘要str */
	private static final String Key_FExplanationDesc = "fexplanationdesc";

	/*** 摘要 */
	private static final String Key_FExplanation = "fexplanation";

	/*** 参考信息 */
	private static final String Key_FFreference = "freference";
	/*** 参考信息 */
	private static final String Key_FFreferencedesc = "freferencedesc";
	
	/*** 制单人 */
	private static final String Key_FCreator = "fcreator";
	
	/*** 制单人 描述 */
	private static final String Key_FCreatordesc = "fcreatordesc";
	
	/*** 业务数量描述字段*/
	private static final String Key_FBusinessNumDesc = "fbusinessnumdesc";
	
	/*** 业务数量*/
	private static final String Key_FBusinessNum = "fbusinessnum";
	/*** 附带数量描述字段*/
	private static final String Key_QuantityDesc = "quantitydesc";
	/*** 附带数量*/
	private static final String Key_Quantity = "quantity";
	/*** 附带单价描述字段*/
	private static final String Key_PriceDesc = "pricedesc";
	/*** 附带单价*/
	private static final String Key_Price = "price";

	/*** uniontype：分录联动类型 */
	private static final String Key_Funiontype = "funiontype";
	/*** 合并方案名称 */
	private static final String Key_Fmatchfieldname = "fmatchfieldname";
	/*** 关键字段 */
	private static final String Key_Fmatchfieldkey = "fmatchfieldkey";
	/*** 凭证分录排序规则 */
	private static final String Key_Fentryorder = "fentryorder";
	
	/**构建新的排序*/
	private static final String Key_NewSortorder = "newsortorder";
	private static final String Key_NewSortorderDesc = "newsortorderdesc";
	
	
	/** 数据范围描述 */
	private static final String Key_FDataScopeDesc = "fdatascopedesc";
	/** 数据范围 */
	private static final String Key_FDataScope = "fdatascope";
	/** 多借多贷 / 多贷多借 */
	private static final String Key_FNeedMerge = "fneedmerge";
	/** 自平 */
	private static final String Key_FAutoBal = "fautobal";
	/** 可以被反冲*/
	private static final String Key_FCanChargeAgainst = "fcanchargeagainst";
	/**附件*/
	private static final String Key_FAttachment = "attachment";
	
	
	/** 现金流量描述 str */
	private static final String Key_CashflowDesc = "cashflowdesc";
	/** 现金流量xml */
	private static final String Key_CashflowValue = "cashflowvalue";

	
	/** 计量单位描述 str */
	private static final String Key_MeasureUnitDesc = "measureunitdesc";
	/** 计量单位xml */
	private static final String Key_MeasureUnitValue = "measureunitvalue";
	
	private static final String KEY_BUILDVCHGEN = "buildvchgen";
	private static final String KEY_OPER = "oper";
	private static final String KEY_UNOPER = "unoper";
	private static final String BATCH_FILLENTRY = "batchfillentry";
	// 凭证分录模版
	private static final String DELROW_VCHENTRY = "delrow_vchentry";
	/** 凭证模版汇率xml */
	private static final String Key_FXml = "fxml";
	/** 凭证模版汇率xml原语言 */
	private static final String Key_FXmlLang = "fxmllang";
	/***
	 * 过滤条件描述
	 */
	private static final String Key_ConditionDesc = "conditiondesc";
	/***
	 * 过滤条件
	 */
	private static final String Key_Condition = "condition";
	
	private Boolean IsPropertyChanged = Boolean.TRUE;

	// 凭证分录模版
	/***
	 * 过账截止日期描述
	 */
	private static final String Key_ExpireDateDesc = "expiredatedesc";
	/***
	 * 过账截止日期
	 */
	private static final String Key_ExpireDate = "expiredate";
	/** 主表核算项目描述 */
	private static final String Key_FMainAsstDesc = "mainfasstdesc";

	/** 主表核算项目 */
	private static final String Key_FMainAssts = "mainfassts";
	private Map<String, List<VchTplField>> extFieldMap;
	private Set<String> extTplHeadFieldKey;
	private Set<String> extTplEntryFieldKey;
	/** 凭证模版分录的字段的字段来源是否凭证分录 */
	private static final String IS_VCH_ENTRY = "isvoucherentry";
	

	/** 公共分录摘要 */
	private static final String Key_CommonField = "commonfield";
	/** 公共分录摘要描述 */
	private static final String Key_CommonField_Desc = "commonfielddesc";
	/** 关联单据 */
	private static final String RELATIONBILLS = "relationbills";
	/** 公共分录关联字段 */
	private static final String RELATIONFIELDS = "recommonfield";
	private static final String RELATIONINFO = "recommoninfo";
	/** 所属的来源单据类型 */
	private static final String BELONGSOURCEBILLS = "belongsources";
	/** 事件类型 */
	private static final String Key_eventclass = "eventclass";
    

	// 描述字段的后缀
	private static final String DESC_SUFFIX = "desc";

	// 需要特殊处理的描述字段与之对应的原字段不一致的情况，明细表单字段
	private static final Map<String, String> entryDescriptionMapper = new HashMap<>();
	// 需要特殊处理的描述字段与之对应的原字段不一致的情况，固定字段
	private static final Map<String, String> baseInfoDescriptionMapper = new HashMap<>();

	static {
		entryDescriptionMapper.put(Key_FAccountDesc, Key_FAccounts);
		entryDescriptionMapper.put(Key_FAsstDesc, Key_FAssts);
		entryDescriptionMapper.put(Key_ExpireDateDesc, Key_ExpireDate);
		entryDescriptionMapper.put(Key_FMainAsstDesc, Key_FMainAssts);
		entryDescriptionMapper.put(Key_CashflowDesc, Key_CashflowValue);
		entryDescriptionMapper.put(Key_FOriAmountDesc, Key_FOriAmount);
		entryDescriptionMapper.put(Key_FLocalAmountDesc, Key_FLocalAmount);
		entryDescriptionMapper.put(Key_FRateDesc, Key_FRateNew);
		entryDescriptionMapper.put(Key_MeasureUnitDesc, Key_MeasureUnitValue);
		entryDescriptionMapper.put(Key_FExplanationDesc, Key_FExplanation);
		entryDescriptionMapper.put(Key_FDataScopeDesc, Key_FDataScope);
		entryDescriptionMapper.put(Key_PriceDesc, Key_Price);
		entryDescriptionMapper.put(Key_QuantityDesc, Key_Quantity);
		entryDescriptionMapper.put(Key_FDCDesc, Key_FDCValue);
		entryDescriptionMapper.put(Key_FBusinessNumDesc,Key_FBusinessNum);
		
		baseInfoDescriptionMapper.put(Key_Fmatchfieldname, Key_Fmatchfieldkey);
		baseInfoDescriptionMapper.put("fbizdatedesc", "fbizDate2");
		baseInfoDescriptionMapper.put(Key_FVchDateDesc, Key_FVchDate2);
		baseInfoDescriptionMapper.put(Key_FVchGrpDesc, Key_FVchGrp);
		baseInfoDescriptionMapper.put(Key_EntryMergeOptionDesc, Key_EntryMergeOption);
		baseInfoDescriptionMapper.put(Key_ConditionDesc, Key_Condition);
		baseInfoDescriptionMapper.put(Key_FCreatordesc, Key_FCreator);
	}

	@Override
	public void initialize() {

		super.initialize();
		// Every description field listed here opens its editor on click, so a new description
		// field must be added to this list as well.
		addClickListeners(new String[] { Key_FVchGrpDesc, Key_FBillFilterDesc, Key_FAccountDesc, Key_FAsstDesc,
				Key_FDCDesc, Key_FOriAmountDesc, Key_FLocalAmountDesc, Key_FExplanationDesc, Key_FFreferencedesc,
				Key_FDataScopeDesc, Key_CashflowDesc, Key_MeasureUnitDesc, Key_ConditionDesc, Key_QuantityDesc,
				Key_PriceDesc, Key_Fmatchfieldname, Key_EntryMergeOptionDesc, Key_ExpireDateDesc,
				Key_FBusinessNumDesc, Key_FVchDateDesc, Key_FBizDateDesc, Key_FMainAsstDesc, Key_FRateDesc,
				Key_CommonField,Key_FCreatordesc,RELATIONFIELDS,Key_NewSortorderDesc});
		addItemClickListeners(new String[] { "toolbarap" });
		//为分录类型添加F7选择监听
		BasedataEdit vchEnryType = (BasedataEdit) (this.getControl("fvchentrytypeid"));
		vchEnryType.addBeforeF7SelectListener(this);
		//为关联单据添加F7选择监听
		MulBasedataEdit relats=(MulBasedataEdit)this.getControl(RELATIONBILLS);
		relats.addBeforeF7SelectListener(this);
		
		// 初始化当前的PKValue到缓存中
		
		Long pkValue = 0L;
		// The PK lives in the page cache so it survives across requests of the same page. The form
		// parameter is copied in only while the cached value is absent or 0. A missing parameter
		// is stored as "0", which marks a new template. A non-numeric cached value makes parseLong
		// throw.
		if (this.getPageCache().get(CacheKey_PKValue) != null) {
			pkValue = Long.parseLong(this.getPageCache().get(CacheKey_PKValue));
		}
		if (pkValue == 0L) {
			String curPKStr = (String) this.getView().getFormShowParameter()
					.getCustomParam(CustParamKey_PKValue);
			if (curPKStr == null) {
				curPKStr = "0";
			}
			this.getPageCache().put(CacheKey_PKValue, curPKStr);
		}
	}

	// 加载扩展字段，按表头和分录分组
	private Map<String, List<VchTplField>> loadExtFieldInfo() {
		// The field map is built once per plugin instance from the cached "ai_vchtpl_extfield"
		// data. Each row goes to "head" only when its sort is Head; every other sort goes to
		// "entry". VchTplFieldSort.valueOf throws when "tplfieldsort" is not an exact enum name.
		if (extFieldMap == null) {
			extFieldMap = new HashMap<>();
			Map<Object, DynamicObject> extFields = BusinessDataServiceHelper
					.loadFromCache("ai_vchtpl_extfield", null);
			List<VchTplField> headList = new ArrayList<>();
			List<VchTplField> entryList = new ArrayList<>();
			for (Map.Entry<Object, DynamicObject> entry : extFields.entrySet()) {
				DynamicObject field = entry.getValue();
				VchTplField tplField = new VchTplField();
				tplField.setValDependFieldType(ValDependFieldType.Formula);
				tplField.setFieldName(field.getString("vchfieldname"));
				String fieldKey = field.getString("tplfieldkey");
				tplField.setTplFieldKey(fieldKey);
				tplField.setTplFieldName(field.getString("tplfieldname"));

				VchTplFieldSort sort = VchTplFieldSort.valueOf(field.getString("tplfieldsort"));
				tplField.setVchTplFieldSort(sort);
				if (VchTplFieldSort.Head.equals(sort)) {
					headList.add(tplField);
				} else {
					entryList.add(tplField);
				}

			}
			extFieldMap.put("head", headList);
			extFieldMap.put("entry", entryList);
		}
		// The head and entry key sets are rebuilt on every call, even when the map came from the
		// earlier build.
		List<VchTplField> headField = extFieldMap.get("head");

		extTplHeadFieldKey = new HashSet<>(headField.size());
		for (VchTplField vchTplField : headField) {
			extTplHeadFieldKey.add(vchTplField.getTplFieldKey());
		}
		List<VchTplField> entryField = extFieldMap.get("entry");
		extTplEntryFieldKey = new HashSet<>(entryField.size());
		for (VchTplField vchTplField : entryField) {
			extTplEntryFieldKey.add(vchTplField.getTplFieldKey());
		}

		return extFieldMap;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		
		super.afterCreateNewData(e);
		try {
			IDataModel model = this.getModel();

			// 初始化将构建模板的按钮设置为不可见
			this.getView().setVisible(false, new String[] { KEY_OPER });
			// 初始化当前的PKValue到缓存中
			Long pkValue = Long.parseLong(this.getPageCache().get(CacheKey_PKValue));
			Long currentSignOrgId = 0L;

			// 得到当前所在的组织
			if (pkValue == 0L) {

				String orgFilterObjId = (String) this.getView().getFormShowParameter()
						.getCustomParam(Key_Org);

				// The organization comes from the "createorg" parameter when one is given.
				// Otherwise the signed-in org is used if the user has accounting permission on it.
				// If not, the first permitted org is used. An empty permission list throws, and
				// the message is shown by the catch block.
				if (orgFilterObjId != null && orgFilterObjId.trim().length() != 0) {
					currentSignOrgId = Long.parseLong(orgFilterObjId);
				} else {
					RequestContext requestContext = RequestContext.get();
					currentSignOrgId = requestContext.getOrgId();
					List<String> orgIds = getAccountingPerminssionOrg();
					if (orgIds == null || orgIds.size() == 0) {
						throw new KDBizException(
								ResManager.loadKDString("当前用户没有取得有权限的组织。", "VchTemplateEdit_0", "fi-ai-formplugin",
										new Object[0]));
					} else if (!orgIds.contains(Long.toString(currentSignOrgId))) {
						if (orgIds.size() > 0) {
							currentSignOrgId = Long.parseLong(orgIds.get(0));
						}
					}
				}
				//如果currentSignOrgId为0，说明找不到对应的登入组织，不往下执行，避免不必要的报错
				if(currentSignOrgId != 0L){
					// 预防判断setdefaultvalue，赋值接口失效
					this.getPageCache().put("caching", "caching");
					this.getModel().setValue(Key_Org, currentSignOrgId);
					this.getPageCache().remove("caching");
					loadBookType();
				}
				// The voucher preview is hidden only for a template that has no PK yet.
				this.getView().setVisible(false, new String[] { "previewvoucher" });
				
			}
			setBuildVchGenCombo();
			String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
			String copyid = (String) this.getView().getFormShowParameter().getCustomParam("copyid");
			MainEntityType vchTemplateType = EntityMetadataCache
					.getDataEntityType("ai_vchtemplate");
			// A copy needs both the "COPY" status and a non-blank source id. The bill number gets
			// "#" appended, so "V001" becomes "V001#". The control strategy is cleared, and the
			// sort option is taken over from the source.
			if (("COPY").equals(status) && StringUtils.isNotBlank(copyid)) {
				DynamicObject vchTempObj = BusinessDataReader.loadSingle(copyid,
						vchTemplateType);
				setTemplateObj(vchTempObj);
				getModel().setValue(Key_FBillNo, vchTempObj.getString(Key_FBillNo) + "#");
				getModel().setValue(Key_FDescription, vchTempObj.getString("name"));
				getModel().setValue("ctrlstrategy", null);
				//复制出的方案，默认排序结果与原方案一致
				String optionStr = (String)vchTempObj.get("newsortorder");
				if(StringUtils.isNotBlank(optionStr)){
					getModel().setValue("newsortorder", optionStr);
					VchTplEntryNewSortOption op = SerializationUtils.fromJsonString(optionStr, VchTplEntryNewSortOption.class);
					// An option that does not deserialize leaves the stored JSON in place without
					// a description.
					if(op != null)
						getModel().setValue("newsortorderdesc", op.toString());
				}
				
			} else if (pkValue != 0L) {
				DynamicObject vchTempObj = BusinessDataReader.loadSingle(pkValue,
						vchTemplateType);
				setTemplateObj(vchTempObj);
				String optionStr = (String)vchTempObj.get("newsortorder");
				if(StringUtils.isNotBlank(optionStr)){
					getModel().setValue("newsortorder", optionStr);
					VchTplEntryNewSortOption op = SerializationUtils.fromJsonString(optionStr, VchTplEntryNewSortOption.class);
					if(op != null)
						getModel().setValue("newsortorderdesc", op.toString());
				}else{
					VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();
					getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
					getModel().setValue("newsortorderdesc", op.toString());
					String sortType = (String)getModel().getValue("fentryorder");//取的是旧排序规则
					if("1".equals(sortType)){
						op.setFirstOrder4(true);
						op.setSecondOrder2(true);
					}else if("2".equals(sortType)){
						op.setFirstOrder1(true);
						op.setSecondOrder3(true);
					}else if("3".equals(sortType)){
						op.setFirstOrder1(true);
						op.setSecondOrder2(true);
					}
					// The option is written a second time because the legacy flags were applied
					// after the first write. Without this, the model would hold only the default
					// option.
					getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
					getModel().setValue("newsortorderdesc", op.toString());
					
				}
			} else {
				String billNo = (String) this.getView().getFormShowParameter()
						.getCustomParam(Key_FBillNo);
				//选择事件时，需要记录事件id
				boolean isEvent=billNo.indexOf("@ai_eventclass")==0;
				model.setValue("isevent",isEvent);
				if(isEvent){
					model.setValue(Key_eventclass, Long.valueOf(billNo.substring("@ai_eventclass".length())));
					model.setValue(Key_FSourceBill, "ai_eventclass");
					// 事件模板隐藏关联单据选字段
					this.getView().setVisible(false, new String[] {RELATIONBILLS });
					this.getView().setVisible(false, new String[] {RELATIONFIELDS });
				}else{
				model.setValue(Key_FSourceBill, billNo);
				}
				defaultValueSetting(model);
				this.getView().setVisible(false, new String[] { "belongsource" });
				this.getView().setVisible(false, new String[] { BELONGSOURCEBILLS });

				// 方案详情中字段默认值设置
				VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();
				op.setFirstOrder1(true);
				op.setSecondOrder2(true);
				getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
				getModel().setValue("newsortorderdesc", op.toString());
			}
			// For each voucher entry row with assistant data, the distinct item classes are cached
			// as JSON under "vch" plus the row index, so row 0 uses "vch0". Rows without data or
			// item maps get no key, and duplicate classes collapse in the set.
			DynamicObjectCollection obc = model.getEntryEntity(Key_VchEntry);
			if (obc != null && obc.size() > 0) {
				for (int i = 0; i < obc.size(); i++) {
					String fassts = obc.get(i).getString(Key_FAssts);
					if (StringUtils.isNotBlank(fassts)) {
						VchTplAsst vchTplAsst = SerializationUtils.fromJsonString(fassts,
								VchTplAsst.class);
						if (vchTplAsst != null && vchTplAsst.getItemClassMaps() != null) {
							List<AbstractVchTplItemMap> itemClassMaps = vchTplAsst
									.getItemClassMaps();
							if (itemClassMaps != null && itemClassMaps.size() > 0) {
								Set<String> set = new HashSet<>(16);
								for (AbstractVchTplItemMap map : itemClassMaps) {
									set.add(map.getItemClass());
								}
								String jo = SerializationUtils.toJsonString(set);
								this.getPageCache().put(("vch") + i, jo);
							}
						}
					}
				}
			}
			fillComboBox();
			// 获取账簿记账日期
			if ("NEW".equals(status)) {
				String exp = this.getPageCache().get("bookdate");
				if (StringUtils.isNotBlank(exp)) {
					List<VchFormulaFilterSetRow> list = new ArrayList<>(1);
					VchExpireDate box = convertToNewDateBox(exp);
					VchFormulaFilterSetRow row = new VchFormulaFilterSetRow();
					VchTplExpression vchTplExpression = new VchTplExpression();
					vchTplExpression.setFilterCondition(null);
					vchTplExpression.setExpression(box.getExp());
					vchTplExpression.setExprTran(box.getDateName());
					vchTplExpression.setExprType(ExpressionType.Formula);
					vchTplExpression
							.setFilterString("{\"filterRow\":[],\"forList\":false}");
					row.setFieldExp(vchTplExpression);
					row.setPkValue(0L);
					list.add(row);
					box.setItems(list);
					model.setValue(Key_FVchDate2, SerializationUtils.toJsonString(box));
					model.setValue(Key_FVchDateDesc, box.getDateName());
				}
			}
			setReOperCombo();
		} catch (Exception exception) {
			logger.error("######## 业务单据生成凭证控制," + exception.getMessage(), exception);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
					"closeCurrentPage", this);
			this.getView().showConfirm(exception.getMessage(), MessageBoxOptions.OK,
					confirmCallBacks);

		}
		// This call sits outside the try block, so it runs even when loading failed.
		this.initAutoBalControl();
	}

}
