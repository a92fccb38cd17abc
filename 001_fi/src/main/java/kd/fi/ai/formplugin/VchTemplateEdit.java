package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.bos.ext.fi.entity.property.BookdateProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryFieldContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMainItemMap;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.accsys.AccountBookInfo;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.enums.BuildVchGenType;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.formplugin.dao.FormDesignDao;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;

/**
 * 凭证模版制作表单插件
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

	/**
	 * Key of the header flex panel. loadCustomControlMetas and createDynamicFieldEdit add the
	 * header extension fields, each with its desc twin, to the container that has this key.
	 */
	private static final String FS_BASEINFO = "fs_baseinfo";
	/**
	 * Readable summary of the entry-merge option. baseInfoDescriptionMapper pairs it with
	 * entrymergeoption, so emptying the summary in the form also empties the stored option JSON.
	 */
	private static final String Key_EntryMergeOptionDesc = "entrymergeoptiondesc";
	private static final String Key_EntryMergeOption = "entrymergeoption";
	/**
	 * Operation key that setOperComboNew adds from entity metadata when the bill's operation map
	 * lacks it, and that it then preselects in the oper combo.
	 */
	private static final String AUDIT = "audit";
	private static final String NON_FIELDS = "nonFields";

	/**
	 * Instance logger. It records exceptions in the load path of afterCreateNewData, template JSON
	 * that can't be deserialized, and the exceptions that the row-preset methods catch and ignore.
	 */
	private Log logger = LogFactory.getLog(VchTemplateEdit.class);

	/**
	 * Name of the custom parameter under which sub-forms receive the source bill number or the
	 * event-class id. setShowParameter and the account and auxiliary openers write it as a string
	 * literal.
	 */
	private static final String BUILD = "build";
	/**
	 * 单据类型,srcMainEntityType。
	 */
	private static final String MAINTYPE = "srcMainEntityType";
	// 缓存校验结果
	private static final String SAVE_CHECK = "saveCheck";

	/**
	 * Public form number of this editor page.
	 */
	public static final String FormId_VchTemplateEdit = "ai_vchtemplateedit";
	/**
	 * Sub-form opened from the rate desc cell. click passes this form number to showForm, and the
	 * result comes back under the fratedesc action id.
	 */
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
	/**
	 * Readable text of the new sort option. afterCreateNewData and receiveNewSortOption keep it in
	 * step with the JSON in newsortorder by calling toString on the deserialized option.
	 */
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
	
	/**
	 * Keys of the generation-timing combo and of the generate and delete operation combos.
	 * setBuildVchGenCombo offers only one timing, and propertyChanged hides the oper combo while
	 * the timing is AFTER.
	 */
	private static final String KEY_BUILDVCHGEN = "buildvchgen";
	private static final String KEY_OPER = "oper";
	private static final String KEY_UNOPER = "unoper";
	/**
	 * Operation key handled in afterDoOperation: the value behind the focused entry cell is copied
	 * from the current row to every row below it.
	 */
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
    /**
     * 是否触发属性更改
     */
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

    /**
     * 扩展字段
     */
    private Map<String, List<VchTplField>> extFieldMap = null;

    /**
     * Template field keys of the header extension fields. The set is null until loadExtFieldInfo
     * runs, and that method rebuilds it on every call, so click, closedCallBack, onGetControl and
     * getVchTemplate all call it before they read the set.
     */
    private Set<String> extTplHeadFieldKey;
    /**
     * The same as the header set, for voucher-entry extension fields. Callers remove the text
     * "desc" from a key before they test it, so both the value column and its desc twin match.
     */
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
	/**
	 * Header field holding the raw JSON returned by the multi-relation field form. recommonfield
	 * holds the readable text that receiveCommonSetcol builds from it by joining values with " ;
	 * ".
	 */
	private static final String RELATIONINFO = "recommoninfo";
	/** 所属的来源单据类型 */
	private static final String BELONGSOURCEBILLS = "belongsources";
	/** 事件类型 */
	private static final String Key_eventclass = "eventclass";
    

	// 描述字段的后缀
	private static final String DESC_SUFFIX = "desc";


    /**
     * 分录列<->名称对应map
     */
    private final static Map<String, String> entryDescriptionMapper = new HashMap<>();
	// 需要特殊处理的描述字段与之对应的原字段不一致的情况，固定字段
	private static final Map<String, String> baseInfoDescriptionMapper = new HashMap<>();

	static {
		// Pairs each voucher-entry desc column with the value column behind it. propertyChanged
		// clears the value in the same row when its desc is emptied, and banchFillEntryVou uses
		// the pair to find the real field under a focused desc cell. Example: emptying
		// faccountdesc in row 2 sets faccounts of row 2 to "", and focusing fexplanationdesc makes
		// batch fill copy fexplanation.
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
		
		// Header desc fields and the header value fields they describe. propertyChanged clears the
		// mapped field without a row index when the desc becomes empty. For example, emptying
		// fcreatordesc sets fcreator to "", and emptying conditiondesc sets condition to "".
		baseInfoDescriptionMapper.put(Key_Fmatchfieldname, Key_Fmatchfieldkey);
		baseInfoDescriptionMapper.put("fbizdatedesc", "fbizDate2");
		baseInfoDescriptionMapper.put(Key_FVchDateDesc, Key_FVchDate2);
		baseInfoDescriptionMapper.put(Key_FVchGrpDesc, Key_FVchGrp);
		baseInfoDescriptionMapper.put(Key_EntryMergeOptionDesc, Key_EntryMergeOption);
		baseInfoDescriptionMapper.put(Key_ConditionDesc, Key_Condition);
		baseInfoDescriptionMapper.put(Key_FCreatordesc, Key_FCreator);
	}

	/**
	 * Wires the listeners before any data is bound. Clicks on the listed desc cells go to click,
	 * toolbar clicks go to itemClick, and the entry-type and relation-bill pickers go to
	 * beforeF7Select. It then seeds the page cache with the current primary key; the rest of the
	 * plugin reads that cached key instead of the show parameter, so save and newTemplate can
	 * change it.
	 */
	@Override
	public void initialize() {

		super.initialize();
		// Every key listed here must have a branch in click that opens a sub-form. Extension
		// fields are not listed because onGetControl gives their controls a click listener when
		// they are built.
		addClickListeners(new String[] { Key_FVchGrpDesc, Key_FBillFilterDesc, Key_FAccountDesc, Key_FAsstDesc,
				Key_FDCDesc, Key_FOriAmountDesc, Key_FLocalAmountDesc, Key_FExplanationDesc, Key_FFreferencedesc,
				Key_FDataScopeDesc, Key_CashflowDesc, Key_MeasureUnitDesc, Key_ConditionDesc, Key_QuantityDesc,
				Key_PriceDesc, Key_Fmatchfieldname, Key_EntryMergeOptionDesc, Key_ExpireDateDesc,
				Key_FBusinessNumDesc, Key_FVchDateDesc, Key_FBizDateDesc, Key_FMainAsstDesc, Key_FRateDesc,
				Key_CommonField,Key_FCreatordesc,RELATIONFIELDS,Key_NewSortorderDesc});
		addItemClickListeners(new String[] { "toolbarap" });
		//为分录类型添加F7选择监听
		BasedataEdit vchEnryType = (BasedataEdit) (this.getControl("fvchentrytypeid"));
		// beforeF7Select filters entry types by the create org and its ancestor orgs, so this
		// listener must be in place before any picker opens.
		vchEnryType.addBeforeF7SelectListener(this);
		//为关联单据添加F7选择监听
		MulBasedataEdit relats=(MulBasedataEdit)this.getControl(RELATIONBILLS);
		// beforeF7Select filters the relation-bill picker so that bills returned by
		// getNotEntityBillId are excluded.
		relats.addBeforeF7SelectListener(this);
		
		// 初始化当前的PKValue到缓存中
		
		Long pkValue = 0L;
		// A cached non-zero key wins over the show parameter, so the key cached after a successful
		// save stays in force on later requests of the same page.
		if (this.getPageCache().get(CacheKey_PKValue) != null) {
			pkValue = Long.parseLong(this.getPageCache().get(CacheKey_PKValue));
		}
		if (pkValue == 0L) {
			String curPKStr = (String) this.getView().getFormShowParameter()
					.getCustomParam(CustParamKey_PKValue);
			// A missing pkvalue parameter becomes "0", which afterCreateNewData reads as either a
			// new template or a copy.
			if (curPKStr == null) {
				curPKStr = "0";
			}
			this.getPageCache().put(CacheKey_PKValue, curPKStr);
		}
	}

	// 加载扩展字段，按表头和分录分组
	private Map<String, List<VchTplField>> loadExtFieldInfo() {
		// Lazily loads the extension field definitions once per plugin instance from the cached
		// ai_vchtpl_extfield rows, split into a "head" list and an "entry" list. Each row becomes
		// a Formula-type VchTplField that carries its voucher field name, template key and
		// template caption. A sort of Head goes to the head list and any other sort to the entry
		// list. valueOf throws when tplfieldsort holds a name the enum doesn't define.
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
				// Only Head is tested, so every non-head sort ends up among the voucher-entry
				// columns.
				if (VchTplFieldSort.Head.equals(sort)) {
					headList.add(tplField);
				} else {
					entryList.add(tplField);
				}

			}
			extFieldMap.put("head", headList);
			extFieldMap.put("entry", entryList);
		}
		List<VchTplField> headField = extFieldMap.get("head");

		// The two key sets are rebuilt from the cached lists on every call, not only on the first
		// load, which keeps them non-null for each caller.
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

	/**
	 * Fills the model once a new data package exists. There are three paths. COPY status with a
	 * copyid loads that template and appends "#" to its number. A non-zero cached key loads the
	 * stored template. Any other case starts a new template for the bill or event class passed in
	 * the number parameter. Afterwards the method caches the item classes used by each row, fills
	 * the combos, sets a default voucher date for NEW status and fills the re-operation combo.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		
		super.afterCreateNewData(e);
		// Any exception in these steps is logged and shown in a confirm box whose callback id
		// closeCurrentPage is handled in confirmCallBack. initAutoBalControl still runs after the
		// catch.
		try {
			IDataModel model = this.getModel();

			// 初始化将构建模板的按钮设置为不可见
			this.getView().setVisible(false, new String[] { KEY_OPER });
			// 初始化当前的PKValue到缓存中
			Long pkValue = Long.parseLong(this.getPageCache().get(CacheKey_PKValue));
			// Stays 0 for an existing template, because only the new-template path below picks an
			// org.
			Long currentSignOrgId = 0L;

			// 得到当前所在的组织
			if (pkValue == 0L) {

				// Order of choice for the org: first the createorg show parameter, then the user's
				// current org when it is among the permitted orgs, then the first permitted org.
				// Example: current org 100 with permitted ["200","300"] gives 200. When no org is
				// permitted at all, a KDBizException carries the message to the catch below.
				String orgFilterObjId = (String) this.getView().getFormShowParameter()
						.getCustomParam(Key_Org);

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
					// The "caching" flag makes propertyChanged return early for createorg, so this
					// default value doesn't open the org-switch confirm. loadBookType then picks a
					// book type and, through bookTypeChange, the chart of accounts and the default
					// voucher type.
					this.getModel().setValue(Key_Org, currentSignOrgId);
					this.getPageCache().remove("caching");
					loadBookType();
				}
				// The preview button stays hidden for an unsaved template; a successful save makes
				// it visible.
				this.getView().setVisible(false, new String[] { "previewvoucher" });
				
			}
			setBuildVchGenCombo();
			String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
			String copyid = (String) this.getView().getFormShowParameter().getCustomParam("copyid");
			// Entity type used to read stored templates; both the COPY path and the primary-key
			// path load through it.
			MainEntityType vchTemplateType = EntityMetadataCache
					.getDataEntityType("ai_vchtemplate");
			// A copy keeps every setting of the source template, but its number gets a "#" suffix
			// and its control strategy is cleared. The cached key stays 0, so save creates a new
			// record.
			if (("COPY").equals(status) && StringUtils.isNotBlank(copyid)) {
				DynamicObject vchTempObj = BusinessDataReader.loadSingle(copyid,
						vchTemplateType);
				setTemplateObj(vchTempObj);
				getModel().setValue(Key_FBillNo, vchTempObj.getString(Key_FBillNo) + "#");
				getModel().setValue(Key_FDescription, vchTempObj.getString("name"));
				getModel().setValue("ctrlstrategy", null);
				//复制出的方案，默认排序结果与原方案一致
				String optionStr = (String)vchTempObj.get("newsortorder");
				// A copy takes the same entry sort order as the template it came from.
				if(StringUtils.isNotBlank(optionStr)){
					getModel().setValue("newsortorder", optionStr);
					VchTplEntryNewSortOption op = SerializationUtils.fromJsonString(optionStr, VchTplEntryNewSortOption.class);
					if(op != null)
						getModel().setValue("newsortorderdesc", op.toString());
				}
				
			} else if (pkValue != 0L) {
				// setTemplateObj fills every header and entry field from the stored record and its
				// fxml JSON.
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
					getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
					getModel().setValue("newsortorderdesc", op.toString());
					
				}
			} else {
				// For a new template, the number parameter names the source: either a bill form
				// number or "@ai_eventclass" followed by an event-class id. Example:
				// "@ai_eventclass123" sets isevent to true, eventclass to 123 and fsourcebill to
				// "ai_eventclass".
				String billNo = (String) this.getView().getFormShowParameter()
						.getCustomParam(Key_FBillNo);
				//选择事件时，需要记录事件id
				boolean isEvent=billNo.indexOf("@ai_eventclass")==0;
				// isevent must be set before anything calls getSourceTuple, which reads it to
				// choose between eventclass and fsourcebill.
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
				// Runs after fsourcebill or eventclass is set, because it reads the source's name
				// and entity type to build the first row's defaults.
				defaultValueSetting(model);
				// The owner columns are hidden until a relation source or relation bills are
				// chosen.
				this.getView().setVisible(false, new String[] { "belongsource" });
				this.getView().setVisible(false, new String[] { BELONGSOURCEBILLS });

				// 方案详情中字段默认值设置
				VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();
				// Default order for a new template: first order option 1 and second order option
				// 2.
				op.setFirstOrder1(true);
				op.setSecondOrder2(true);
				getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
				getModel().setValue("newsortorderdesc", op.toString());
			}
			// For each row whose fassts holds item-class maps, caches the set of item classes
			// under "vch" plus the row index. receiveAcctsSet and preSetVoucherInfo read these
			// sets when a new condition-expression row takes its dimensions from earlier rows.
			// Example: row 1 with classes A and B caches "vch1" as the JSON array ["A","B"].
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
			// fillComboBox also stores the source's book-date field under "bookdate" through
			// fillVchDateItems. The NEW branch below reads that value, so this call must come
			// first.
			fillComboBox();
			// 获取账簿记账日期
			if ("NEW".equals(status)) {
				// When the source has a book-date property, a new template's voucher date defaults
				// to a formula on that field, with no condition and an empty filter row list. The
				// display text is the property's display name, obtained through
				// convertToNewDateBox.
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
					// pkValue 0 marks the row as not yet stored.
					row.setPkValue(0L);
					list.add(row);
					box.setItems(list);
					model.setValue(Key_FVchDate2, SerializationUtils.toJsonString(box));
					model.setValue(Key_FVchDateDesc, box.getDateName());
				}
			}
			// Runs last because it reads fsourcebill, which every path above has set by now.
			setReOperCombo();
		} catch (Exception exception) {
			logger.error("######## 业务单据生成凭证控制," + exception.getMessage(), exception);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
					"closeCurrentPage", this);
			this.getView().showConfirm(exception.getMessage(), MessageBoxOptions.OK,
					confirmCallBacks);

		}
		this.initAutoBalControl();
	}

    /**
     * Fills the re-operation combo with the source bill's operations that also appear in the
     * bill's build-voucher operation config, keeping the order of getAllOperationFromBill. When
     * nothing is configured the combo is hidden. The first match is preselected in the control,
     * and the model value is only written when it is blank, so a loaded template keeps its saved
     * choice.
     */
    private void setReOperCombo() {
        // 再操作
        DynamicObject sourcebill = (DynamicObject)getModel().getValue("fsourcebill");
        // With no source bill there is nothing to offer, and the combo is left as it is.
        if (sourcebill == null) {
            return;
        }
        // A source bill's primary key is its form number.
        String billtype = (String)sourcebill.getPkValue();
        Map<String, String> buildVoucherOptFromBill =
            DapWriteAndBlackOpSetUtil.getBuildVoucherOptFromBill(billtype);
        if (buildVoucherOptFromBill.isEmpty()) {
            getView().setVisible(false, new String[] {"reoper"});
            return;
        }
        List<ComboItem> allOperationFromBill =
            DapBuildVoucherCommonUtil.getAllOperationFromBill(billtype, true);
        // 取交集数据
        Set<String> keySet = buildVoucherOptFromBill.keySet();
        // Example: bill operations [submit, audit, close] and config keys {audit, close} give
        // [audit, close], so audit is preselected.
        List<ComboItem> newOperationFromBill = allOperationFromBill.stream()
            .filter(v -> keySet.contains(v.getValue())).collect(Collectors.toList());
        if (!newOperationFromBill.isEmpty()) {
            ComboEdit combo = (ComboEdit)getControl("reoper");
            combo.setComboItems(newOperationFromBill);
            combo.selectedStore(newOperationFromBill.get(0));
            Object value = getModel().getValue("reoper");
            if (value == null || value.equals("")) {
                getModel().setValue("reoper",
                    newOperationFromBill.get(0).getValue());
            }
        }
    }

    /**
     * Starts a new template: copies the source's name into the description, then fills row 0 with
     * defaults derived from the source's entity type.
     */
    public void defaultValueSetting(IDataModel model) {
        // 分录1默认值设置
        int defIndex = 0;
        Tuple<Boolean, DynamicObject> sourceTuple = this.getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        if (sourceBill != null) {
            this.getModel().setValue("fdescription", sourceBill.get("name"));
        }
        defaultRowValueSetting(defIndex, this.readSrcMainET());
    }

    /**
     * Fills one voucher-entry row with defaults. The explanation comes from the source's
     * description property, and from remark instead when that property exists too. For any row
     * after the first, the previous row's explanation replaces both, provided that row has a desc
     * and a value. The direction defaults to a single debit item, the currency to the book
     * currency, and the rate to the fixed value 1.
     */
    public void defaultRowValueSetting(int defIndex, MainEntityType vchTemplateType) {
        DynamicProperty descProp = vchTemplateType.getProperty("description");
        DynamicProperty remarkProp = vchTemplateType.getProperty("remark");
        if (descProp != null) {
            getModel().setValue("fexplanationdesc", descProp.getDisplayName(),
                defIndex);
            getModel().setValue("fexplanation", "{description}",
                defIndex);
        }
        // remark is checked after description, so a source with both properties ends up with
        // "{remark}".
        if (remarkProp != null) {
            getModel().setValue("fexplanationdesc", remarkProp.getDisplayName(),
                defIndex);
            getModel().setValue("fexplanation", "{remark}",
                defIndex);
        }
        // Example: adding row 3 while row 2 holds the desc "Memo" and the expression "{remark}"
        // gives row 3 the same pair, whatever the source offers.
        Object explanationDesc = defIndex > 0
            ? getModel().getValue("fexplanationdesc", defIndex - 1) : null;
        Object explanation = defIndex > 0
            ? getModel().getValue("fexplanation", defIndex - 1) : null;
        if (explanationDesc != null && explanation != null) {
            getModel().setValue("fexplanationdesc", explanationDesc, defIndex);
            getModel().setValue("fexplanation", explanation, defIndex);
        }

        // 借贷方向
        String defDcValue = String.format(ResManager.loadKDString(
            "{\"items\":" + "[{\"filterSet\":{" + "\"exprTran\":\"\",\"description\":{\"zh_CN\":\"\"},"
                + "\"exprType\":\"Formula\",\"blank\":true,\"localeExprTran\":" + "{\"zh_CN\":\"\"}},"
                + "\"dc\":\"1\",\"dcName\":\"借\"}]" + "}",
            "VchTemplateEdit_36", "fi-ai-formplugin", new Object[0]));
        // The debit default is a localized resource string, so its readable direction name can
        // differ by language while the direction code "1" stays the same.
        getModel().setValue("fdcvalue", defDcValue, defIndex);
        getModel().setValue("fdcdesc",
            ResManager.loadKDString("借", "VchTemplateEdit_1", "fi-ai-formplugin", new Object[0]),
            defIndex);

        // 原币
        getModel().setValue("foricurrency", "@bookCurrencyID", defIndex);
        // 汇率
        getModel().setValue("frate", 1, defIndex);// 源数据
        getModel().setValue("fratedesc", 1, defIndex);// 显示
        // fratenew holds the rate JSON that save reads; frate and fratedesc hold the combo value
        // and its display text.
        VchTplRate rate = new VchTplRate();
        rate.setSourcetype("fix");
        rate.setFix("1");
        rate.setName("1");
        getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), defIndex);
    }

    /**
     * Locks the amount desc cells of every auto-balance row, whose amounts the voucher builder
     * computes. autoBalChangeEvent applies the same rule whenever the flag changes.
     */
    private void initAutoBalControl() {
        IDataModel model = getModel();
        int count = model.getEntryRowCount("vchentry");
        for (int rowindex = 0; rowindex < count; ++rowindex) {
            boolean isAutoBal = (Boolean)model.getValue("fautobal", rowindex);
            getView().setEnable(!isAutoBal, rowindex,
                new String[] {"foriamountdesc", "flocalamountdesc"});
        }
    }

    /**
     * Picks one book type for the create org and applies its chart and voucher type. A null
     * permission list is read as unrestricted, and the first book type with accounttype "1" is
     * taken. An empty list leaves booktype as it is. In both other cases exactly one type is
     * chosen.
     */
    private void loadBookType() {
        Long orgId = (Long)this.getModel().getValue("createorg_id");
        List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(Collections.singletonList(orgId));
        if (bookTypeIds == null) {
            DynamicObjectCollection booktypes = QueryServiceHelper.query("bd_accountbookstype", "id",
                new QFilter[] {new QFilter("accounttype", "=", "1")});
            Long bookTypeID = booktypes.get(0).getLong("id");
            // booktype is a multi-value base-data field, so the single id is passed as an array.
            this.getModel().setValue("booktype", new Long[] {bookTypeID});
            List<Long> bookTypes = new ArrayList<>(1);
            bookTypes.add(bookTypeID);
            this.bookTypeChange(bookTypes);
        } else if (bookTypeIds.size() > 0) {
            Long bookTypeID = bookTypeIds.get(0);
            this.getModel().setValue("booktype", new Long[] {bookTypeID});
            List<Long> bookTypes = new ArrayList<>(1);
            bookTypes.add(bookTypeID);
            this.bookTypeChange(bookTypes);
        }
    }

    /**
     * The only timing offered is AFTER; it is selected in the control and written to the model, so
     * propertyChanged hides the oper combo.
     */
    private void setBuildVchGenCombo() {
        List<ComboItem> list = this.buildVchGenComboData();
        ComboEdit combo = (ComboEdit)this.getControl("buildvchgen");
        combo.setComboItems(list);
        // 默认下拉框第一个值
        combo.selectedStore(list.get(0));
        this.getView().getModel().setValue("buildvchgen", list.get(0).getValue());
    }

    /**
     * Builds the timing combo items: a single AFTER item with a localized caption.
     */
    private List<ComboItem> buildVchGenComboData() {
        List<ComboItem> list = new ArrayList<>();
        // 事后作为唯一默认值
        ComboItem citem2 = new ComboItem();
        citem2.setCaption(new LocaleString(
            ResManager.loadKDString("事后", "VchTemplateEdit_3", "fi-ai-formplugin", new Object[0])));
        citem2.setValue(BuildVchGenType.AFTER.getValue());
        list.add(citem2);
        return list;
    }

    /**
     * Orgs in which the user may create templates, as id strings. A permOrgs show parameter
     * holding a JSON list is used when it is given and isn't "[]". Otherwise the account orgs for
     * which the user holds the NEW permission on ai_vchtemplate are used.
     */
    private List<String> getAccountingPerminssionOrg() {
        String permOrgs = (String)this.getView().getFormShowParameter().getCustomParam("permOrgs");
        if (StringUtils.isNotEmpty(permOrgs) && !permOrgs.equals("[]")) {
            return (List)SerializationUtils.fromJsonString(permOrgs, List.class);
        }
        List<ComboItem> comboItems =
            AccSysUtil.getAcctOrgComboItem("ai_vchtemplate", false, PermissonType.NEW);
        List<String> accOrgIdList = new ArrayList<>(comboItems.size());
        for (ComboItem cb : comboItems) {
            accOrgIdList.add(cb.getValue());
        }
        return accOrgIdList;
    }

    /**
     * After binding, limits the create-org picker to the permitted orgs, locks the auxiliary cells
     * of rows whose account is a source-bill formula, shows either fsourcebill or eventclass, and
     * locks the timing combo.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<String> accountingPerminssionOrg = this.getAccountingPerminssionOrg();
        this.changeOrgFilterTypeFiler(accountingPerminssionOrg);
        IDataModel model = getModel();
        int entryRowCount = model.getEntryRowCount("vchentry");
        for (int row = 0; row < entryRowCount; row++) {

            // 辅助项描述设置禁用
            String acctName = (String)model.getValue("faccountdesc", row);
            // An account desc starting with GetSourceBillVCPropertyValue( or
            // GetSourceBillPropertyValue( means the account is read from the source bill at build
            // time, so the row's auxiliary cells are locked. receiveAcctsSet and preSetVoucherInfo
            // apply the same test.
            if (!StringUtils.isEmpty(acctName)) {
                acctName = acctName.trim();
                boolean asstDescDisabled =
                    acctName.indexOf("GetSourceBillVCPropertyValue(") == 0
                        || acctName.indexOf("GetSourceBillPropertyValue(") == 0;
                this.getView().setEnable(!asstDescDisabled, row,
                    new String[] {"fasstdesc", "fassts"});
            }
        }

        // 事件凭证：隐藏来源单据，事件凭证类只读
        boolean isEvent = (boolean)model.getValue("isevent");
        // An event template hides the source bill and shows the event class read-only; a bill
        // template hides the event class.
        if (isEvent) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"fsourcebill"});
            this.getView().setEnable(false, new String[] {"eventclass"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"eventclass"});
        }

        // Only one timing exists, so the combo stays read-only.
        this.getView().setEnable(Boolean.FALSE, new String[] {"buildvchgen"});
    }

    /**
     * Replaces any filters on the create-org picker with a single "id in" filter over the
     * permitted ids, treating a null id as "0". Example: ["1","2",null] filters on {1,2,0}. The
     * existing filter list object is reused when there is one.
     */
    private void changeOrgFilterTypeFiler(List<String> ids) {
        // 创建组织只能选择有权限的组织
        Set<Long> longIds = ids.stream()
            .map(id -> Long.valueOf((id == null ? "0" : id)))
            .collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", longIds);
        BasedataEdit acctorg = (BasedataEdit)this.getControl("createorg");
        List<QFilter> oldFilters = acctorg.getQFilters();
        if (oldFilters != null) {
            oldFilters.clear();
            oldFilters.add(qFilter);
            acctorg.setQFilters(oldFilters);
        } else {
            acctorg.setQFilter(qFilter);
        }
    }

    /**
     * Routes a click on a desc cell to the sub-form that edits it. Each sub-form is opened with a
     * close callback whose action id closedCallBack matches in order to store the result. Amount,
     * quantity and price are tested first, then the header and entry extension keys, then the
     * other fixed keys.
     */
    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control)evt.getSource();
        // Ensures the extension key sets exist before the branches below test them.
        this.loadExtFieldInfo();
        String key = ctlSource.getKey();
        DynamicProperty property = getModel().getDataEntityType().getProperty(key);
        // Set to "true" when the key isn't a direct property of the main entity type, as with a
        // voucher-entry column. The next getSourceTuple call then takes the source from the
        // current row's owner and resets the flag to "".
        getPageCache().put("isvoucherentry", property != null ? "" : "true");
        // Removes every occurrence of "desc" from the key, so "fexplanationdesc" gives
        // "fexplanation". Extension keys and the common-field branches compare this form.
        String nodescKey = key.replace("desc", "");
        if (ctlSource.getKey().equalsIgnoreCase("foriamountdesc")) {
            // Amounts, quantity and price all open the formula form; "isAmount" makes
            // showFormulaForm pass "formulaForm" as srcMainEntityType.
            this.showFormulaForm("vchentry", "foriamount",
                "foriamountdesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("flocalamountdesc")) {
            this.showFormulaForm("vchentry", "flocalamount",
                "flocalamountdesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("quantitydesc")) { // 数量
            this.showFormulaForm("vchentry", "quantity",
                "quantitydesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("pricedesc")) { // 单价
            this.showFormulaForm("vchentry", "price",
                "pricedesc", "isAmount");
        } else if (extTplHeadFieldKey.contains(nodescKey)) {
            // A header extension field edits its value column through the formula form and returns
            // under its desc key, which closedCallBack matches against the header extension set.
            this.showFormulaForm("vchentry", nodescKey, key,
                getPageCache().get("fdcvalue"));
        } else if (extTplEntryFieldKey.contains(nodescKey)) {
            // getFieldBySrcType refills the entry combos from the current row's owner before its
            // cached tree is read.
            this.showFormulaForm("vchentry", nodescKey, key,
                this.getFieldBySrcType("fdcvalue"));
        } else if (ctlSource.getKey().equalsIgnoreCase("fbillfilterdesc")) { // 单据面板级筛选条件
            // The bill filter opens with callback id fbillfiltercontext rather than its desc key,
            // and closedCallBack matches that id.
            this.showConditionForm("bizgroupentry",
                "fbillfiltercontext", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fdatascopedesc")) { // 属性过滤条件
            // The callback id is fdatascope, which closedCallBack routes to receiveDataScopeSet.
            this.showConditionForm("vchentry", "fdatascope", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("conditiondesc")) { // 生效条件
            // The header condition has no entry key, so showConditionForm reads the header value
            // and uses cache slot -3.
            this.showConditionForm(null, "condition", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fexplanationdesc")) { // 摘要
            this.showExpressionSetForm("vchentry", "fexplanation",
                "fexplanationdesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fbusinessnumdesc")) { // 业务编号
            this.showExpressionSetForm("vchentry", "fbusinessnum",
                "fbusinessnumdesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("freferencedesc")) { // 参考信息
            // freference is a header field, so the three-argument overload, which has no row, is
            // used.
            this.showExpressionSetForm("freference", "freferencedesc",
                null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fmatchfieldname")) { // 匹配对象
            // The match field expression is opened as dynamic text and comes back under
            // fmatchfieldname.
            showExpressionForMatch("fmatchfieldkey",
                getPageCache().get("flocalamount"),
                "fmatchfieldname");
        } else if (ctlSource.getKey().equalsIgnoreCase("expiredatedesc")) { // 失效日期
            // Entry expiry date; true marks a row field that has its own row cache slot.
            this.showExpireDateSet("expiredate", "expiredatedesc",
                true);
        } else if (ctlSource.getKey().equalsIgnoreCase("fvoucherdatedesc")) { // 凭证日期
            // Voucher date and business date are header fields and share the "head" cache slot.
            this.showExpireDateSet("fvoucherdate2",
                "fvoucherdatedesc", false);
        } else if (ctlSource.getKey().equalsIgnoreCase("fbizDatedesc")) { // 业务日期
            this.showExpireDateSet("fbizDate2", "fbizDatedesc", false);
        } else if (ctlSource.getKey().equalsIgnoreCase("fratedesc")) { // 汇率
            // The rate form receives the current row's fratenew JSON and returns under fratedesc.
            this.showForm("ai_vchtemplate_rate", "fratenew",
                "fratedesc");
        } else if (ctlSource.getKey().equalsIgnoreCase("fdcdesc")) { // 借贷方向
            this.showVchDc();
        } else if (ctlSource.getKey().equalsIgnoreCase("faccountdesc")) { // 科目
            this.showAcctsSetForm();
        } else if ("recommonfield".equals(nodescKey)) {
            this.showReCommonField();
        } else if (key.equalsIgnoreCase("fvchtypedesc")) { // 凭证字
            this.showVchGroupSet();
        } else if (ctlSource.getKey().equalsIgnoreCase("cashflowdesc")) { // 现金流量
            this.showCashflowForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fasstdesc")) { // 辅助项
            this.showAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fcreatordesc")) { // 制单人
            this.showCreatorForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("mainfasstdesc")) { // 主档辅助项
            this.showMainAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("measureunitdesc")) { // 计量单位
            this.showMeasureUnitForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("entrymergeoptiondesc")) {
            this.showEnryMergeOption();
        } else if ("commonfield".equals(nodescKey)) {
            this.showCommonField();
        } else if (ctlSource.getKey().equalsIgnoreCase("newsortorderdesc")) {
            this.showNewSortOption();
        }
    }

    /**
     * Opens a sub-form on one row field. It sends the current row's value, whether that row uses
     * the book currency, the row's expression cache, and a button key made of the form id and the
     * callback key. The row's owner entity is passed as build when it is set and differs from the
     * source bill; otherwise the source bill is passed.
     */
    private void showForm(String formId, String field, String callbackKey) {
        DynamicObject sourcebill =
            (DynamicObject)this.getModel().getValue("fsourcebill");
        // getFormShowParameter below would throw when no source exists; this check shows a message
        // and returns before that.
        if (sourcebill == null) {
            this.getView().showMessage(ResManager.loadKDString("请先选择来源单据。",
                "VchTemplateEdit_4", "fi-ai-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // getValue without a row index reads the current row of the entry that holds the field.
        showParameter.setCustomParam("data", this.getModel().getValue(field));
        int rowIndex =
            this.getModel().getEntryCurrentRowIndex("vchentry");
        String currency = (String)this.getModel().getValue("foricurrency", rowIndex);
        boolean isBookCurrency = ("@bookCurrencyID").equalsIgnoreCase(currency);
        showParameter.setCustomParam("isBookCurrency", isBookCurrency);
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey",
            getPageCache().get(cacheKey));
        // Button keys have the form "<form id>-<callback key>", for example
        // "ai_vchtemplate_rate-fratedesc", the same shape as the formId in the preset JSON of
        // preSetVoucherInfo.
        showParameter.setCustomParam("ai_button_key", formId + "-" + callbackKey);
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, callbackKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the entry-merge option form with the stored JSON; the result returns under
     * entrymergeoptiondesc. No source check is needed because the option doesn't depend on the
     * source's fields.
     */
    private void showEnryMergeOption() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_entrymergeoption");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchDcJson = (String)this.getModel().getValue("entrymergeoption");
        showParameter.setCustomParam("entrymergeoption", vchDcJson);
        CloseCallBack closeCallBack =
            new CloseCallBack(this, "entrymergeoptiondesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    // 新增排序逻辑
    private void showNewSortOption() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_newsortorder");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchDcJson = (String)this.getModel().getValue("newsortorder");
        showParameter.setCustomParam("entrynewsortorderoption", vchDcJson);
        CloseCallBack closeCallBack =
            new CloseCallBack(this, "newsortorderdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    // 现金流量
    private void showCashflowForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_cashflowitem");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchCashflowJson =
            (String)this.getModel().getValue("cashflowvalue", rowIndex);
        showParameter.setCustomParam("vchcashflowset", vchCashflowJson);
        showParameter.setCustomParam("orgid",
            this.getModel().getValue("createorg_id"));
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey",
            getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key",
            "ai_cashflowitem-cashflowdesc");
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "cashflowdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    // 制单人
    private void showCreatorForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchcreatorset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchMeasureUnitJson = (String)this.getModel().getValue("fcreator");
        showParameter.setCustomParam("vchcreatorset", vchMeasureUnitJson);
        showParameter.setCustomParam("orgid",
            this.getModel().getValue("createorg_id"));
        showParameter.setCustomParam("isHead", true);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        setShowParameter(showParameter, isEvent, id, null);
        CloseCallBack closeCallBack = new CloseCallBack(this, "fcreatordesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the measure unit form for the current row, with the create org and the same build-id
     * rule as showForm.
     */
    private void showMeasureUnitForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchmeasureunit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchMeasureUnitJson =
            (String)this.getModel().getValue("measureunitvalue", rowIndex);
        showParameter.setCustomParam("vchmeasureunitset", vchMeasureUnitJson);
        showParameter.setCustomParam("orgid",
            this.getModel().getValue("createorg_id"));
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey",
            getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key",
            "ai_vchmeasureunit-measureunitdesc");
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "measureunitdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the debit/credit form for the current row with its fdcvalue JSON; the row's owner
     * entity decides which fields the form can offer.
     */
    private void showVchDc() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_dcset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        int rowIndex = getModel().getEntryCurrentRowIndex("vchentry");
        String vchDcJson = (String) this.getModel().getValue("fdcvalue", rowIndex);
        showParameter.setCustomParam("vchdcset", vchDcJson);
        //当前分录行的数据来源表不为空且与来源表不同时，使用分录行的数据来源表
        String stringId = getCurrentryRowEntityName(rowIndex);
        //否则使用来源表
        String id = this.readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            setShowParameter(showParameter, isEvent, id, null);
        }
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey",
                this.getPageCache().get(cacheKey));
        //标识确定按钮

        showParameter.setCustomParam("ai_button_key", "ai_dcset-fdcdesc");
        //处理返回事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "fdcdesc");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    /**
     * Routes a sub-form result by its action id, which is the callback key given when the form was
     * opened. Fixed ids are tested first, then the header and entry extension keys with "desc"
     * removed. Each receiver writes the JSON value field and its readable desc, and updates the
     * expression cache. A null return value means the form was closed without confirming, and most
     * receivers then change nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        // The extension key sets are plain instance fields, so they are rebuilt here before the
        // extension branches test them.
        this.loadExtFieldInfo();
        String actionId = closedCallBackEvent.getActionId();
        // Example: the action id "x1desc" of an extension field becomes "x1" for the set lookups
        // below.
        String nodescActionId = actionId.replace("desc", "");
        if ("fvchtypedesc".equalsIgnoreCase(actionId)) {
            receiveVchGroupSet(closedCallBackEvent);
        } else if ("fbillfiltercontext".equalsIgnoreCase(actionId)) {
            receiveDataScopeSet(closedCallBackEvent, "bizgroupentry", "fbillfiltercontext", "fbillfilterdesc");
        } else if ("faccountdesc".equalsIgnoreCase(actionId)) {
            receiveAcctsSet(closedCallBackEvent);
        } else if ("fasstdesc".equalsIgnoreCase(actionId)) {
            receiveAsstsSet(closedCallBackEvent);
        } else if ("foriamountdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "foriamount", "foriamountdesc");
        } else if ("quantitydesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "quantity", "quantitydesc");
        } else if ("pricedesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "price", "pricedesc");
        } else if ("flocalamountdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "flocalamount", "flocalamountdesc");
        } else if ("fexplanationdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "fexplanation", "fexplanationdesc");
        } else if ("fbusinessnumdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "fbusinessnum", "fbusinessnumdesc");
        } else if ("freferencedesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "freference", "freferencedesc");
        } else if ("fdatascope".equalsIgnoreCase(actionId)) {
            receiveDataScopeSet(closedCallBackEvent, "vchentry", "fdatascope", "fdatascopedesc");
        } else if ("fdcdesc".equalsIgnoreCase(actionId)) {
            receiveDcSet(closedCallBackEvent);
        } else if ("cashflowdesc".equalsIgnoreCase(actionId)) {
            receiveCashflow(closedCallBackEvent);
        } else if ("measureunitdesc".equalsIgnoreCase(actionId)) {
            receiveMeasureUnit(closedCallBackEvent);
        } else if ("fcreatordesc".equalsIgnoreCase(actionId)) {
            receiveCreator(closedCallBackEvent);
        } else if ("condition".equalsIgnoreCase(actionId)) {
            // Header condition result: a blank string clears both fields; otherwise the expression
            // JSON is stored, and the desc falls back to exprTran when the description is blank.
            if (closedCallBackEvent.getReturnData() != null) {
                String returnStr = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isBlank(returnStr)) {
                    getModel().setValue("condition", "");
                    getModel().setValue("conditiondesc", "");
                } else {
                    VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);

                    VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(
                            retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("condition",
                            retData.getDataStr());
                    String dsp = filterObj.getDescription().toString();
                    if (StringUtils.isBlank(dsp))
                        dsp = filterObj.getExprTran();
                    this.getModel().setValue("conditiondesc",
                            dsp);
                }
            }
        } else if ("fmatchfieldname".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "fmatchfieldkey", "fmatchfieldname");

        } else if ("entrymergeoptiondesc".equals((actionId))) {
            receiveEntryMergeOption(closedCallBackEvent);
        } else if ("expiredatedesc".equalsIgnoreCase(actionId)) {
            this.receiveExpireDate(closedCallBackEvent, "expiredate", "expiredatedesc", true);
        } else if ("fvoucherdatedesc".equalsIgnoreCase(actionId)) {
            this.receiveExpireDate(closedCallBackEvent, "fvoucherdate2", "fvoucherdatedesc", false);
        } else if ("fbizDatedesc".equalsIgnoreCase(actionId)) {
            this.receiveExpireDate(closedCallBackEvent, "fbizDate2", "fbizDatedesc", false);
        } else if ("mainfasstdesc".equalsIgnoreCase(actionId)) {
            this.receiveMainAsstsSet(closedCallBackEvent);
        } else if ("fratedesc".equals(actionId)) {
            this.rateChangeEvent(closedCallBackEvent);
        } else if (this.extTplHeadFieldKey.contains(nodescActionId)) {
            this.receiveExpressionSet(closedCallBackEvent, nodescActionId, actionId);
        } else if (this.extTplEntryFieldKey.contains(nodescActionId)) {
            this.receiveExpressionSet(closedCallBackEvent, "vchentry", nodescActionId, actionId);
        } else if ("commonfield".contains(nodescActionId)) {
            this.receiveCommonSet(closedCallBackEvent);
        } else if ("recommonfield".contains(nodescActionId)) {
            this.receiveCommonSetcol(closedCallBackEvent);
        } else if ("newsortorderdesc".equals(actionId)) {
            receiveNewSortOption(closedCallBackEvent);
        }

    }

    /**
     * 制单人公式
     *
     * @param closedCallBackEvent
     */
    private void receiveCreator(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                getModel().setValue("fcreator", "");
                getModel().setValue("fcreatordesc", "");
            } else {
                VchTplCreator vchTplCreator = (VchTplCreator) SerializationUtils.fromJsonString(returnStr, VchTplCreator.class);
                String desp = vchTplCreator.getDescription();
                this.getModel().setValue("fcreator", returnStr);
                this.getModel().setValue("fcreatordesc", desp);
            }

        }

    }

    /**
     * Applies a rate chosen in the rate form to the current row. A fixed rate of 1 on a row whose
     * currency isn't the book currency is rejected, and the three rate fields are cleared while
     * IsPropertyChanged is off, so the frate branch of propertyChanged doesn't run its own check.
     * An expression rate keeps the returned data in the row's expression cache; any other rate
     * removes it.
     */
    private void rateChangeEvent(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
            VchTplRate vchTplRate = (VchTplRate) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
            this.getModel().setValue("fratedesc", vchTplRate.getName());
            this.getModel().setValue("fratenew", retData.getDataStr());
            int rowindex = this.getModel().getEntryCurrentRowIndex("vchentry");
            String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowindex);
            int count = this.getModel().getEntryRowCount("vchentry");
            // With no row selected, or an index beyond the row count, the method ends here after
            // the desc and the JSON have been written.
            if (rowindex < 0 || rowindex >= count)
                return;
            // 若设置汇率为1，且单据币别为本位币，无需限制汇率
            // 若设置汇率为1，且单据币别非本位币，清空该分录的汇率设置并提示
            if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
                String currency = (String) this.getModel().getValue("foricurrency", rowindex);
                // 本位币 则不限制汇率
                if (!"@bookCurrencyID".equals(currency)) {
                    // 固定值 且 固定值为1
                    if ("1".equals(vchTplRate.getFix())) {
                        this.IsPropertyChanged = Boolean.FALSE;
                        this.getView().showTipNotification(ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型只能选择“单据汇率”或“账簿默认汇率。”", "VchTemplateEdit_5", "fi-ai-formplugin", new Object[]{}));
                        this.getModel().setValue("frate", null, rowindex);
                        this.getModel().setValue("fratenew", null, rowindex);
                        this.getModel().setValue("fratedesc", null, rowindex);
                        this.IsPropertyChanged = Boolean.TRUE;
                    }
                }
            }
            // 表达式保存 临时缓存
            if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
                EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);


            } else {
                EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);

            }

        }
    }

    /**
     * Stores the merge option JSON together with its toString text. A blank result clears both
     * fields and a null result leaves them.
     */
    private void receiveEntryMergeOption(ClosedCallBackEvent closedCallBackEvent) {
        String str = (String) closedCallBackEvent.getReturnData();
        if (str != null) {
            if (StringUtils.isBlank(str)) {
                getModel().setValue("entrymergeoption", "");
                getModel().setValue("entrymergeoptiondesc", "");
            } else {
                VchTplEntryMergeOption op = (VchTplEntryMergeOption) SerializationUtils.fromJsonString(str,
                        VchTplEntryMergeOption.class);
                getModel().setValue("entrymergeoption", str);
                getModel().setValue("entrymergeoptiondesc", op.toString());
            }
        }
    }

    /**
     * Same contract as receiveEntryMergeOption, for the new sort order.
     */
    private void receiveNewSortOption(ClosedCallBackEvent closedCallBackEvent) {
        String str = (String) closedCallBackEvent.getReturnData();
        if (str != null) {
            if (StringUtils.isBlank(str)) {
                getModel().setValue("newsortorder", "");
                getModel().setValue("newsortorderdesc", "");
            } else {
                VchTplEntryNewSortOption op = (VchTplEntryNewSortOption) SerializationUtils.fromJsonString(str,
                        VchTplEntryNewSortOption.class);
                getModel().setValue("newsortorder", str);
                getModel().setValue("newsortorderdesc", op.toString());
            }
        }
    }

    /**
     * Stores the cash-flow JSON for the current row. The desc joins the description and the
     * supplementary description with a comma when both have text. Example: "Sales" and "Tax" give
     * "Sales,Tax", while "" and "Tax" give "Tax". An empty desc drops the row's expression cache
     * entry.
     */
    private void receiveCashflow(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        if (returnStr != null) {
            int row = this.getModel().getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(returnStr)) {
                getModel().setValue("cashflowvalue", "", row);
                getModel().setValue("cashflowdesc", "", row);
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplCashflow cashflow = (VchTplCashflow) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplCashflow.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                getModel().setValue("cashflowvalue", retData.getDataStr(), row);
                String str = StringUtils.isEmpty(cashflow.getDescription()) ? cashflow.getSupdescription()
                        : StringUtils.isEmpty(cashflow.getSupdescription()) ? cashflow.getDescription()
                        : cashflow.getDescription() + "," + cashflow.getSupdescription();
                getModel().setValue("cashflowdesc", str, row);
                if (StringUtils.isEmpty(str))
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                else
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);

            }
        }
    }

    /**
     * Stores the measure unit JSON and its description for the current row. The expression cache
     * entry is kept only when a source field is set.
     */
    private void receiveMeasureUnit(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isNotEmpty(returnStr)) {
            int row = this.getModel().getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(returnStr)) {
                getModel().setValue("measureunitvalue", "", row);
                getModel().setValue("measureunitdesc", "", row);
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplMeasureUnit vchMeasure = (VchTplMeasureUnit) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplMeasureUnit.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                if (StringUtils.isNotEmpty(vchMeasure.getSourcefield()))
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                else
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                getModel().setValue("measureunitvalue", retData.getDataStr(), row);
                getModel().setValue("measureunitdesc", vchMeasure.getDescription(), row);
            }
        }
    }

    /**
     * Stores the direction JSON for the current row. The desc joins the non-empty direction names
     * with "/"; items "Debit", "" and "Credit" give "Debit/Credit". An empty item list clears both
     * fields and the cache entry.
     */
    private void receiveDcSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(returnStr)) {
                getModel().setValue("fdcvalue", "", row);
                getModel().setValue("fdcdesc", "", row);
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                VchTplDcs vchTempDcs = (VchTplDcs) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplDcs.class);

                if (vchTempDcs.getItems().size() == 0) {
                    getModel().setValue("fdcvalue", "", row);
                    getModel().setValue("fdcdesc", "", row);
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    StringBuilder sBuilder = new StringBuilder();
                    int i = 0;
                    for (VchTplDc vchTempDc : vchTempDcs.getItems()) {
                        if (StringUtils.isEmpty(vchTempDc.getDcName()))
                            continue;

                        if (i > 0)
                            sBuilder.append('/');
                        sBuilder.append(vchTempDc.getDcName());
                        i++;
                    }
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    getModel().setValue("fdcvalue", retData.getDataStr(), row);
                    getModel().setValue("fdcdesc", sBuilder.toString(), row);
                }
            }
        }
    }

    /**
     * Handles toolbar clicks. Save first requires every row to name its owning bill when relation
     * bills are chosen, then calls save and returns "123" to the parent. Close removes the per-row
     * "vch" caches.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("btnnew".equalsIgnoreCase(key))
            this.newTemplate();
        else if ("btnsave".equalsIgnoreCase(key)) {
            boolean checkMultiRelationBillBelongsources = checkMultiRelationBillBelongsources();
            if (!checkMultiRelationBillBelongsources) {
                this.getView().showMessage(ResManager.loadKDString("存在分录行的分录所属为空，请选择分录所属单据值。", "VchTemplateEdit_40", "fi-ai-formplugin", new Object[]{}));
                return;
            }
            this.save();
            this.getView().returnDataToParent("123");
        } else if ("previewvoucher".equals(key)) {
            VchTempletePreVoucher.preViewVoucher(this.getView(), getPageCache().get("cache_pkvalue"));
        } else if ("btnclose".equals(key)) {
            // 清空缓存值
            for (int row = this.getModel().getEntryRowCount("vchentry"); row > 0; row--) {
                getPageCache().remove("vch" + (row - 1));
            }
        }
    }

    /**
     * 校验
     * 1、存在分录行的分录所属为空，请选择分录所属单据值
     *
     * @return
     */
    private boolean checkMultiRelationBillBelongsources() {
        // True when no relation bills are chosen. Otherwise it is false as soon as any
        // voucher-entry row has a blank belongsources. Example: two relation bills and rows with
        // owners "X" and "" give false.
        Object relationbills = this.getModel().getValue("relationbills");
        Boolean check = Boolean.TRUE;
        if (relationbills != null) {
            DynamicObjectCollection rb = (DynamicObjectCollection) relationbills;
            if (!rb.isEmpty()) {
                DynamicObjectCollection colls = this.getModel().getEntryEntity("vchentry");
                for (DynamicObject col : colls) {
                    if (StringUtils.isBlank(col.get("belongsources")))
                        check = false;
                }

            }

        }
        return check;
    }

    /**
     * 多来源单据模式下，校验分录的分录所属在关联单据列表中是否相互匹配
     *
     * @return
     */
    private boolean checkMultiRelation() {
        // True when no relation bills are chosen. Otherwise it is true only when at least one
        // row's belongsources equals one of the relation bill ids.
        Object relationbills = this.getModel().getValue("relationbills");
        Boolean check = Boolean.TRUE;
        if (relationbills != null) {
            DynamicObjectCollection rb = (DynamicObjectCollection) relationbills;
            if (!rb.isEmpty()) {
                List<Object> relationCol = rb.stream().map(v -> v.get("fbasedataid_id")).collect(Collectors.toList());
                check = Boolean.FALSE;
                DynamicObjectCollection colls = this.getModel().getEntryEntity("vchentry");
                for (DynamicObject col : colls) {
                    Object bills = col.get("belongsources");
                    if (relationCol.contains(bills)) {
                        check = Boolean.TRUE;
                    }
                }

            }

        }
        return check;
    }

    private void checkEntryData(ChangeData data) {
        DynamicObject bill = (DynamicObject) this.getModel().getValue("fsourcebill");
        String entitynumber = bill == null ? null : bill.getString("number");
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        // The form id passed to validation names the entry, the field and the row, for example
        // "vchentry-foricurrency2" for row 2.
        String currentFormId = "vchentry-foricurrency" + rowIndex;
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        String cacheValue = this.getPageCache().get(cacheKey);
        Object input = this.getModel().getValue("foricurrency");

        VchReturnData returnData = EntityFieldUtil.validateDiffEntry(input, currentFormId, entitynumber, cacheValue);

        if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
            this.getModel().beginInit();
            this.getModel().setValue("foricurrency", data.getOldValue());
            this.getModel().endInit();
            this.getView().showTipNotification(returnData.getMessage());
        }
        // 币别为本位币时 设置汇率为1
        if ("@bookCurrencyID".equals(data.getNewValue())) {
            VchTplRate rate = new VchTplRate();
            rate.setSourcetype("fix");
            rate.setFix("1");
            rate.setName("1");
            this.getModel().setValue("fratedesc", 1, data.getRowIndex());
            this.getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), data.getRowIndex());
        } else {
            //还原 汇率为 账簿默认汇率
            String desc = ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin", new Object[]{});
            VchTplRate rate = new VchTplRate();
            rate.setSourcetype("fix");
            rate.setFix("@autoCal");
            rate.setName(desc);
            this.getModel().setValue("fratedesc", desc, data.getRowIndex());
            this.getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), data.getRowIndex());

        }
    }

    /**
     * Reacts to field changes, reading only the first entry of the change set. Several branches
     * write values back while a guard flag in the page cache or IsPropertyChanged is off, so that
     * the change events they cause return early. Afterwards, emptying any desc field listed in the
     * two mapper tables clears the value field it describes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData data = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        int currentRow = data.getRowIndex();
        switch (propName) {
            case "fsourcebill":
                // A new source bill changes the fields that every combo can offer.
                fillComboBox();
                break;
            case "booktype":
                // This flag is set while confirmCallBack restores the old book types, so the
                // restore doesn't open the confirm again.
                if ("true".equals(getPageCache().get("bookTypeCaching"))) {
                    return;
                }
                DynamicObjectCollection oldTypes = (DynamicObjectCollection) data.getOldValue();
                DynamicObjectCollection bookTypes = (DynamicObjectCollection) data.getNewValue();
                DynamicObject dynamic = (DynamicObject) this.getModel().getValue("faccttableid");

                // Nothing is checked when either type set is absent or no chart has been chosen
                // yet.
                if (oldTypes == null || bookTypes == null || dynamic == null || (long) dynamic.getPkValue() == 0) {
                    return;
                }

                List<Long> bookTypeIds = new ArrayList<>(bookTypes.size());
                for (DynamicObject bookType : bookTypes) {
                    bookTypeIds.add(bookType.getLong("fbasedataid_id"));
                }

                List<Long> oldTypeIds = new ArrayList<>(oldTypes.size());
                for (DynamicObject bookType : oldTypes) {
                    oldTypeIds.add(bookType.getLong("fbasedataid_id"));
                }
                // The old type ids are kept so that Cancel in the confirm can restore them.
                this.getPageCache().put("pagebooktype", SerializationUtils.toJsonString(oldTypeIds));
                DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
                // The confirm appears only when no book of the org with the new types uses the
                // current chart. getParamMap relabels its buttons as Yes, "Clear all info" on No,
                // and Cancel.
                boolean flag = this.hasSameBook((Long) org.getPkValue(), dynamic, bookTypeIds);
                if (!flag) {
                    this.getView().showConfirm(ResManager.loadKDString("账簿类型切换将改变科目表，是否只清除分录中与科目表相关字段信息？", "VchTemplateEdit_6", "fi-ai-formplugin")
                            , "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("switchbooktype", this), this.getParamMap());
                }
                break;
            case "buildvchgen":
                // The generate-operation combo only matters when vouchers aren't built afterwards.
                if (BuildVchGenType.AFTER.getValue().equals(data.getNewValue())) {
                    this.getView().setVisible(false, "oper");
                } else {
                    this.getView().setVisible(true, "oper");
                }
                break;

            case "createorg":
                // Set while the plugin itself assigns the org, in the default-org path and in
                // resetOrg, so those assignments skip this branch.
                if ("caching".equals(this.getPageCache().get("caching"))) {
                    return;
                }
                DynamicObject oldOrg = (DynamicObject) data.getOldValue();
                DynamicObject newOrg = (DynamicObject) data.getNewValue();
                //清除当前选中的组织时，还原回去
                if (newOrg == null) {
                    this.resetOrg(oldOrg);
                    return;
                }
                if (oldOrg == null || !newOrg.getPkValue().equals(oldOrg.getPkValue())) {
                    // Old and new orgs are kept for confirmCallBack and for the use-org update in
                    // save; an absent old org is stored as "0".
                    this.getPageCache().put("oldOrg", oldOrg == null ? "0" : oldOrg.getPkValue().toString());
                    this.getPageCache().put("newOrg", newOrg.getPkValue().toString());
                    // When the new org has a book that uses the current chart, only the number and
                    // description are cleared; otherwise the user decides in the switchmainorg
                    // confirm.
                    boolean hasAccount = this.hasAccountBook((Long) newOrg.getPkValue());
                    if (!hasAccount) {
                        this.getView().showConfirm(ResManager.loadKDString("核算组织切换，是否只清除分录中与科目表相关字段信息？", "VchTemplateEdit_6", "fi-ai-formplugin")
                                , "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("switchmainorg", this), this.getParamMap());
                        return;
                    } else {
                        this.getModel().setValue("number", null);
                        this.getModel().setValue("fdescription", null);
                    }

                }
                break;
            case "conditiondesc":
                // Emptying the condition text also clears the stored condition JSON.
                if (data.getNewValue() == null || "".equals(data.getNewValue())) {
                    this.getModel().setValue("condition", "");
                    this.getModel().setValue("conditiondesc", "");
                }
                break;
            case "freferencedesc":
                // Emptying the reference text also clears the stored reference expression.
                if (data.getNewValue() == null || "".equals(data.getNewValue())) {
                    this.getModel().setValue("freference", "");
                    this.getModel().setValue("freferencedesc", "");
                }
                break;
            case "faccttableid":
                DynamicObject oldValue = (DynamicObject) data.getOldValue();
                String oldTable = this.getPageCache().get("oldacctable");
                DynamicObject newValue = (DynamicObject) data.getNewValue();
                // oldacctable holds the chart to restore on Cancel. When confirmCallBack sets that
                // chart back, the new value equals the cached one and the branch stops, so no
                // second confirm appears.
                if (oldValue == null || newValue == null || Objects.equals(oldTable, newValue.getPkValue() + "")) {
                    break;
                }
                this.getPageCache().put("oldacctable", oldValue.getPkValue() + "");
                this.getView().showConfirm(ResManager.loadKDString("科目表切换，是否只清除分录中与科目表相关字段信息？", "VchTemplateEdit_6", "fi-ai-formplugin")
                        , "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("acctable", this), this.getParamMap());
                break;

            case "frate":

                // False while the plugin itself resets frate, so the reset isn't checked again.
                if (IsPropertyChanged) {
                    this.rateChangeEvent(data);

                }
                break;
            case "fautobal":
                this.autoBalChangeEvent(data);
                break;
            case "cashflowvalue":
                // A different main cash-flow item invalidates the row's main auxiliary settings.
                if (hasChangeMainCfItem(data)) {
                    this.getModel().setValue("mainfasstdesc", "", currentRow);
                    this.getModel().setValue("mainfassts", "", currentRow);
                }
                break;
            case "faccounts":
                // When the accounts really change, the row's auxiliary fields are cleared. A first
                // assignment marks the change as a new row through "isAdd"; otherwise the current
                // fassts is stored under "fassts" so that receiveAcctsSet can keep the dimensions
                // that still apply.
                if (isNotSame(data)) {
                    if (data.getOldValue() == null) {
                        this.getPageCache().put("isAdd", "true");
                    } else {
                        this.getPageCache().put("fassts", (String) this.getModel().getValue("fassts"));
                    }
                    this.getModel().setValue("fasstdesc", "", currentRow);
                    this.getModel().setValue("fassts", "", currentRow);
                }
                break;
            case "foricurrency":
                this.checkEntryData(data);
                break;
            case "relationsource":
                Object relation = data.getNewValue();
                if (relation != null) {
                    // A chosen relation source becomes an owner option. Clearing it deletes the
                    // rows owned by other bills and clears the common field link.
                    setRelationVoucher(((DynamicObject) relation).getString("id"));
                } else {
                    this.removeRelationEntry(false, k -> !this.getModel().getValue("fsourcebill_id").equals(k.getString("belongsource")));
                    this.getModel().setValue("commonfield", "");
                    this.getModel().setValue("commonfielddesc", "");
                }
                break;
            case "relationbills":
                Object relations = data.getNewValue();
                // When no relation bills remain, rows with an owner other than the source bill are
                // deleted and the multi-relation link fields are cleared.
                if (relations == null || ((DynamicObjectCollection) relations).isEmpty()) {
                    this.removeRelationsEntry(false, k -> StringUtils.isNotBlank(k.getString("belongsources"))
                            && !this.getModel().getValue("fsourcebill_id").equals(k.getString("belongsources")));
                    this.getModel().setValue("recommonfield", "");
                    this.getModel().setValue("recommoninfo", "");
                } else {
                    this.setRelationVouchers((DynamicObjectCollection) relations, true);
                }
                break;
            case "belongsources":
                // A new owning bill invalidates the row's account, auxiliary, amount and rate
                // settings; preSetVoucherInfo then fills defaults for certain owners.
                this.clearData(data.getRowIndex());
                this.preSetVoucherInfo(data);
                break;
            default:
        }
        // 清空基本信息处,摘要处展示值，同时其关联值字段值清空
        if (propName.endsWith("desc")) {
            String description = (String) data.getNewValue();
            if (StringUtils.isEmpty(description) && entryDescriptionMapper.containsKey(propName)) {
                this.getModel().setValue(entryDescriptionMapper.get(propName), "", data.getRowIndex());
            }
            if (StringUtils.isEmpty(description) && baseInfoDescriptionMapper.containsKey(propName)) {
                this.getModel().setValue(baseInfoDescriptionMapper.get(propName), "");
            }
        }
    }

    /**
     * True when the new org has a book whose chart is the current chart; without a chart the
     * answer is false. The book types come from the org's permitted types, else from the booktype
     * field, else from the first type with accounttype "1".
     */
    private boolean hasAccountBook(Long newOrg) {
        DynamicObject dynamic = (DynamicObject) this.getModel().getValue("faccttableid");
        if (dynamic != null && (long) dynamic.getPkValue() != 0) {
            List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(Collections.singletonList(newOrg));
            if (bookTypeIds == null || bookTypeIds.isEmpty()) {
                DynamicObjectCollection bookTypes = (DynamicObjectCollection) this.getModel().getValue("booktype");
                bookTypeIds = new ArrayList<>(5);
                if (bookTypes != null && !bookTypes.isEmpty()) {
                    for (DynamicObject bookType : bookTypes) {
                        bookTypeIds.add(bookType.getLong("fbasedataid_id"));
                    }
                } else {
                    DynamicObjectCollection booktypes = QueryServiceHelper.query("bd_accountbookstype", "id",
                            new QFilter[]{new QFilter("accounttype", "=", "1")});
                    Long bookTypeId = booktypes.get(0).getLong("id");
                    bookTypeIds.add(bookTypeId);
                }
                return this.hasSameBook(newOrg, dynamic, bookTypeIds);
            } else {
                return this.hasSameBook(newOrg, dynamic, bookTypeIds);
            }
        }
        return false;
    }

    /**
     * Scans the org's books of the given types and returns true on the first whose accounttable id
     * equals the given chart's key.
     */
    private boolean hasSameBook(Long newOrg, DynamicObject dynamicObject, List<Long> bookTypeIds) {
        DynamicObjectCollection book = this.loadBook(bookTypeIds, newOrg);

        if (book != null && !book.isEmpty()) {
            for (DynamicObject dynamic : book) {
                if (null != dynamic.get("accounttable.id") && dynamic.get("accounttable.id").equals(dynamicObject.getPkValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Captions for the confirm buttons keyed by result code: Cancel, Yes, and "Clear all info" on
     * the No button, which matches confirmCallBack treating No as a full reset.
     */
    private Map<Integer, String> getParamMap() {
        Map<Integer, String> hashMap = new HashMap<>(3);
        hashMap.put(2, ResManager.loadKDString("取消", "VchTemplateEdit_39", "fi-ai-formplugin"));
        hashMap.put(6, ResManager.loadKDString("是", "VchTemplateEdit_42", "fi-ai-formplugin"));
        hashMap.put(7, ResManager.loadKDString("清空所有信息", "VchTemplateEdit_41", "fi-ai-formplugin"));
        return hashMap;
    }

    /**
     * Whether the main cash-flow item changed. The answer is false only when both values are
     * non-empty, have the same source type and hold equal non-null keys for that type: constid for
     * fix, fieldmappingid for mapping, exp for exp. Example: fix 5 to fix 5 gives false, fix 5 to
     * a mapping gives true, and an empty old value gives true.
     */
    private boolean hasChangeMainCfItem(ChangeData data) {
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        if (newValue != null && oldValue != null && !"".equals(oldValue) && !"".equals(newValue)) {
            VchTplCashflow newCashFlow = SerializationUtils.fromJsonString(newValue.toString(), VchTplCashflow.class);
            VchTplCashflow oldCashFlow = (VchTplCashflow) SerializationUtils.fromJsonString(oldValue.toString(), VchTplCashflow.class);
            if (newCashFlow.getSourcetype().equals(oldCashFlow.getSourcetype())) {
                Object old = null;
                Object news = null;
                switch (newCashFlow.getSourcetype()) {
                    case "fix":
                        old = oldCashFlow.getConstid();
                        news = newCashFlow.getConstid();
                        break;
                    case "mapping":
                        old = oldCashFlow.getFieldmappingid();
                        news = newCashFlow.getFieldmappingid();
                        break;
                    case "exp":
                        old = oldCashFlow.getExp();
                        news = newCashFlow.getExp();
                        break;
                    default:
                        break;
                }
                if (old != null && news != null && old.equals(news)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Whether the account setting changed enough to clear the auxiliaries. Blank new values and
     * empty old values count as changed. A conditionexp new value compares account id sets with
     * the old conditionexp items or the old fix constid. Two mapping values with the same mapping
     * id count as unchanged, and every other pair counts as changed.
     */
    private boolean isNotSame(ChangeData data) {
        if (StringUtils.isBlank(data.getNewValue()) || data.getOldValue() == null || StringUtils.isEmpty(data.getNewValue().toString()) || StringUtils.isEmpty(data.getOldValue().toString())) {
            return Boolean.TRUE;
        }
        VchTplAccts newVchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(data.getNewValue().toString(), VchTplAccts.class);
        VchTplAccts oldVchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(data.getOldValue().toString(), VchTplAccts.class);
        if ("conditionexp".equals(newVchTempAccts.getSourcetype())) {
            List<VchTplAccount> newItems = newVchTempAccts.getVchTplAcccounts().getItems();
            Set<Long> newIds = new HashSet<>(newItems.size());
            Set<Long> oldIds = new HashSet<>(newItems.size());
            for (VchTplAccount item : newItems) {
                newIds.add(item.getAccountid());
            }
            if ("conditionexp".equals(oldVchTempAccts.getSourcetype())) {
                List<VchTplAccount> oldItems = oldVchTempAccts.getVchTplAcccounts().getItems();
                for (VchTplAccount item : oldItems) {
                    oldIds.add(item.getAccountid());
                }
            } else if ("fix".equals(oldVchTempAccts.getSourcetype())) {
                oldIds.add(oldVchTempAccts.getConstid());
            }
            // Example: new {1,2} against old fix 1 gives sizes 2 and 1, so changed; new {1}
            // against old {1} leaves an empty set after removal, so unchanged.
            if (newIds.size() != oldIds.size()) return Boolean.TRUE;
            // 移除元数据集合中oldIds存在的数据，判断是否为空
            for (Long id : oldIds) {
                newIds.remove(id);
            }
            return !newIds.isEmpty();
        } else if ("mapping".equals(newVchTempAccts.getSourcetype()) && "mapping".equals(oldVchTempAccts.getSourcetype())) {
            if (newVchTempAccts.getMappingid() == oldVchTempAccts.getMappingid()) return Boolean.FALSE;

        }
        return Boolean.TRUE;
    }

    /**
     * Keeps at most one auto-balance row. Turning the flag on clears it on every other row and
     * empties this row's amounts; the amount desc cells are then locked or unlocked to match the
     * flag.
     */
    private void autoBalChangeEvent(ChangeData data) {
        Boolean isAutoBal = (Boolean) data.getNewValue();
        IFormView view = this.getView();
        int index = data.getRowIndex();
        if (isAutoBal) {
            // 保证任何时候同时只有一个自动平衡标识
            IDataModel model = this.getModel();
            int rowCount = model.getEntryRowCount("vchentry");
            for (int i = 0; i < rowCount; i++) {
                Boolean autoBal = (Boolean) model.getValue("fautobal", i);
                if (i != index && autoBal) {
                    // This change fires propertyChanged for that row too, and the false flag
                    // unlocks its amount cells.
                    model.setValue("fautobal", Boolean.FALSE, i);
                }
            }
            // 将金额清空
            model.setValue("foriamount", null, index);
            model.setValue("foriamountdesc", null, index);
            model.setValue("flocalamount", null, index);
            model.setValue("flocalamountdesc", null, index);

        }
        view.setEnable(!isAutoBal, index, new String[]{"foriamountdesc", "flocalamountdesc"});
    }

    /**
     * Applies the first book of the create org with the given types. Its chart goes to
     * faccttableid and its default voucher type becomes the only voucher type, with the readable
     * name in fvchtypedesc. Zero ids are skipped.
     */
    private void bookTypeChange(List<Long> bookTypeIds) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
        DynamicObjectCollection book = this.loadBook(bookTypeIds, org.getPkValue());
        if (book != null && book.size() > 0) {
            long accountTableid = book.get(0).getLong("accounttable.id");
            if (accountTableid != 0L) {
                this.getModel().setValue("faccttableid", accountTableid);
            }
            long defaultvouchertypeid = book.get(0).getLong("defaultvouchertype.id");
            if (defaultvouchertypeid != 0L) {
                VchTplVoucherType vtp = new VchTplVoucherType();
                vtp.setVchGrpId(defaultvouchertypeid);
                vtp.setVchGrpName(new LocaleString(book.get(0).getString("defaultvouchertype.name")));
                VchTplVoucherTypes vchTempGrps = new VchTplVoucherTypes();
                vchTempGrps.getItems().add(vtp);
                this.getModel().setValue("fvchtype", SerializationUtils.toJsonString(vchTempGrps));
                this.getModel().setValue("fvchtypedesc", book.get(0).getString("defaultvouchertype.name"));
            }
        }
    }

    /**
     * Books of the org whose type is among the given ids, with their chart and default voucher
     * type.
     */
    private DynamicObjectCollection loadBook(List<Long> bookTypeIds, Object orgID) {
        QFilter filter1 = new QFilter("bookstype.id", "in", bookTypeIds);
        QFilter filter2 = new QFilter("org.id", "=", orgID);
        return QueryServiceHelper.query("gl_accountbook", "id,accounttable.id,defaultvouchertype.id,defaultvouchertype.name", new QFilter[]{filter1, filter2});
    }

    /**
     * reset org to oldOrg
     */
    private void resetOrg(Object oldOrg) {
        // The guard makes propertyChanged skip this assignment, so restoring the org doesn't open
        // the switch confirm again.
        this.getPageCache().put("caching", "caching");
        this.getModel().setValue("createorg", oldOrg);
        this.getModel().updateCache();
        this.getPageCache().remove("caching");
    }

    /**
     * Starts a blank template. The key "0" makes the next save insert a record; createNewData runs
     * inside beginInit/endInit, and the view is then refreshed.
     */
    private void newTemplate() {
        this.getPageCache().put("cache_pkvalue", "0");
        this.getModel().beginInit();
        this.getModel().createNewData();
        this.getModel().endInit();
        this.getView().updateView();
    }


    /**
     * Saves the template. It loads the stored object, or creates one for key 0, fills it from the
     * form, and stops when the entry checks have set saveCheck to "false". After a successful save
     * it moves the use-org row from the old org to the current one, shows a success message and
     * caches the new key. It then clears the template cache and reloads the bill's voucher config
     * from the saved template.
     */
    private void save() {
        if (!checkTplValidate()) {
            return;
        }
        Long pkValue = 0L;
        String pkStr = this.getPageCache().get("cache_pkvalue");
        if (!StringUtils.isBlank(pkStr)) {
            pkValue = Long.parseLong(this.getPageCache().get("cache_pkvalue"));
        }
        // 修改已有模板时校验修改权限
        if (pkValue != 0 && !checkModifyPermission((Long) getModel().getValue("createorg_id"))) {
            // Editing a stored template requires the modify permission in its create org; new
            // templates skip this check.
            this.getView().showMessage(ResManager.loadKDString("当前用户没有修改权限。", "VchTemplateEdit_84", "fi-ai-formplugin"));
            return;
        }
        DynamicObject vchTempObj;
        MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType("ai_vchtemplate");
        if (pkValue == 0) {
            vchTempObj = createTmplateObj(vchTemplateType);
        } else {
            vchTempObj = BusinessDataReader.loadSingle(pkValue, vchTemplateType);
        }
        this.getTemplateObj(vchTemplateType, vchTempObj);
        // getVchTempEntry sets this flag after showing the message for a failed row check; it is
        // removed so the next save starts clean.
        if ("false".equals(this.getPageCache().get("saveCheck"))) {
            this.getPageCache().remove("saveCheck");
            return;
        }
        // Runs the entity's own save operation, so its validators and plugins apply.
        OperationResult operationResult = this.invokeOperationService("ai_vchtemplate", "save", new DynamicObject[]{vchTempObj});
        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
        } else {
            // Updates the use-org row of this template from the org stored under oldOrg, or 0 when
            // none was stored, to the current create org.
            VchTemplateEdit.updatevchTempObjU(pkValue, this.getPageCache().get("oldOrg"), (Long) this.getModel().getValue("createorg_id"));
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "VchTemplateEdit_9", "fi-ai-formplugin"));
            this.getView().setReturnData("saveSuccess");
            this.getView().setVisible(true, "previewvoucher");
            // A new template's key is cached so that the next save updates the same record.
            if (operationResult.getSuccessPkIds().size() > 0) {
                pkValue = (Long) operationResult.getSuccessPkIds().get(0);
                this.getPageCache().put("cache_pkvalue", pkValue.toString());
            }
        }
        //删除凭证模板缓存
        if (0 != pkValue) {
            // Drops the cached template so that voucher generation reads the saved version.
            DapCache.clearTemplateCache(pkValue);
        }


        //按模板重新加载业务字段并更新单据配置缓存
        VCHTemplate template = DapCache.getTemplate(vchTempObj.getLong("id"), vchTempObj.getString("fxml"));
        String entityKey = vchTempObj.getString("fsourcebill_id");
        DapConfig cfg = DapCache.getDapConfigCache(entityKey);
        DapCache.loadingBizField(template, cfg);
        DapCache.updateDapConfigCache(entityKey, cfg);
    }

    /**
     * Checks the user's permission on ai_vchtemplate for the given org in the context of the iep
     * app; the service answers 1 when the permission is granted.
     */
    private boolean checkModifyPermission(Long orgId) {
        String appId = AppMetadataCache.getAppInfo("iep").getId();
        return PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), orgId, appId, "ai_vchtemplate", "4715a0df000000ac") == 1;
    }

	/**
	 * Looks up the operation's type in the entity metadata, then runs it with default options on
	 * the given objects.
	 */
	private OperationResult invokeOperationService(String entityNumber, String operKey, DynamicObject[] args) {
		Map<String, Object> op = EntityMetadataCache.getProvider().getDataEntityOperate(entityNumber, operKey);
		String type = (String) op.get("type");
		return OperationServiceHelper.executeOperate(type, entityNumber, args, OperateOption.create());
	}

	/**
	 * 获取凭证模板的数据包
	 * 
	 * @param vchTemplateType
	 * @param vchTemplateObj
	 */
	private void getTemplateObj(MainEntityType vchTemplateType, DynamicObject vchTemplateObj) {
		// Copies header values into the stored object. The org, the use org and the accounting org
		// all take the create org. facctorgid is stored as the caption of the chosen org field
		// rather than its key, and the whole template goes into fxml as JSON built by
		// getVchTemplate.
		IDataModel model = this.getModel();

		// 编号
		vchTemplateObj.set("number", model.getValue("number"));
		// 创建组织
		DynamicObject createorg = (DynamicObject) model.getValue("createorg");
		if (createorg != null) {
			vchTemplateObj.set("createorg", createorg);
		}
		// 核算组织
		vchTemplateObj.set("org", model.getValue("createorg"));
		// 使用组织
		vchTemplateObj.set("useorg", model.getValue("createorg"));
		// 账簿表
		vchTemplateObj.set("faccttableid", model.getValue("faccttableid"));
		// 账簿类型
		vchTemplateObj.set("booktype", model.getValue("booktype"));
		// 再次生成
		vchTemplateObj.set("reoper", model.getValue("reoper"));
		// 控制策略
		String ctg = (String) model.getValue("ctrlstrategy");
		// An empty strategy takes the org's default strategy for ai_vchtemplate, and "7" when that
		// is empty too.
		if (StringUtils.isEmpty(ctg)) {
			String orgId = "";
			if (createorg != null) {
				orgId = String.valueOf(createorg.getPkValue());
			}
			ctg = BaseDataServiceHelper.getBdCtrlStrgy("ai_vchtemplate", orgId);
			if (StringUtils.isEmpty(ctg)) {
				ctg = "7";
			}
		}
		vchTemplateObj.set("ctrlstrategy", ctg);
		// 生成凭证
		vchTemplateObj.set("oper", model.getValue("oper"));
		// 凭证删除
		vchTemplateObj.set("unoper", model.getValue("unoper"));
		// 构造函数
		vchTemplateObj.set("buildvchgen", model.getValue("buildvchgen"));

		// 是否事件凭证模板
		boolean isevent = ((Boolean) model.getValue("isevent")).booleanValue();

		// 核算组织
		Set<String> entityIds = new HashSet<String>(3);
		entityIds.add("bos_org");
		entityIds.add("bos_adminorg");
		entityIds.add("bos_costcenter");
		List<ComboItem> items;
		MainEntityType mainET = readSrcMainET();
		// An event template offers only the template's own org field; a bill template lists the
		// source's org, admin-org and cost-center fields.
		if (isevent) {
			items = new ArrayList<ComboItem>();
			ComboItem item = new ComboItem();
			final DynamicProperty bdProp = vchTemplateType.getProperty("org");
			item.setValue(bdProp.getName());
			final String parentNameNext = vchTemplateType.getDisplayName().toString() + "."
					+ bdProp.getDisplayName().toString();
			item.setCaption(new LocaleString(parentNameNext));
			items.add(item);
		} else {
			// 从源单中获取组织类字段
			items = DapUtil.buildPropComboItems(entityIds, mainET, false, true, false);
		}
		DapUtil.removeItemClassPropComboItem(items, vchTemplateType);

		String value = (String) model.getValue("facctorgid");
		String bizOrgField = "";
		// The stored value is the caption of the combo item whose key matches facctorgid, ignoring
		// case, and "" when nothing matches. Example: key "org" with caption "Sales order.Org"
		// stores that caption.
		for (ComboItem c : items) {
			if (value.equalsIgnoreCase(c.getValue())) {
				bizOrgField = c.getCaption().toString();
			}
		}
		vchTemplateObj.set("facctorgid", bizOrgField);
		// 凭证会计期
		vchTemplateObj.set("fvoucherdatedesc", model.getValue("fvoucherdatedesc"));
		// 凭证类型
		vchTemplateObj.set("fvchtypedesc", model.getValue("fvchtypedesc"));
		// 业务日期
		vchTemplateObj.set("fbizDatedesc", model.getValue("fbizDatedesc"));
		// 凭证名称
		vchTemplateObj.set("name", getModel().getValue("fdescription"));

		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		DynamicObject sourceBillObj = sourceTuple.item2;
		BasedataProp sourceBillProp = null;
		// An event template points fsourcebill at "ai_eventclass" and keeps the event class id in
		// eventclass.
		if (sourceTuple.item1) {
			sourceBillProp = (BasedataProp) vchTemplateType.getProperty("eventclass");
			sourceBillProp.getRefIdProp().setValue(vchTemplateObj, sourceBillObj.getPkValue());

			// 如果是事件凭证模板，原单信息，需要为 “AI-事件类” 实体
			sourceBillProp = (BasedataProp) vchTemplateType.getProperty("fsourcebill");
			sourceBillProp.getRefIdProp().setValue(vchTemplateObj, "ai_eventclass");
		} else {
			sourceBillProp = (BasedataProp) vchTemplateType.getProperty("fsourcebill");
			sourceBillProp.getRefIdProp().setValue(vchTemplateObj, sourceBillObj.getPkValue());
		}

		// 账簿表
		BasedataProp acctTableProp = (BasedataProp) vchTemplateType.getProperty("faccttableid");
		DynamicObject acctTableObj = (DynamicObject) getModel().getValue("faccttableid");
		if (acctTableObj != null) {
			acctTableProp.getRefIdProp().setValue(vchTemplateObj, acctTableObj.getPkValue());
		}
		// 分录排序
		String newSortOrder = (String) getModel().getValue("newsortorder");
		vchTemplateObj.set("newsortorder", newSortOrder);

		// 模板内容序列化
		VCHTemplate vchTemplate = getVchTemplate();
		Map<String, String> jsonDatas = vchTemplate.serializeToString();
		vchTemplateObj.set("fxml", jsonDatas.get("json"));
	}

	/**
	 * 创建新的凭证模板数据包，并填充默认值
	 * 
	 * @param vchTemplateType
	 * @return
	 */
	private DynamicObject createTmplateObj(MainEntityType vchTemplateType) {
		// A new template starts in status C, enabled, not system preset, and created by the
		// current user at the current time.
		DynamicObject vchTempObj = new DynamicObject(vchTemplateType);
		vchTempObj.set("status", "C");
		// 创建人
		String currUserId = RequestContext.get().getUserId();
		BasedataProp creatorProp = (BasedataProp) vchTemplateType.getProperty("creator");
		creatorProp.getRefIdProp().setValue(vchTempObj, currUserId);
		vchTempObj.set("createtime", new Date());
		vchTempObj.set("enable", "1");
		vchTempObj.set("fissyspreset", Boolean.FALSE);
		return vchTempObj;
	}

	/**
	 * 从界面数据中，构造凭证模板模型对象
	 * 
	 * @return
	 */
	private VCHTemplate getVchTemplate() {
		// Builds the template model from the form. Header JSON fields are deserialized only when
		// they aren't blank. Each biz group row, together with its own voucher-entry rows, becomes
		// one group, and extension values are added as JSON.
		VCHTemplate vchTemplate = new VCHTemplate();
		vchTemplate.setBillNo((String) getModel().getValue("number"));
		// 多语言描述
		ILocaleValue<String> description = (ILocaleValue) getModel().getValue("fdescription");
		copyLocaleValue(description, vchTemplate.getDescription());

		// 事件类
		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		DynamicObject srcBill = sourceTuple.item2;
		// For an event template the source bill is the event class's entity name, and the event
		// class id is kept as well.
		if (sourceTuple.item1) {
			// 如果是事件凭证模板，原单信息，需要为 “AI-事件类” 实体
			vchTemplate.setEvent(true);
			vchTemplate.setEventClassId(srcBill.getLong("id"));
			vchTemplate.setSourceBill(srcBill.getDataEntityType().getName());
		} else if (srcBill != null) {
			vchTemplate.setSourceBill((String) srcBill.getPkValue());
		}

		// 账簿表
		DynamicObject acctTable = (DynamicObject) getModel().getValue("faccttableid");
		if (acctTable != null) {
			vchTemplate.setAcctTableId((Long) acctTable.getPkValue());
		}

		DynamicObjectCollection bookTypes = (DynamicObjectCollection) getModel().getValue("booktype");
		if (bookTypes != null) {
			List<Long> bookTypeIds = new ArrayList<Long>(bookTypes.size());
			for (DynamicObject bookType : bookTypes) {
				bookTypeIds.add(Long.valueOf(bookType.getLong("fbasedataid_id")));
			}
			vchTemplate.setBookTypeIds(bookTypeIds);
		}

		String vchGroup = (String) getModel().getValue("fvchtype");
		if (!StringUtils.isBlank(vchGroup)) {
			VchTplVoucherTypes vchGroupSet = (VchTplVoucherTypes) SerializationUtils.fromJsonString(vchGroup,
					VchTplVoucherTypes.class);
			vchTemplate.setVchTypesSet(vchGroupSet);
		}

		// 核算组织
		String acctOrg = (String) getModel().getValue("facctorgid");
		vchTemplate.setAcctOrgSet(acctOrg);

		// 凭证日期2
		String vchDate2 = (String) getModel().getValue("fvoucherdate2");
		if (StringUtils.isNotBlank(vchDate2)) {
			VchExpireDate ed = (VchExpireDate) SerializationUtils.fromJsonString(vchDate2, VchExpireDate.class);
			vchTemplate.setVchDateSet2(ed);
		}

		// 创建人
		String creator = (String) getModel().getValue("fcreator");
		if (StringUtils.isNotBlank(creator)) {
			VchTplCreator vchTplCreator = (VchTplCreator) SerializationUtils.fromJsonString(creator,
					VchTplCreator.class);
			vchTemplate.setCreatorSet(vchTplCreator);
		}

		// 业务日期2
		String bizDate2 = (String) getModel().getValue("fbizDate2");
		if (StringUtils.isNotBlank(bizDate2)) {
			VchExpireDate ed = (VchExpireDate) SerializationUtils.fromJsonString(bizDate2, VchExpireDate.class);
			vchTemplate.setBizDateSet2(ed);
		}

		// 凭证日期
		String vchDate = (String) getModel().getValue("fvoucherdate");
		vchTemplate.setVchDateSet( vchDate);

		// 业务日期
		String bizDate = (String) getModel().getValue("fbizDate");
		vchTemplate.setBizDateSet(bizDate);

		// 参考
		String reference = (String) getModel().getValue("freference");
		vchTemplate.setReferenceSet(reference);

		// 参考描述
		String referenceDesc = (String) getModel().getValue("freferencedesc");
		vchTemplate.setReferencedescSet( referenceDesc);

		String paymentstatus = (String) getModel().getValue("paymentstatus");
		vchTemplate.setPaymentstatus(paymentstatus);

		String payer = (String) getModel().getValue("payer");
		vchTemplate.setPayer(payer);

		vchTemplate.setAttachment((String) getModel().getValue("attachment"));

		// 条件
		String conditionStr = (String) getModel().getValue("condition");
		if (StringUtils.isNotBlank(conditionStr)) {
			VchTplExpression filterSet = (VchTplExpression) SerializationUtils.fromJsonString(conditionStr,
					VchTplExpression.class);
			vchTemplate.setFilterSet(filterSet);
		}

		// 凭证合并方式
		String type = getModel().getValue("funiontype") + "";
		// funiontype "1" means union all, "2" means union by fields, and any other value means one
		// voucher per bill.
		if ("1".equals(type)) {
			vchTemplate.setUnionType(GLVoucherUnionType.UnionAll);
		} else if ("2".equals(type)) {
			vchTemplate.setUnionType(GLVoucherUnionType.UnionByFields);
		} else {
			vchTemplate.setUnionType(GLVoucherUnionType.Single);
		}
		
		// A null field becomes the text "null" through string concatenation.
		String field = getModel().getValue("fmatchfieldkey") + "";
		vchTemplate.setUnionFieldKeys(field);

		String fieldValu = getModel().getValue("fmatchfieldname") + "";
		vchTemplate.setUnionFieldValue(fieldValu);

		// 分录排序，默认按原始顺序
		String entryOrder = getModel().getValue("fentryorder") + "";
		// The entry order matches the enum values by their text; any other value means the
		// original order.
		if (entryOrder.equalsIgnoreCase(VCHEntryOrder.FirstDebit.getValue() + "")) {
			vchTemplate.setEntryOrder(VCHEntryOrder.FirstDebit);
		} else if (entryOrder.equalsIgnoreCase(VCHEntryOrder.TemplateOrder.getValue() + "")) {
			vchTemplate.setEntryOrder(VCHEntryOrder.TemplateOrder);
		} else {
			vchTemplate.setEntryOrder(VCHEntryOrder.OriginalOrder);
		}

		// 分录合并
		String entryMerge = (String) getModel().getValue("entrymergeoption");
		if (StringUtils.isNotBlank(entryMerge)) {
			VchTplEntryMergeOption entryMergeOption = (VchTplEntryMergeOption) SerializationUtils
					.fromJsonString(entryMerge, VchTplEntryMergeOption.class);
			vchTemplate.setEntryMergeOption(entryMergeOption);
		}

		// Header extension values and their desc twins are collected into one JSON object keyed by
		// property name.
		loadExtFieldInfo();
		Set<String> fieldSet = this.extTplHeadFieldKey;
		MainEntityType entityType = (MainEntityType) getModel().getDataEntity().getDataEntityType();
		JSONObject extObj = new JSONObject();
		DataEntityPropertyCollection propColl = entityType.getProperties();
		for (IDataEntityProperty prop : propColl) {
			String propName = prop.getName();
			String nodescPropName = propName.replace("desc", "");
			if (fieldSet.contains(propName) || fieldSet.contains(nodescPropName)) {
				extObj.put(propName, getModel().getValue(propName));
			}
		}
		vchTemplate.setExtVchTplFieldJson(extObj.toJSONString());

		// Moving through the biz rows changes the current rows, so both current indexes are saved
		// here and restored afterwards.
		int rowCount = getModel().getEntryRowCount("bizgroupentry");
		int currBizEntryRowIndex = getModel().getEntryCurrentRowIndex("bizgroupentry");
		int currVchEntryRowIndex = getModel().getEntryCurrentRowIndex("vchentry");
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			VchTplBizGroup bizGroup = getVchTempBizGroup(rowIndex);
			if (bizGroup != null) {
				// seq is 1-based in list order and skips groups that came back null.
				bizGroup.setSeq(vchTemplate.getBizGroups().size() + 1);
				vchTemplate.getBizGroups().add(bizGroup);
			}
		}
		getModel().setEntryCurrentRowIndex("bizgroupentry", currBizEntryRowIndex);
		getModel().setEntryCurrentRowIndex("vchentry", currVchEntryRowIndex);
		// voucherstatus "2" marks the generated voucher as submitted.
		boolean siSub = "2".equals(getModel().getValue("voucherstatus"));
		vchTemplate.setSubmit(siSub);
		// 将样例单据与新方案的字段回填
		vchTemplate.setRelationshipSourcebill(getModel().getValue("relationsource_id")+"");
		// commonfielddesc holds the JSON from the common field form with the targetfield and
		// sourcefield keys.
		Object commonInfo = getModel().getValue("commonfielddesc");
		if (StringUtils.isNotBlank(commonInfo)) {
			Map<String,String> map1= (Map<String, String>) SerializationUtils.fromJsonString(commonInfo.toString(), Map.class);
			vchTemplate.setTargetField(map1.get("targetfield"));
			vchTemplate.setSourceField(map1.get("sourcefield"));
		}
		// Relation bill ids are stored as strings, and the JSON map in recommoninfo is stored as
		// the source-to-target field map.
		Object relationbills = getModel().getValue("relationbills");
		if(relationbills!= null) {
			DynamicObjectCollection relationbillscol = (DynamicObjectCollection)relationbills;
			vchTemplate.setRelationshipSourcebillcol(relationbillscol.stream().map(v->v.get("fbasedataid_id").toString()).collect(Collectors.toList()));
			Object info = getModel().getValue("recommoninfo");
			if (info != null && info!="") {
				Map<String,String> infoMap= (Map<String, String>) SerializationUtils.fromJsonString(info.toString(), Map.class);
				vchTemplate.setSourceAndTargetFieldcol(infoMap);
			}
		}
		return vchTemplate;
	}

	/**
	 * 将传入的日期类型的字段名转换为新的日期选择控件（DateBox）的JSON
	 * 
	 * @param dateFieldName
	 *            字段名称
	 * @return
	 */
	private VchExpireDate convertToNewDateBox(String dateFieldName) {
		// Wraps a date field name in an expression-type date box. "newdate" and "lastdate" get the
		// built-in aliases; any other name uses the source property's display name, or null when
		// no source is set. Example: "bizdate" gives exp "bizdate" and the display name of that
		// property.
		String fieldAlias;
		if (dateFieldName.equalsIgnoreCase("newdate")) {
			fieldAlias = VchExpireDate.newDateAlias();
		} else if (dateFieldName.equalsIgnoreCase("lastdate")) {
			fieldAlias = VchExpireDate.lastDateAlias();
		} else {
			MainEntityType srcMainET = readSrcMainET();
			if (srcMainET != null) {
				fieldAlias = srcMainET.getProperty(dateFieldName).getDisplayName().getLocaleValue();
			} else {
				fieldAlias = null; // 不做处理
			}
		}

		VchExpireDate box = new VchExpireDate();
		box.setSourcetype("exp");
		box.setDateName(fieldAlias);
		box.setExp(dateFieldName);
		return box;
	}

	/**
	 * 获取当前业务分组行，作为一个模板组
	 * 
	 * @param rowIndex
	 * @return
	 */
	private VchTplBizGroup getVchTempBizGroup(int rowIndex) {
		// Selecting the biz row is required because vchentry is a sub-entry of bizgroupentry: the
		// row count and the values read below belong to the selected group only.
		this.getModel().setEntryCurrentRowIndex("bizgroupentry", rowIndex);
		DynamicObject row = this.getModel().getEntryRowEntity("bizgroupentry", rowIndex);

		VchTplBizGroup bizGroup = new VchTplBizGroup();
		// 业务分组的id
		String id = row.getString("fbizgroupid");
		// A blank id gets a new UUID, so every saved group carries an id.
		if (StringUtils.isBlank(id)) {
			id = UUID.randomUUID().toString();
		}
		bizGroup.setId(id);
		// 分组过滤
		String str = row.getString("fbillfiltercontext");
		if (!StringUtils.isBlank(str)) {
			VchTplExpression filterSet = (VchTplExpression) SerializationUtils.fromJsonString(str,
					VchTplExpression.class);
			bizGroup.setFilterSet(filterSet);
		}

		// The parameter is reused as the voucher row index.
		rowIndex = 0;
		int entryRowCount = getModel().getEntryRowCount("vchentry");
		for (; rowIndex < entryRowCount; rowIndex++) {
			VchTplEntry vchTempEntry = getVchTempEntry(rowIndex);
			if (vchTempEntry != null) {
				vchTempEntry.setSeq(bizGroup.getVchEntrys().size() + 1);
				bizGroup.getVchEntrys().add(vchTempEntry);
			}
		}

		// 当过滤条件为空，并且分录为空的时候，就不返回一个空模板
		if (bizGroup.getFilterSet().isBlank() && bizGroup.getVchEntrys().size() == 0) {
			return null;
		}
		return bizGroup;
	}

    private VchTplEntry getVchTempEntry(int rowIndex) {
        VchTplEntry vchTempEntry = new VchTplEntry();
        String localeId = Lang.defaultLang().toString();

        // Setting the current row lets the row-less getValue calls made during the build read this
        // row.
        getModel().setEntryCurrentRowIndex("vchentry", rowIndex);
        DynamicObject vchEntryRow = getModel().getEntryRowEntity("vchentry", rowIndex);

        String id = vchEntryRow.getString("fentryid");
        // A blank id gets a UUID, so every saved line carries an id.
        if (StringUtils.isBlank(id)) {
            id = UUID.randomUUID().toString();
        }
        vchTempEntry.setId(id);

        DynamicObject vchEntryTypeObj = vchEntryRow.getDynamicObject("fvchentrytypeid");
        if (vchEntryTypeObj != null) {
            long vchEntryTypeId = (long) vchEntryTypeObj.getPkValue();

            vchTempEntry.setVchEntryTypeId(vchEntryTypeId);
            ILocaleString entryTypeName = (ILocaleString) vchEntryTypeObj.getLocaleString("name");
            vchTempEntry.setVchEntryTypeName(new LocaleString());
            copyLocaleValue((ILocaleValue) entryTypeName, vchTempEntry.getVchEntryTypeName());
        }

        boolean autoBal = vchEntryRow.getBoolean("fautobal");
        vchTempEntry.setAutoBal(autoBal);

        String strAccts = vchEntryRow.getString("faccounts");
        if (StringUtils.isNotBlank(strAccts)) {
            VchTplAccts acctSet = (VchTplAccts) SerializationUtils.fromJsonString(strAccts, VchTplAccts.class);

            // An auto-balance row may only use conditionexp or fix accounts.
            if (autoBal) {
                String sourceType = acctSet.getSourcetype();
                if (!"conditionexp".equals(sourceType) && !"fix".equals(sourceType)) {
                    getView().showMessage(
                            ResManager.loadKDString("自动平衡行只能设置固定值类型科目。", "VchTemplateEdit_10", "fi-ai-formplugin", new Object[0]));
                    getPageCache().put("saveCheck", "false");

                }
            }

            List<VchTplAcctFactorMap> factorMaps = acctSet.getFactorMaps();
            for (VchTplAcctFactorMap map : factorMaps) {
                // Every account factor needs either a source field or an expression.
                if (StringUtils.isEmpty(map.getSourceFieldKey().trim())
                        && StringUtils.isEmpty(map.getExpdescentity().trim())) {
                    getView().showMessage(
                            ResManager.loadKDString("科目影响因素来源字段未设置。", "VchTemplateEdit_11", "fi-ai-formplugin", new Object[0]));
                    getPageCache().put("saveCheck", "false");
                    break;
                }
            }

            vchTempEntry.setAcctsSet(acctSet);
        }

        String strAssts = vchEntryRow.getString("fassts");
        if (StringUtils.isNotBlank(strAssts)) {
            VchTplAsst asst = (VchTplAsst) SerializationUtils.fromJsonString(strAssts, VchTplAsst.class);
            List<VchTplAsstDimFactorSource> factorMaps = asst.getAsstFactors();
            // Each auxiliary factor needs exactly one of source field and expression. Example:
            // both set gives a count of 2 and the error; neither set gives 0 and the same error.
            for (VchTplAsstDimFactorSource map : factorMaps) {
                int i=0;
                if(!StringUtils.isEmpty(map.getSourceFieldKey().trim())) {
                    i++;
                }
                if (!StringUtils.isEmpty(map.getEntityExp().trim())){
                    i++;
                }
                if(i != 1){
                    getView().showMessage(
                            ResManager.loadKDString("核算维度映射来源字段或表达式应选且只选择一项。", "VchTemplateEdit_12", "fi-ai-formplugin", new Object[0]));
                    getPageCache().put("saveCheck", "false");
                    break;
                }
            }
            vchTempEntry.setAsst(asst);
        }

        String strMainAssts = vchEntryRow.getString("mainfassts");
        if (StringUtils.isNotBlank(strMainAssts)) {
            // The main auxiliary factors follow the same one-of-two rule.
            VchTplMainAsst mainasst = (VchTplMainAsst) SerializationUtils.fromJsonString(strMainAssts, VchTplMainAsst.class);
            List<VchTplAsstDimFactorSource> factorMaps = mainasst.getAsstFactors();
            for (VchTplAsstDimFactorSource map : factorMaps) {
                int i=0;
                if(!StringUtils.isEmpty(map.getSourceFieldKey().trim())) {
                    i++;
                }
                if (!StringUtils.isEmpty(map.getEntityExp().trim())){
                    i++;
                }
                if(i != 1){
                    getView().showMessage(
                            ResManager.loadKDString("核算维度映射来源字段或表达式应选且只选择一项。", "VchTemplateEdit_12", "fi-ai-formplugin", new Object[0]));
                    getPageCache().put("saveCheck", "false");
                    break;
                }
            }
            vchTempEntry.setMainAsst(mainasst);
        }

        String dcValue = vchEntryRow.getString("fdcvalue");
        if (StringUtils.isNotBlank(dcValue)) {
            VchTplDcs dcs = (VchTplDcs) SerializationUtils.fromJsonString(dcValue, VchTplDcs.class);
            vchTempEntry.setDcs(dcs);
        }

        String cashflowValue = vchEntryRow.getString("cashflowvalue");
        if (StringUtils.isNotBlank(cashflowValue)) {
            VchTplCashflow cf = (VchTplCashflow) SerializationUtils.fromJsonString(cashflowValue, VchTplCashflow.class);
            vchTempEntry.setCashflow(cf);
            if (StringUtils.isNotBlank(strAccts)
                    && cf.getSourcetype() != null
                    && ((cf.getSourcetype().equalsIgnoreCase("mapping") && cf.getFieldmappingid() != 0L)
                    || (cf.getSourcetype().equalsIgnoreCase("fix") && cf.getConstid() != 0L))) {
                VchTplAccts acctSet = (VchTplAccts) SerializationUtils.fromJsonString(strAccts, VchTplAccts.class);
                List<Long> accids = new ArrayList<>();
                String type = acctSet.getSourcetype();
                if ("fix".equals(type)) {
                    accids.add(acctSet.getConstid());
                } else if ("mapping".equals(type)) {
                    DynamicObject accMap = BusinessDataServiceHelper
                            .loadSingle(acctSet.getMappingid(), "ai_accountmaptype", "id,entryentity,entryentity.accfield,entryentity.accfield.id");
                    DynamicObjectCollection entrys = accMap.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        accids.add(entry.getLong("accfield.id"));
                    }
                }

            }
        }

        String measureUnitValue = vchEntryRow.getString("measureunitvalue");
        if (StringUtils.isNotBlank(measureUnitValue)) {
            VchTplMeasureUnit cf = (VchTplMeasureUnit) SerializationUtils.fromJsonString(measureUnitValue, VchTplMeasureUnit.class);
            vchTempEntry.setMeasureunit(cf);
        }

        String currency = vchEntryRow.getString("foricurrency");
        // A blank currency is saved as the book currency.
        if (StringUtils.isBlank(currency)) {
            vchTempEntry.setOriCurrencySet("@bookCurrencyID");
        } else {
            vchTempEntry.setOriCurrencySet(currency);
        }
        vchTempEntry.setRateDesc(vchEntryRow.getString("fratedesc"));
        vchTempEntry.setRateNew(vchEntryRow.getString("fratenew"));
        String oriAmount = vchEntryRow.getString("foriamount");
        String oriAmountDesc = vchEntryRow.getString("foriamountdesc");
        if (StringUtils.isBlank(oriAmount)) {
            vchTempEntry.setOriAmountSet("@autoCal");
            vchTempEntry.getOriAmountDesc().setItem(localeId,
                    ResManager.loadKDString("系统自动计算", "VchTemplateEdit_13", "fi-ai-formplugin", new Object[0]));
        } else {
            vchTempEntry.setOriAmountSet(oriAmount);
            vchTempEntry.getOriAmountDesc().setItem(localeId, oriAmountDesc);
        }

        String localAmount = vchEntryRow.getString("flocalamount");
        String localAmountDesc = vchEntryRow.getString("flocalamountdesc");
        if (StringUtils.isBlank(localAmount)) {
            vchTempEntry.setLocalAmountSet("@autoCal");
            vchTempEntry.getLocalAmountDesc().setItem(localeId,
                    ResManager.loadKDString("系统自动计算", "VchTemplateEdit_13", "fi-ai-formplugin", new Object[0]));
        } else {
            vchTempEntry.setLocalAmountSet(localAmount);
            vchTempEntry.getLocalAmountDesc().setItem(localeId, localAmountDesc);
        }

        // Example: a normal row with both amounts blank is rejected, while an auto-balance row may
        // leave both blank.
        if (!autoBal) {
            if ("@autoCal".equals(vchTempEntry.getOriAmountSet()) && "@autoCal".equals(vchTempEntry.getLocalAmountSet())) {
                getView().showMessage(ResManager.loadKDString("一行分录不允许原币金额和本位币金额均为自动计算。", "VchTemplateEdit_38", "fi-ai-formplugin", new Object[0]));
                getPageCache().put("saveCheck", "false");
            }
        }

        vchTempEntry.setQuantitySet(vchEntryRow.getString("quantity"));
        vchTempEntry.getQuantityDesc().setItem(localeId, vchEntryRow.getString("quantitydesc"));

        vchTempEntry.setPriceSet(vchEntryRow.getString("price"));
        vchTempEntry.getPriceDesc().setItem(localeId, vchEntryRow.getString("pricedesc"));

        String explanation = vchEntryRow.getString("fexplanation");
        if (!StringUtils.isBlank(explanation)) {
            vchTempEntry.setExplanationSet(explanation);
        }

        String explanationDesc = vchEntryRow.getString("fexplanationdesc");

        vchTempEntry.getExplanationDesc().setItem(localeId, explanationDesc);

        String businessNum = vchEntryRow.getString("fbusinessnum");
        if (!StringUtils.isBlank(businessNum)) {
            vchTempEntry.setBusinessNumSet(businessNum);
        }

        String businessNumDesc = vchEntryRow.getString("fbusinessnumdesc");
        vchTempEntry.getBusinessNumDesc().setItem(localeId, businessNumDesc);

        String dataScope = vchEntryRow.getString("fdatascope");
        if (!StringUtils.isBlank(dataScope)) {
            VchTplExpression filter = (VchTplExpression) SerializationUtils.fromJsonString(dataScope, VchTplExpression.class);
            vchTempEntry.setDataScope(filter);
        }
        String expireDate = vchEntryRow.getString("expiredate");
        if (StringUtils.isNotBlank(expireDate)) {
            VchExpireDate ed = (VchExpireDate) SerializationUtils.fromJsonString(expireDate, VchExpireDate.class);
            vchTempEntry.setExpireDate(ed);
        }
        boolean needMerge = vchEntryRow.getBoolean("fneedmerge");
        vchTempEntry.setNeedMerge(needMerge);
        boolean canChargeAgainst = vchEntryRow.getBoolean("fcanchargeagainst");
        vchTempEntry.setCanChargeAgainst(canChargeAgainst);
        boolean isuse = vchEntryRow.getBoolean("isuse");
        vchTempEntry.setIsuse(isuse);

        Set<String> fieldSet = this.extTplEntryFieldKey;

        // collect extension fields of the row, including their "desc" counterparts
        IDataEntityType entityType = getModel().getEntryEntity("vchentry").getDynamicObjectType();
        JSONObject extObj = new JSONObject();
        DataEntityPropertyCollection propColl = entityType.getProperties();
        for (IDataEntityProperty prop : propColl) {
            String propName = prop.getName();
            String nodescPropName = propName.replace("desc", "");
            if (fieldSet.contains(propName) || fieldSet.contains(nodescPropName)) {
                // rowIndex still holds the voucher row here, so this reads the value of that row.
                extObj.put(propName, getModel().getValue(propName, rowIndex));
            }
        }

        vchTempEntry.setExtVchTplEntryFieldJson(extObj.toJSONString());

        // A row needs at least one direction item.
        if (vchTempEntry.getDcs().getItems().isEmpty()) {
            getView().showMessage(ResManager.loadKDString("请设置借贷方向。", "VchTemplateEdit_14", "fi-ai-formplugin", new Object[0]));
            getPageCache().put("saveCheck", "false");
        }

        if (StringUtils.isBlank(vchTempEntry.getOriCurrencySet())) {
            getView().showMessage(ResManager.loadKDString("请设置原币。", "VchTemplateEdit_15", "fi-ai-formplugin", new Object[0]));
            getPageCache().put("saveCheck", "false");
        }
        if (StringUtils.isBlank(vchTempEntry.getOriAmountSet())) {
            getView().showMessage(ResManager.loadKDString("请设置原币金额。", "VchTemplateEdit_16", "fi-ai-formplugin", new Object[0]));
            getPageCache().put("saveCheck", "false");
        }
        if (StringUtils.isBlank(vchTempEntry.getLocalAmountSet())) {
            getView().showMessage(ResManager.loadKDString("请设置本位币金额。", "VchTemplateEdit_17", "fi-ai-formplugin", new Object[0]));
            getPageCache().put("saveCheck", "false");
        }

        // A null owner becomes the text "null" through concatenation.
        vchTempEntry.setBelongSource(getModel().getValue("belongsource", rowIndex) + "");
        vchTempEntry.setBelongSources(getModel().getValue("belongsources", rowIndex) + "");
        if (vchTempEntry.isBlank()) {
            return null;
        } else {
            return vchTempEntry;
        }

    }

    /**
     * Key of the create org, or 0 when none is set.
     */
    private long getCreateOrgId() {
        DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
        long orgId = 0;
        if (createOrg != null) {
            orgId = (long) createOrg.getPkValue();
        }
        return orgId;
    }

    /**
     * Key of the chart of accounts, or 0 when none is set.
     */
    private long getAcctTableId() {
        DynamicObject acctTabObj = (DynamicObject) getModel().getValue("faccttableid");
        long acctTabId = 0;
        if (acctTabObj != null) {
            acctTabId = (long) acctTabObj.getPkValue();
        }
        return acctTabId;
    }

    /**
     * Copies every locale entry from the source value to the target.
     */
    private void copyLocaleValue(ILocaleValue<String> srcValue, LocaleString tgtValue) {
        for (Map.Entry<String, String> entry : srcValue.entrySet()) {
            tgtValue.setItem(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Loads a stored template into the form, the reverse of getTemplateObj and getVchTemplate.
     * Header columns come from the record, and everything else comes from the fxml JSON and its
     * language variants. A record with an event class becomes an event template. Dates saved in
     * the legacy form are wrapped into date boxes, and biz and voucher rows are added to fit the
     * stored counts.
     */
    private void setTemplateObj(DynamicObject vchTemplateObj) {
        getModel().setValue("fissyspreset", vchTemplateObj.get("fissyspreset"));
        getModel().setValue("number", vchTemplateObj.get("number"));
        getModel().setValue("fdescription", vchTemplateObj.get("name"));
        getModel().setValue("reoper", vchTemplateObj.get("reoper"));
        // The event class is checked first; a template that has one is an event template whatever
        // fsourcebill holds.
        DynamicObject sourceBillObj = (DynamicObject)vchTemplateObj.get("eventclass");
        if (sourceBillObj != null){
            IDataModel model = this.getModel();
            model.setValue("isevent", Boolean.valueOf(true));
            model.setValue("eventclass", sourceBillObj.getPkValue());
            this.getModel().setValue("fsourcebill", "ai_eventclass");//事件类
        }else{
            sourceBillObj = (DynamicObject) vchTemplateObj.get("fsourcebill");
            if (sourceBillObj != null){
                this.getModel().setValue("fsourcebill", sourceBillObj.getPkValue());
            }
        }
        // Older records may lack createorg, so org is used in its place.
        Object orgObj = vchTemplateObj.get("createorg") == null ? vchTemplateObj.get("org") : vchTemplateObj.get("createorg");
        this.getModel().setValue("createorg", orgObj);
        if (this.getModel().getValue("org") == null) {
            this.getModel().setValue("org", vchTemplateObj.get("org")); //兼容org为空的数据
        }

        String cstg = vchTemplateObj.getString("ctrlstrategy");

        // Same fallback as in getTemplateObj: the org's default strategy, then "7".
        if(cstg==null || cstg.trim().equals("")) {
            cstg=BaseDataServiceHelper.getBdCtrlStrgy("ai_vchtemplate",((DynamicObject)orgObj).getPkValue().toString());
            if(cstg==null || cstg.trim().equals("")) cstg="7";
        }

        this.getModel().setValue("ctrlstrategy", cstg);

        //账簿类型只能有一个值
        DynamicObjectCollection dynamicObjectCollection = vchTemplateObj.getDynamicObjectCollection("booktype");
        // The book type is copied only when its first entry still points at a base record.
        DynamicObject dynamicObject = dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty() ?
                dynamicObjectCollection.get(0).getDynamicObject("fbasedataid") : null;
        if(dynamicObject!=null){
          this.getModel().setValue("booktype",vchTemplateObj.get("booktype"));
        }else{
          this.getModel().setValue("booktype",null);
        }

        //核算表
        DynamicObject acctTableObj = (DynamicObject)vchTemplateObj.get("faccttableid");
        if (acctTableObj != null){
            this.getModel().setValue("faccttableid", acctTableObj.getPkValue());
        }
        this.getModel().setValue("oper", vchTemplateObj.get("oper"));
        this.getModel().setValue("unoper", vchTemplateObj.get("unoper"));
        // The timing is always "2" on load.
        this.getModel().setValue("buildvchgen", "2");

        String toJson = vchTemplateObj.getString("fxml");
        ILocaleValue<String> langJsons = (ILocaleValue)vchTemplateObj.get("fxmllang");
        if (!StringUtils.isBlank(toJson)) {
            // 反序列化成DTO对象（VCHTemplate）
            VCHTemplate vchTemplate = null;
            // Template JSON that can't be read stops loading with a message; afterCreateNewData
            // catches it and offers to close the page.
            try {
                vchTemplate = VCHTemplate.deserializeFromString(toJson,langJsons);
            } catch (Exception e) {
                logger.error("######## 业务单据生成凭证控制, 凭证模板有误,不能读取,序列化出错， ", e);
                throw new KDBizException(ResManager.loadKDString("凭证模板有误,不能读取", "VchTemplateEdit_18", "fi-ai-formplugin", new Object[0]));
            }
            if (vchTemplate.getUnionType() != null) {
                this.getModel().setValue("funiontype", vchTemplate.getUnionType().getValue());
            }
            this.getModel().setValue("fmatchfieldname", vchTemplate.getUnionFieldValue());
            this.getModel().setValue("fmatchfieldkey", vchTemplate.getUnionFieldKeys());
            if (vchTemplate.getEntryOrder() != null) {
                this.getModel().setValue("fentryorder", vchTemplate.getEntryOrder().getValue());
            }

            this.getModel().setValue("voucherstatus", vchTemplate.isSubmit() ? 2 : 1);//保存或提交

            //关联凭证
            this.setRelationVoucher(vchTemplate.getRelationshipSourcebill());

            StringBuilder grpDesc = new StringBuilder();
            int i = 0;
            // Voucher type names are joined with "/", for example "Receipt/Payment".
            for (VchTplVoucherType vchTempGrp : vchTemplate.getVchTypesSet().getItems()) {
                if (i > 0)
                    grpDesc.append('/');
                grpDesc.append(vchTempGrp.getVchGrpName().getLocaleValue());
                i++;
            }
            this.getModel().setValue("fvchtypedesc", grpDesc.toString());
            // 凭证字
            String vchGrpToJson = SerializationUtils.toJsonString(vchTemplate.getVchTypesSet());
            this.getModel().setValue("fvchtype", vchGrpToJson);

            // 核算组织
            this.getModel().setValue("facctorgid", vchTemplate.getAcctOrgSet());
            // Templates that hold a date box use it; older templates hold only a field name, which
            // convertToNewDateBox wraps.
            VchExpireDate vchDate = vchTemplate.getVchDateSet2();
            if (vchDate != null){
                this.getModel().setValue("fvoucherdate2", SerializationUtils.toJsonString(vchDate));
                this.getModel().setValue("fvoucherdatedesc", vchDate.getDescriptionString());
            }else{
                String dateFieldName = vchTemplate.getVchDateSet();
                VchExpireDate box = this.convertToNewDateBox(dateFieldName);
                this.getModel().setValue("fvoucherdate2", SerializationUtils.toJsonString(box));
                this.getModel().setValue("fvoucherdatedesc", box.getDateName());
            }
            VchExpireDate bizDate = vchTemplate.getBizDateSet2();
            if (bizDate != null){
                this.getModel().setValue("fbizDate2", SerializationUtils.toJsonString(bizDate));
                this.getModel().setValue("fbizDatedesc", bizDate.getDescriptionString());
            }else{
                String dateFieldName = vchTemplate.getBizDateSet();
                VchExpireDate box = this.convertToNewDateBox(dateFieldName);
                this.getModel().setValue("fbizDate2", SerializationUtils.toJsonString(box));
                this.getModel().setValue("fbizDatedesc", box.getDateName());
            }

            this.getModel().setValue("fvoucherdate", vchTemplate.getVchDateSet());
            this.getModel().setValue("fbizDate", vchTemplate.getBizDateSet());

            // freferencedesc 摘要描述
            this.getModel().setValue("freferencedesc", vchTemplate.getReferencedescSet());
            // freference 凭证摘要
            this.getModel().setValue("freference", vchTemplate.getReferenceSet());

            // attachment 附单据数
            this.getModel().setValue("attachment", vchTemplate.getAttachment());

            // entrymergeoption 凭证分录合并
            if (vchTemplate.getEntryMergeOption() == null) {
                this.getModel().setValue("entrymergeoption", "");
                this.getModel().setValue("entrymergeoptiondesc", "");
            } else {
                String entryMergeJson = SerializationUtils.toJsonString(vchTemplate.getEntryMergeOption());
                this.getModel().setValue("entrymergeoption", entryMergeJson);
                this.getModel().setValue("entrymergeoptiondesc", vchTemplate.getEntryMergeOption().toString());
            }

            // fcreator 制单人
            VchTplCreator creator = vchTemplate.getCreatorSet();
            if (creator == null) {
                this.getModel().setValue("fcreator", "");
                this.getModel().setValue("fcreatordesc", "");
            } else {
                String creatorJson = SerializationUtils.toJsonString(creator);
                this.getModel().setValue("fcreator", creatorJson);
                this.getModel().setValue("fcreatordesc", creator.getDescription());
            }

            // 条件
            if (vchTemplate.getFilterSet() != null) {
                this.getModel().setValue("conditiondesc", vchTemplate.getFilterSet().getExprDesc());
                String filterToJson = SerializationUtils.toJsonString(vchTemplate.getFilterSet());
                this.getModel().setValue("condition", filterToJson);
            }

            //填充扩展字段值
            String extFieldJson = vchTemplate.getExtVchTplFieldJson();
            IDataEntityType type = this.getModel().getDataEntity().getDataEntityType();
            DataEntityPropertyCollection properties = type.getProperties();
            // Only keys that are properties of the current main type are set, so values of
            // extension fields that no longer exist are skipped.
            if(StringUtils.isNotEmpty(extFieldJson)){
                Map<String, String> extFieldMap = (Map<String, String>) SerializationUtils.fromJsonString(extFieldJson, Map.class);
                for(Map.Entry<String, String> fieldValue : extFieldMap.entrySet()) {
                    String key = fieldValue.getKey();

                    if(properties.containsKey(key)) { //判断当前字段是否存在于单据的属性列表里
                        this.getModel().setValue(key, fieldValue.getValue());
                    }
                }
            }



            // 凭证组
            if (vchTemplate.getBizGroups().size() > 0) {
                int rowCount = this.getModel().getEntryRowCount("bizgroupentry");
                // Adds biz rows until the form has as many as the template; any rows beyond that
                // count are left as they are.
                if (rowCount < vchTemplate.getBizGroups().size()) {
                    this.getModel().batchCreateNewEntryRow("bizgroupentry", vchTemplate.getBizGroups().size() - rowCount);
                }
                int row = 0;
                for (VchTplBizGroup bizGroup : vchTemplate.getBizGroups()) {
                    setVchTempBizGroup(bizGroup, row);
                    row++;
                }
            }           
            //关联源，源字段为单数
            this.getModel().setValue("relationsource", (Object) vchTemplate.getRelationshipSourcebill());
            //关联源 集合
            this.getModel().setValue("relationbills", vchTemplate.getRelationshipSourcebillcol().toArray());            
            
            // Rebuilds the readable common field text; it needs fsourcebill and relationsource,
            // which are set above.
            this.afterCreateCommon(vchTemplate);
            
            // Shows or hides the owner column and rebuilds the relation owner combo.
            this.afterCreateCommonCol(vchTemplate);
        }
    }

    /**
     * 凭证模板-凭证组 - 单据体
     */
    private void setVchTempBizGroup(VchTplBizGroup bizGrp, int row) {
        // Selecting the biz row first makes the vchentry rows below belong to this group.
        this.getModel().setEntryCurrentRowIndex("bizgroupentry", row);
        this.getModel().setValue("fbizgroupid", bizGrp.getId(), row);
        // 业务单据筛选描述
        this.getModel().setValue("fbillfilterdesc", bizGrp.getFilterSet().getExprDesc(), row);
        String filterToJson = SerializationUtils.toJsonString(bizGrp.getFilterSet());
        this.getModel().setValue("fbillfiltercontext", filterToJson, row);
        // 凭证分录
        if (bizGrp.getVchEntrys().size() > 0) {
            int rowCount = this.getModel().getEntryRowCount("vchentry");
            // Adds voucher rows up to the template's count.
            if (rowCount < bizGrp.getVchEntrys().size()) {
                this.getModel().batchCreateNewEntryRow("vchentry", bizGrp.getVchEntrys().size() - rowCount);
            }
            int entryRowIndex = 0;
            for (VchTplEntry vchEntry : bizGrp.getVchEntrys()) {
                setVchTempEntry(vchEntry, entryRowIndex);
                entryRowIndex++;
            }
        }
    }
    
    /**
     * 模板中凭证分录
     */
    private void setVchTempEntry(VchTplEntry vchEntry, int row) {
        // Writes one voucher line into a row, with JSON in the value fields and readable text in
        // the desc fields. The auxiliary fields are written after faccounts; the faccounts branch
        // of propertyChanged clears a row's auxiliary fields when its accounts change.
        this.getModel().setEntryCurrentRowIndex("vchentry", row);
        this.getModel().setValue("fentryid", vchEntry.getId(), row);        
        this.getModel().setValue("fvchentrytypeid", vchEntry.getVchEntryTypeId(), row);//分录类别
        
        this.getModel().setValue("faccountdesc", vchEntry.getAcctsSet().getAcctName(), row);
        String acctsToJson = SerializationUtils.toJsonString(vchEntry.getAcctsSet());
        this.getModel().setValue("faccounts", acctsToJson, row);//科目
        
        this.getModel().setValue("fasstdesc", vchEntry.getAsst().getDesc(), row);
        String asstsToJson = SerializationUtils.toJsonString(vchEntry.getAsst());
        this.getModel().setValue("fassts", asstsToJson, row);//核算维度
        
        this.getModel().setValue("mainfasstdesc", vchEntry.getMainAsst().getDesc(), row);
        String asstMainToJson = SerializationUtils.toJsonString(vchEntry.getMainAsst());
        this.getModel().setValue("mainfassts", asstMainToJson, row);//主核算维度

        StringBuilder grpDesc = new StringBuilder();
        int i = 0;
        // Direction names are joined with "/", for example "Debit/Credit".
        for (VchTplDc vchDc : vchEntry.getDcs().getItems()) {
            if (i > 0) grpDesc.append('/');
            grpDesc.append(vchDc.getDcName());
            i++;
        }
        
        this.getModel().setValue("fdcdesc", grpDesc.toString(), row);
        String vchDcToJson = SerializationUtils.toJsonString(vchEntry.getDcs());
        this.getModel().setValue("fdcvalue", vchDcToJson, row);//借贷方向       
        
        VchTplCashflow cashflow = vchEntry.getCashflow();
        String description = StringUtils.isEmpty(cashflow.getDescription()) ? cashflow.getSupdescription() : (StringUtils.isEmpty(cashflow.getSupdescription()) ? cashflow.getDescription() : cashflow.getDescription() + "," +cashflow.getSupdescription());
        this.getModel().setValue("cashflowdesc", description, row);//现金流量
        String cashflowValue = SerializationUtils.toJsonString(cashflow);
        this.getModel().setValue("cashflowvalue", cashflowValue, row);
        
        VchTplMeasureUnit measureUnit = vchEntry.getMeasureunit();
        this.getModel().setValue("measureunitdesc", measureUnit.getDescription(), row);//业务计量单位
        String measureUnitvalue = SerializationUtils.toJsonString(measureUnit);
        this.getModel().setValue("measureunitvalue", measureUnitvalue, row);//业务计量单位
        
        // The currency is written before the rate fields, which checkEntryData may reset when the
        // currency changes.
        this.getModel().setValue("foricurrency", vchEntry.getOriCurrencySet(), row);
        
        VchTplRate vchTplrate = new VchTplRate();
        // Legacy rateSet handling: "@autoCal" becomes the fixed book default rate, "1" becomes a
        // fixed 1, and any other text is a field selector whose caption comes from the matching
        // rate property. frate is cleared because the rate now lives in fratenew.
        if (StringUtils.isNotEmpty(vchEntry.getRateSet())) {
            if ("@autoCal".equals(vchEntry.getRateSet())) {
                vchTplrate.setSourcetype("fix");
                vchTplrate.setFix(vchEntry.getRateSet());
                vchTplrate.setName(ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin", new Object[0]));
            } else if ("1".equals(vchEntry.getRateSet())) {
                vchTplrate.setSourcetype("fix");
                vchTplrate.setFix("1");
                vchTplrate.setName("1");
            } else {
                vchTplrate.setSourcetype("field");
                vchTplrate.setExp(vchEntry.getRateSet());
                MainEntityType srcMainET = readSrcMainET();
                if (srcMainET != null) {
                    List<DynamicProperty> cyRateProps = new ArrayList<>();
                    this.searchCyRateProps(srcMainET, cyRateProps);
                    Iterator iterator = cyRateProps.iterator();

                    while (iterator.hasNext()) {
                        DynamicProperty rateProp = (DynamicProperty) iterator.next();
                        if (vchEntry.getRateSet().equals(getFieldSelector(rateProp))) {
                            vchTplrate.setName(buildPropCaption(rateProp));
                            break;
                        }
                    }
                }
            }
            this.getModel().setValue("fratedesc", vchTplrate.getName(), row);
            String vchRate = SerializationUtils.toJsonString(vchTplrate);
            this.getModel().setValue("fratenew", vchRate, row);
            this.getModel().setValue("frate", "", row);
        } else {
            // Newer templates keep the rate JSON directly; without it, an empty rate object is
            // stored.
            this.getModel().setValue("fratedesc", vchEntry.getRateDesc(), row);
            String rateNew = vchEntry.getRateNew();
            if (StringUtils.isNotEmpty(rateNew)) {
                this.getModel().setValue("fratenew", rateNew, row);
            } else {
                String vchRate = SerializationUtils.toJsonString(vchTplrate);
                this.getModel().setValue("fratenew", vchRate, row);
            }
        }            
        this.getModel().setValue("foriamountdesc", vchEntry.getOriAmountDesc().toString(), row);
        this.getModel().setValue("foriamount", vchEntry.getOriAmountSet(), row);
        this.getModel().setValue("flocalamountdesc", vchEntry.getLocalAmountDesc().toString(), row);
        this.getModel().setValue("flocalamount", vchEntry.getLocalAmountSet(), row);
        
        this.getModel().setValue("quantitydesc", vchEntry.getQuantityDesc().toString(), row);
        this.getModel().setValue("quantity", vchEntry.getQuantitySet(), row);
        this.getModel().setValue("pricedesc", vchEntry.getPriceDesc().toString(), row);
        this.getModel().setValue("price", vchEntry.getPriceSet(), row);
        
        this.getModel().setValue("fexplanationdesc", vchEntry.getExplanationDesc().toString(), row);
        this.getModel().setValue("fexplanation", vchEntry.getExplanationSet(), row);//分录摘要
        
        this.getModel().setValue("fbusinessnumdesc", vchEntry.getBusinessNumDesc().toString(), row);
        this.getModel().setValue("fbusinessnum", vchEntry.getBusinessNumSet(), row);//业务编号
        
        VchExpireDate dateBox = vchEntry.getExpireDate();
        if (dateBox != null){
            this.getModel().setValue("expiredate", SerializationUtils.toJsonString(dateBox), row);//到期日
            this.getModel().setValue("expiredatedesc", dateBox.getDescriptionString(), row);//到期日
        }
        // The data scope desc falls back to exprTran when the description is blank.
        String dsp = vchEntry.getDataScope().getDescription().toString();
        if (StringUtils.isBlank(dsp)){
            dsp = vchEntry.getDataScope().getExprTran();
        }
        this.getModel().setValue("fdatascopedesc", dsp, row); //分录数据权限
        String dataScopeToJson = SerializationUtils.toJsonString(vchEntry.getDataScope());
        this.getModel().setValue("fdatascope", dataScopeToJson, row);
        
        this.getModel().setValue("fneedmerge", vchEntry.isNeedMerge(), row); //分录合并
        this.getModel().setValue("fautobal", vchEntry.isAutoBal(), row);//自动配平
        this.getModel().setValue("fcanchargeagainst", vchEntry.isCanChargeAgainst(), row);//能否冲减
        this.getModel().setValue("isuse", vchEntry.getIsuse(), row);//启用状态

        DynamicObjectCollection vchEntryDyo = this.getModel().getEntryEntity("vchentry");
        IDataEntityType type = vchEntryDyo.getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();

        //填充扩展字段值
        String extFieldJson = vchEntry.getExtVchTplEntryFieldJson();
        if(StringUtils.isNotEmpty(extFieldJson)){
            Map<String, String> extFieldMap = (Map<String, String>) SerializationUtils.fromJsonString(extFieldJson, Map.class);
            for(Map.Entry<String, String> fieldValue : extFieldMap.entrySet()) {
                String key = fieldValue.getKey();

                // Only keys known to the entry type are set.
                if(properties.containsKey(key)) { //判断当前字段是否存在于单据的属性列表里
                    this.getModel().setValue(key, fieldValue.getValue(), row);
                }
            }
        }
        this.getModel().setValue("belongsource", vchEntry.getBelongSource(), row);
        this.getModel().setValue("belongsources", vchEntry.getBelongSources(), row);
    }

    // 单据筛选， 表单要素，借贷方向需要源单据保存的表单元数据信息
    private void fillComboBox() {
        // 根据源单据名，读取其单元据信息
        MainEntityType srcMainET = readSrcMainET();
        // Fills every combo that depends on the source. Without a source entity type there is
        // nothing to list, and the combos keep their current items.
        if (srcMainET == null) {
            logger.info("srcMainET can not be null");
            return;
        }

        //核算组织
        fillAcctOrgItems(srcMainET);

        //会计+业务日期
        fillVchDateItems(srcMainET);

        //填充附单据数
        fillAttachmentItems(srcMainET);

        // 单据筛选
        fillFields(srcMainET, "fbillfiltercontext", ExpressionType.Condition, true, null);

        // 重新编辑凭证/删除凭证
        fillOperCombo();

        // 填充分录部分combox
        fillEntryComboBox(srcMainET);
    }

    /**
     * 填充分录部分 combox
     * 币别，汇率，金额，摘要，借贷方向
     */
    private void fillEntryComboBox(MainEntityType srcMainET) {
        // 分录币别
        fillCurrencyItems(srcMainET);
        // 分录汇率
        fillCyRateItems(srcMainET);
        // 分录本位币金额
        fillFields(srcMainET, "flocalamount", ExpressionType.Formula, true, DecimalProp.class);
        // 分录摘要
        fillFields(srcMainET, "fexplanation", ExpressionType.DynamicText, true, null);
        // 分录借贷方向
        fillFields(srcMainET, "fdcvalue", ExpressionType.Formula, true, null);
        // 数据权限
        fillFields(srcMainET, "fdatascope", ExpressionType.Condition, true, null);
    }

    /**
     * Generate-operation combo: a bill source gets the bill's operations, no source empties both
     * combos, and an event source gets only "save".
     */
    private void fillOperCombo() {
        Tuple<Boolean, DynamicObject> sourceTuple = this.getSourceTuple();
        if (!sourceTuple.item1.booleanValue()) {
            DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("fsourcebill");
            if (sourceBill != null) {
                this.setOperComboNew((String) sourceBill.getPkValue());
            } else {
                this.clearOperCombo();
            }
        } else {
            ComboItem citem = new ComboItem();
            LocaleString name = new LocaleString(ResManager.loadKDString("保存", "VchTemplateEdit_19", "fi-ai-formplugin", new Object[0]));
            citem.setCaption(name);
            citem.setValue("save");
            ComboEdit comboOper = (ComboEdit) this.getControl("oper");
            comboOper.setComboItems(Collections.singletonList(citem));
        }
    }

    /**
     * 清空重新编辑和删除凭证的选项
     */
    private void clearOperCombo() {
        // Empties both operation combos when no source bill is chosen.
        ComboEdit comboOper = (ComboEdit) this.getControl("oper");
        comboOper.setComboItems(new ArrayList());
        ComboEdit comboUnOper = (ComboEdit) this.getControl("unoper");
        comboUnOper.setComboItems(new ArrayList());
    }


    /**
     * Lists the bill's operations for the oper combo, leaving out any whose key contains a
     * filtered word, and adds audit from metadata when the bill's map lacks it. Captions are
     * turned into LocaleString by a JSON round trip. With NOW timing, audit is preselected only
     * when oper is blank; otherwise audit is preselected whenever it is offered.
     */
    private void setOperComboNew(String number) {
        String oper = (String) this.getModel().getValue("oper");
        List<ComboItem> list = new ArrayList<>();
        Set<String> opers = new HashSet<>();
        // Only bills registered as entity objects are read; any other value leaves the combo
        // empty.
        if (QueryServiceHelper.exists("bos_entityobject", number)) {
            Set<String> filterOperMap = this.filterOperations();
            Map<String, String> operMap = FormDesignDao.getFormOperMap(number);
            for (Map.Entry<String, String> entry : operMap.entrySet()) {
                if (this.match(filterOperMap, entry.getKey())) {
                    continue;
                }
                ComboItem citem = new ComboItem();
                LocaleString name = (LocaleString) SerializationUtils
                        .fromJsonString(SerializationUtils.toJsonString(entry.getValue()), LocaleString.class);
                citem.setCaption(name);
                citem.setValue(entry.getKey());
                list.add(citem);
                opers.add(citem.getValue());
            }
            // 如果operMap中没有audit操作，则手动把audit操作加入
            if (!opers.contains("audit")) {
                Map<String, Object> autditOp = null;
                // A bill without an audit operation throws here; the error is ignored and audit
                // isn't offered.
                try {
                    autditOp = EntityMetadataCache.getDataEntityOperate(number, "audit");
                } catch (Exception e) { // 取不到审核操作时忽略
                }
                if (autditOp != null) {
                    ComboItem citem = new ComboItem();
                    citem.setCaption((LocaleString) SerializationUtils.fromJsonString(
                            SerializationUtils.toJsonString(autditOp.get("name")), LocaleString.class));
                    citem.setValue("audit");
                    list.add(citem);
                    opers.add("audit");
                }
            }
        }
        ComboEdit comboOper = (ComboEdit) this.getControl("oper");
        comboOper.setComboItems(list);
        if (BuildVchGenType.NOW.getValue().equals(this.getModel().getValue("buildvchgen").toString())) {
            if (StringUtils.isBlank(oper) && opers.contains("audit")) {
                this.getModel().setValue("oper", "audit");
            }
        }else {
            // 其他情况，执行操作默认选审核
            if (opers.contains("audit")) {
                this.getModel().setValue("oper", "audit");
            }
        }
    }

    /**
     * Substring match: "bar_save" contains "save" and is dropped, while "audit" contains none of
     * the words and stays.
     */
    private boolean match(Set<String> set, String key) {
        for (String str : set) {
            if (key.indexOf(str) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Words that exclude an operation from the oper combo when its key contains any of them.
     */
    private Set<String> filterOperations() {
        Set<String> filterMap = new HashSet<>(23);
        filterMap.add("new");
        filterMap.add("modify");
        filterMap.add("delete");
        filterMap.add("save");
        filterMap.add("close");
        filterMap.add("option");
        filterMap.add("print");
        filterMap.add("submitandnew");
        filterMap.add("view");
        filterMap.add("printsetting");
        filterMap.add("refresh");
        filterMap.add("copy");
        filterMap.add("assign");
        filterMap.add("import");
        filterMap.add("export");
        filterMap.add("track");
        filterMap.add("voucher");
        filterMap.add("push");
        filterMap.add("unsubmit");
        filterMap.add("unaudit");
        filterMap.add("invalid");
        filterMap.add("unverify");
        filterMap.add("unsettle");
        return filterMap;
    }

    /**
     * Fills facctorgid with the source's org-type fields; an event offers only its own org field.
     * The default index is 1, or the position of the main org field when it is found. The default
     * is applied only when facctorgid is empty and the list is long enough. Example: items [org,
     * costcenter, adminorg] with main org adminorg select index 2; without a main org, costcenter
     * is selected.
     */
    private void fillAcctOrgItems(MainEntityType srcMainET) {
        Set<String> entityIds = new HashSet<String>();
        entityIds.add("bos_org");
        entityIds.add("bos_adminorg");
        entityIds.add("bos_costcenter");
        List<ComboItem> items = null;

        IDataModel model = this.getModel();
        boolean isevent = (Boolean) model.getValue("isevent");
        if (isevent) {
            // 事件中
            items = new ArrayList<>();
            ComboItem item = new ComboItem();
            DynamicProperty bdProp = srcMainET.getProperty("org");
            item.setValue(bdProp.getName());

            String parentNameNext = srcMainET.getDisplayName().toString() + "."
                    + bdProp.getDisplayName().toString();
            item.setCaption(new LocaleString(parentNameNext));
            items.add(item);
        } else {
            // 非事件
             items = DapUtil.buildPropComboItems(entityIds, srcMainET, false, true, false);
        }
        // 移除类型为ItemClass的项
        DapUtil.removeItemClassPropComboItem(items, srcMainET);
        int defComboIndex = 1;
        String mainOrg = srcMainET.getMainOrg();
        if (mainOrg != null) {
            for (int i = 0; i < items.size(); i++) {
                ComboItem item = items.get(i);
                if (mainOrg.equals(item.getValue())) {
                    defComboIndex = i;
                }
            }
        }
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("facctorgid");
        fieldEditor.setComboItems(items);
        if (getModel().getValue("facctorgid") == null && items.size() > defComboIndex) {
            fieldEditor.selectedStore(items.get(defComboIndex));
            getModel().setValue("facctorgid", items.get(defComboIndex).getValue());
        }
    }




    /**
     * Fills both date combos with one list: a blank item, the source's date fields that have an
     * alias (except time zone type 2), then "newdate" and "lastdate". The last BookdateProp found
     * is cached under "bookdate" for afterCreateNewData.
     */
    private void fillVchDateItems(MainEntityType srcMainET) {
        List<ComboItem> items = new ArrayList<ComboItem>();
        String currLCId = Lang.get().toString();
        // 空项，出空用
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        items.add(blankItem);
        if (srcMainET != null) {
            for (IDataEntityProperty prop : srcMainET.getProperties()) {
                if (prop instanceof BookdateProp) {
                    BookdateProp bookdateProp = (BookdateProp) prop;
                    this.getPageCache().put("bookdate",bookdateProp.getName());
                }
                if ((prop instanceof DateTimeProp) && StringUtils.isNotEmpty(prop.getAlias())) {
                    DateTimeProp dateProp = (DateTimeProp) prop;
                    if (dateProp.getTimeZoneTransType() == 2) {
                        continue;
                    }
                    ComboItem item = new ComboItem();
                    item.setValue(dateProp.getName());
                    dateProp.getClientType();
                    item.setCaption(new LocaleString(currLCId, this.buildPropCaption(dateProp)));
                    items.add(item);
                }
            }
            ComboItem item = new ComboItem();
            item.setValue("newdate");
            item.setCaption(new LocaleString(currLCId, VchExpireDate.newDateAlias()));
            items.add(item);

            ComboItem item1 = new ComboItem();
            item1.setValue("lastdate");
            item1.setCaption(new LocaleString(currLCId, VchExpireDate.lastDateAlias()));
            items.add(item1);

        }
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("fvoucherdate");
        fieldEditor.setComboItems(items);

        ComboEdit bizDateEditor = (ComboEdit) this.getView().getControl("fbizDate");
        bizDateEditor.setComboItems(items);
    }

    /**
     * Fills the attachment count combo: three fixed choices, then the decimal fields of an event
     * or the integer fields of a bill that have an alias, and "1" last.
     */
    private void fillAttachmentItems(MainEntityType srcMainET) {
        List<ComboItem> items = new ArrayList<ComboItem>();
        String currLCId = Lang.get().toString();
        // 固定的附件数取值项
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("bill");
        blankItem.setCaption(new LocaleString(ResManager.loadKDString("单据数", "VchTemplateEdit_33", "fi-ai-formplugin", new Object[0])));
        items.add(blankItem);

        ComboItem blankItem1 = new ComboItem();
        blankItem1.setValue("auto");
        blankItem1.setCaption(new LocaleString(ResManager.loadKDString("单据附件数", "VchTemplateEdit_34", "fi-ai-formplugin", new Object[0])));
        items.add(blankItem1);

        ComboItem blankItem2 = new ComboItem();
        blankItem2.setValue("billauto");
        blankItem2.setCaption(new LocaleString(ResManager.loadKDString("单据数+单据附件数", "VchTemplateEdit_35", "fi-ai-formplugin", new Object[0])));
        items.add(blankItem2);

        Boolean value = (Boolean) this.getModel().getValue("isevent");
        if (srcMainET != null) {
            for (IDataEntityProperty prop : srcMainET.getProperties()) {
                if (value) {
                    if ((prop instanceof DecimalProp) && StringUtils.isNotEmpty(prop.getAlias())) {
                        DecimalProp decimalProp = (DecimalProp) prop;
                        ComboItem item = new ComboItem();
                        item.setValue(decimalProp.getName());
                        item.setCaption(new LocaleString(currLCId, this.buildPropCaption(decimalProp)));
                        items.add(item);
                    }
                } else {
                    if ((prop instanceof IntegerProp) && StringUtils.isNotEmpty(prop.getAlias())) {
                        IntegerProp intProp = (IntegerProp) prop;
                        ComboItem item = new ComboItem();
                        item.setValue(intProp.getName());
                        item.setCaption(new LocaleString(currLCId, this.buildPropCaption(intProp)));
                        items.add(item);
                    }
                }

            }
        }
        // 附件默认
        ComboItem blankItem3 = new ComboItem();
        blankItem3.setValue("1");
        blankItem3.setCaption(new LocaleString("1"));
        items.add(blankItem3);
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("attachment");
        fieldEditor.setComboItems(items);
    }

    /**
     * Currency choices: blank, book currency, then the currency fields of the relation source, of
     * each relation bill and of the source itself, in that order. Values are field selectors and
     * captions are "Parent.Field".
     */
    private void fillCurrencyItems(MainEntityType srcMainET) {
        List<ComboItem> items = new ArrayList<ComboItem>();
        String currLCId = Lang.get().toString();
        // 空项，出空用
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        items.add(blankItem);

        // 记账本位币
        ComboItem acctBookItem = new ComboItem();
        acctBookItem.setValue("@bookCurrencyID");
        acctBookItem.setCaption(new LocaleString(currLCId, ResManager.loadKDString("记账本位币", "VchTemplateEdit_21", "fi-ai-formplugin", new Object[0])));
        items.add(acctBookItem);

        if (srcMainET != null) {
            List<BasedataProp> currencyProps = new ArrayList<>();
            Object value1 = this.getModel().getValue("relationsource_id");
            if (value1 != null && !"".equals(value1)) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(value1 + "");
                searchCurrencyProps(entityType, currencyProps);
            }

            // 关联单据中的币别字段
            DynamicObjectCollection relats = (DynamicObjectCollection) this.getModel().getValue("relationbills");
            if (!relats.isEmpty()) {
                relats.stream().forEach(v -> {
                    DynamicObject data = v.getDynamicObject("fbasedataid");
                    if (data != null) {
                        String billtype = data.getString("id");
                        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billtype);
                        searchCurrencyProps(entityType, currencyProps);
                    }
                });
            }

            searchCurrencyProps(srcMainET, currencyProps);
            for (BasedataProp bdProp : currencyProps) {
                ComboItem item = new ComboItem();
                item.setValue(this.getFieldSelector(bdProp));
                item.setCaption(new LocaleString(currLCId, this.buildPropCaption(bdProp)));
                items.add(item);
            }
        }
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("foricurrency");
        fieldEditor.setComboItems(items);
    }

    /**
     * Rate choices: fixed 1, the book default rate, then the source's rate fields.
     */
    private void fillCyRateItems(MainEntityType srcMainET) {
        List<ComboItem> items = new ArrayList<ComboItem>();
        String currLCId = Lang.get().toString();

        ComboItem item1 = new ComboItem();
        item1.setValue("1");
        item1.setCaption(new LocaleString(currLCId, "1"));
        items.add(item1);

        ComboItem autoCalItem = new ComboItem();
        autoCalItem.setValue("@autoCal");
        autoCalItem.setCaption(new LocaleString(currLCId, ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin", new Object[0])));
        items.add(autoCalItem);

        if (srcMainET != null) {
            List<DynamicProperty> cyRateProps = new ArrayList<>();
            searchCyRateProps(srcMainET, cyRateProps);
            for (DynamicProperty rateProp : cyRateProps) {
                ComboItem item = new ComboItem();
                item.setValue(this.getFieldSelector(rateProp));
                item.setCaption(new LocaleString(currLCId, this.buildPropCaption(rateProp)));
                items.add(item);
            }
        }
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("frate");
        fieldEditor.setComboItems(items);
    }

    /**
     * Name used to address a property in expressions. A property three levels below the main type
     * gets a dotted path through its two parents. Example: rate in sub-entry "sub" of entry
     * "entries" gives "entries.sub.rate"; header and entry fields keep their plain name.
     */
    private String getFieldSelector(DynamicProperty rateProp) {
        String selector = rateProp.getName();
        if ((rateProp.getParent() != null) && (rateProp.getParent().getParent() != null)
                && (rateProp.getParent().getParent().getParent() != null)
                && (rateProp.getParent().getParent().getParent().getParent() == null)) {
            selector = rateProp.getParent().getParent().getName() + "." + rateProp.getParent().getName() + "." + selector;
        }
        return selector;
    }

    /**
     * Builds a field tree of the source for one expression type, optionally including entry fields
     * and restricted to a field class. A null source stores "" under the key in the page cache and
     * returns null.
     */
    private TreeNode fillFields(MainEntityType srcMainET, String key, ExpressionType type, boolean readChildEntity, Class<?> cls) {
        if (srcMainET == null) {
            this.getPageCache().put(key, "");
            return null;
        }
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(srcMainET);
        option.setReadEntryEntity(readChildEntity);
        option.setExprType(type);
        option.setFieldType(cls);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        return EntityTreeUtil.buildBillTree(result.getNodes());
    }

    /**
     * Collects, depth-first through entries, the base data fields that point at bd_currency and
     * have an alias.
     */
    private void searchCurrencyProps(IDataEntityType entityType, List<BasedataProp> currencyProps) {
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof EntryProp) {
                searchCurrencyProps(((EntryProp) prop).getItemType(), currencyProps);
                continue;
            }
            if (prop instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) prop;
                if ((bdProp.getBaseEntityId() != null) && bdProp.getBaseEntityId().equalsIgnoreCase("bd_currency")
                        && StringUtils.isNotEmpty(prop.getAlias()
                )) {
                    currencyProps.add(bdProp);
                }
            }
        }
    }

    /**
     * Collects, through entries, the decimal fields with an alias whose caption contains the
     * localized word for rate but not the one for rate type.
     */
    private void searchCyRateProps(IDataEntityType entityType, List<DynamicProperty> cyRateProps) {

        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof EntryProp) {
                searchCyRateProps(((EntryProp) prop).getItemType(), cyRateProps);
                continue;
            }
            if (prop instanceof DynamicProperty) {
                LocaleString displayName = ((DynamicProperty) prop).getDisplayName();
                if (displayName != null) {
                    String caption = displayName.toString();
                    if ((caption.indexOf(ResManager.loadKDString("汇率", "VchTemplateEdit_22", "fi-ai-formplugin", new Object[0])) >= 0) && (caption.indexOf(ResManager.loadKDString("汇率类型", "VchTemplateEdit_23", "fi-ai-formplugin", new Object[0])) < 0)
                            && (prop instanceof DecimalProp) && StringUtils.isNotEmpty(prop.getAlias())) {
                        cyRateProps.add((DynamicProperty) prop);
                    }
                }
            }
        }
    }

    /**
     * Builds the caption "Parent.Field". A parent without a display name uses the localized
     * entry-body word, and a field without one uses its selector. Example: "Sales order.Exchange
     * rate".
     */
    private String buildPropCaption(DynamicProperty prop) {
        EntityType parentType = (EntityType) prop.getParent();
        String parentName = ResManager.loadKDString("单据体", "VchTemplateEdit_24", "fi-ai-formplugin", new Object[0]);
        if (parentType.getDisplayName() != null) {
            parentName = parentType.getDisplayName().toString();
        }
        String propName;
        if (prop.getDisplayName() != null) {
            propName = prop.getDisplayName().toString();
        } else {
            propName = this.getFieldSelector(prop);
        }
        return String.format("%s.%s", parentName, propName);
    }

    /**
     * 弹出凭证组设置页面
     */
    private void showVchGroupSet() {
        // Voucher types are header-level, so they use cache slot -2 and the button key
        // "ai_expression-fvchtypedesc"; the bill filter tree and the create org go with them.
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchgroupset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        String vchGroupJson = (String) this.getModel().getValue("fvchtype");
        showParameter.setCustomParam("vchgroupset", vchGroupJson);

        showParameter.setCustomParam("treenodes", this.getPageCache().get("fbillfiltercontext"));

        // 来源于源单里面
        String id = this.readSourceBill();
        String isEvent = this.getPageCache().get("event");
        this.setShowParameter(showParameter, isEvent, id, null);
        // 传入创建组织
        DynamicObject createorg =   (DynamicObject) this.getModel().getValue("createorg");
        if(createorg != null){
            showParameter.setCustomParam("orgid", createorg.getPkValue());
        }

        // 从页面缓存中取出表达式缓存传入
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -2);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        // 字段key
        showParameter.setCustomParam("ai_button_key", "ai_expression-fvchtypedesc");

        CloseCallBack closeCallBack = new CloseCallBack(this, "fvchtypedesc");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    /**
     * Stores the voucher types and their names joined with "/", skipping names that are null or
     * empty. No items clears both fields and the cache slot.
     */
    private void receiveVchGroupSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();

            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fvchtype", "");
                this.getModel().setValue("fvchtypedesc", "");
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplVoucherTypes vchTempGrps = (VchTplVoucherTypes) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplVoucherTypes.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -2);
                if (vchTempGrps.getItems().size() == 0) {
                    this.getModel().setValue("fvchtype", "");
                    this.getModel().setValue("fvchtypedesc", "");
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                } else {

                    StringBuilder sBuilder = new StringBuilder();
                    int i = 0;
                    for (VchTplVoucherType vchTempGrp : vchTempGrps.getItems()) {
                        if (null != vchTempGrp.getVchGrpName() && vchTempGrp.getVchGrpName().size() != 0) {
                            if (i > 0) {
                                sBuilder.append('/');
                            }
                            sBuilder.append(vchTempGrp.getVchGrpName().getLocaleValue());
                            i++;
                        }
                    }

                    // 将表达式的内容存入到缓存中
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    // 数据赋值到页面
                    this.getModel().setValue("fvchtype", retData.getDataStr());
                    this.getModel().setValue("fvchtypedesc", sBuilder.toString());
                }
            }
        }
    }


  /**
   * 打开条件设置界面
   *
   * @param entity 分录Key
   * @param srcControl 条件字段
   * @param fieldNodes
   */
  private void showConditionForm(String entity, String srcControl, String fieldNodes) {

    // Opens the condition form. With an entry key it uses the current row's value, cache slot and
    // owner; without one it uses the header value, slot -3 and the source bill. The callback id is
    // the value field key, not its desc. Function types are sent as well through customiseXML.
    FormShowParameter showParameter = getFormShowParameter();
    showParameter.setFormId("ai_condition");
    String conditionStr;


    String cacheKey;

    // 展开后，加载已保存数据
    if (entity != null) {// 分录表达式控件
      int index = this.getModel().getEntryCurrentRowIndex(entity);
      conditionStr = (String) this.getModel().getValue(srcControl, index);

      cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", index);
      String id = getCurrentryRowEntityName(index);
      String build = readSourceBill();
      String event = this.getPageCache().get("event");
      if (!StringUtils.isBlank(id) && !id.equals(build)) {
        setShowParameter(showParameter, event, id, null);
      } else {
        setShowParameter(showParameter, event, build, null);
      }


    } else {// 条件表达式
      conditionStr = (String) this.getModel().getValue(srcControl);
      cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -3);

      String build = readSourceBill();
      String event = this.getPageCache().get("event");
      setShowParameter(showParameter, event, build, null);
    }

    showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
    showParameter.setCustomParam("ai_button_key", "ai_condition-" + srcControl);
    showParameter.getCustomParams().put("formula", conditionStr);

    // 获取表单关联的XML，并定制化
    customiseXML(getPageCache(), showParameter);
    showParameter.setCloseCallBack(new CloseCallBack(this, srcControl));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    getView().showForm(showParameter);
  }

  /**
   * 接受数据范围设置界面返回的数据
   *
   * @param closedEvent
   * @param srcEntry
   * @param srcControl
   * @param descControl
   */
  private void receiveDataScopeSet(ClosedCallBackEvent closedEvent, String srcEntry, String srcControl, String descControl) {

    // 界面关闭时，空指针校验
    if (closedEvent.getReturnData() != null) {
      // Stores a condition for the current row of the given entry. A blank result clears value and
      // desc. The desc falls back to exprTran, and the cache entry is kept only when the filter
      // has rows.
      String retDataStr = (String) closedEvent.getReturnData();

      int index = this.getModel().getEntryCurrentRowIndex(srcEntry);

      // 数据范围为空，则将其余字段清空
      if (StringUtils.isBlank(retDataStr)) {
        this.getModel().setValue(srcControl, "", index);
        this.getModel().setValue(descControl, "", index);

      } else {
        VchReturnData retData = (VchReturnData) SerializationUtils
            .fromJsonString(retDataStr, VchReturnData.class);

        VchTplExpression retExp = (VchTplExpression) SerializationUtils
            .fromJsonString(retData.getDataStr(), VchTplExpression.class);

        String cacheName = CacheKey.getKey("ai_vchtemplatecachekey", index);
        this.getModel().setValue(srcControl, retData.getDataStr(), index);
        String descStr = retExp.getDescription().toString();
        if (StringUtils.isBlank(descStr)) {
          descStr = retExp.getExprTran();
        }
        List<SimpleFilterRow> retrows = retExp.getFilterCondition().getFilterRow();
        if (retrows == null || retrows.isEmpty()) {
          EntityFieldUtil.clearPageCache(getPageCache(), cacheName, retData);
        } else {
          EntityFieldUtil.putPageCache(getPageCache(), cacheName, retData);
        }
        this.getModel().setValue(descControl, descStr, index);
      }
    }
  }

  /**
   * 显示设置科目界面
   */
  private void showAcctsSetForm() {

    // Opens the account form for the current row. The create org is cached under "orgid" and sent.
    // The chart comes from the form, else from the org's book in the accounting system with book
    // type 0, else the ids of the charts used by the org's books are sent as accttablelist. With
    // no chart, a tip is shown and the form doesn't open.
    FormShowParameter showParameter = getFormShowParameter();
    showParameter.setFormId("ai_vchacct");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);

    // 取当前行数据
    int index = this.getModel().getEntryCurrentRowIndex("vchentry");

    String tplAccts = (String) this.getModel().getValue("faccounts", index);
    tplAccts = (String) this.getModel().getValue("faccounts", index);
    // 科目
    showParameter.setCustomParam("vchaccounts", tplAccts);

    // 核算组织
    Long createOrgId = getCreateOrgId();
    this.getPageCache().put("orgid", createOrgId.toString());

    showParameter.setCustomParam("orgid", createOrgId);
    // 账簿类型
    long bookTypeId = 0L;
    showParameter.setCustomParam("booktypeid", bookTypeId);
    // 定义来源
    boolean isEvent = (Boolean) this.getModel().getValue("isevent");
    if (isEvent) {
      showParameter.setCustomParam("obj",
          ((DynamicObject) this.getModel().getValue("eventclass")).getPkValue().toString());
    } else {
      showParameter.setCustomParam("obj",
          ((DynamicObject) this.getModel().getValue("fsourcebill")).getPkValue().toString());
    }
    showParameter.setCustomParam("isevent", isEvent);

    long acctTabID = getAcctTableId();
    if (acctTabID == 0) {
      AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(createOrgId, bookTypeId);
      if (bookInfo != null) {
        acctTabID = bookInfo.getAccountTableId();
      }
      if (acctTabID == 0) {
        DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook",
            "accounttable.id id", new QFilter("org", "=", createOrgId).toArray());
        List<Long> list = new ArrayList<Long>();
        for (DynamicObject dyn : dyns) {
          list.add(dyn.getLong("id"));
        }
        showParameter.setCustomParam("accttablelist",
            SerializationUtils.toJsonString(list));
      }
    }
    if (acctTabID == 0) {
      getView()
          .showTipNotification(ResManager.loadKDString("请先选择科目表。", "VchTemplateEdit_25", "fi-ai-formplugin", new Object[0]));
      return;
    }
    showParameter.setCustomParam("accttableid", acctTabID);

    String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", index);
    showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
    showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
    showParameter.setCustomParam("ai_row_index", index);// 父单据行号 处理多表体，和多行的数据
    showParameter.setCustomParam("treenodes", getFieldBySrcType("fdcvalue"));// 树时间缓存节点

    String build = readSourceBill();
    String id = getCurrentryRowEntityName(index);
    String event = this.getPageCache().get("event");
    // The "event" flag set by readSourceBill is forwarded once and then removed.
    if (StringUtils.isNotBlank(event)) {
      showParameter.setCustomParam("event", event);
      this.getPageCache().remove("event");
    }
    if (!StringUtils.isBlank(id) && !id.equals(build)) {
      showParameter.setCustomParam("build", id);
    } else {
      showParameter.setCustomParam("build", build);
    }

    CloseCallBack callBack = new CloseCallBack(VchTemplateEdit.this, "faccountdesc");
    showParameter.setCloseCallBack(callBack);

    VchTemplateEdit.this.getView().showForm(showParameter);
  }

  /**
   * 打开辅助项界面
   */
  private void showAsstsSetForm() {

    // Opens the auxiliary form for the current row and requires an account. The row's auxiliary
    // setting is merged with the account's auxiliary types before sending, and origin carries the
    // condition-expression types.
    FormShowParameter showParameter = getFormShowParameter();
    showParameter.setFormId("ai_vchasst");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    int index = this.getModel().getEntryCurrentRowIndex("vchentry");
    String tplAccts = (String) this.getModel().getValue("faccounts", index);
    String tplAcctdesc = (String) this.getModel().getValue("faccountdesc", index);
    if (StringUtils.isBlank(tplAcctdesc)) {
      getView().showMessage(ResManager.loadKDString("请先设置科目。", "VchTemplateEdit_25", "fi-ai-formplugin", new Object[0]));
      return;
    }
    VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(tplAccts, VchTplAccts.class);

    String asst = (String) this.getModel().getValue("fassts", index);
    VchTplAsst assts = null;
    if (StringUtils.isBlank(asst)) {
      assts = new VchTplAsst();
    } else {
      assts = (VchTplAsst) SerializationUtils.fromJsonString(asst, VchTplAsst.class);

    }
    // Adds map entries for the account's auxiliary types that the row's setting doesn't hold yet.
    updateAsstFromAcct(vchTempAccts, assts);

    showParameter.setCustomParam("sourcetype", vchTempAccts.getSourcetype());
    showParameter.setCustomParam("vchassts", SerializationUtils.toJsonString(assts));// 辅助项
    showParameter.setCustomParam("accttype", vchTempAccts.getSourcetype());
    // 辅助项类别ID 多条件情况
    showParameter.setCustomParam("origin", SerializationUtils.toJsonString(updateAsstTypeId(vchTempAccts, "0")));

    String build = readSourceBill();
    String id = getCurrentryRowEntityName(index);
    String event = this.getPageCache().get("event");
    if (StringUtils.isNotBlank(event)) {
      showParameter.setCustomParam("event", event);
      this.getPageCache().remove("event");
    }
    if (!StringUtils.isBlank(id) && !id.equals(build)) {
      showParameter.setCustomParam("build", id);
    } else {
      showParameter.setCustomParam("build", build);
    }
    DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
    if (createorg != null) {
      showParameter.setCustomParam("orgid", createorg.getPkValue());
    }

    // 取当前辅助项视图模型中的缓存数据
    String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", index);
    showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
    showParameter.setCustomParam("ai_button_key", "ai_vchasst-fasstdesc");

    showParameter.getCustomParams().put("treenodes", getFieldBySrcType("fdcvalue"));

    CloseCallBack callBack = new CloseCallBack(VchTemplateEdit.this, "fasstdesc");
    showParameter.setCloseCallBack(callBack);

    VchTemplateEdit.this.getView().showForm(showParameter);
  }

  /**
   * 根据科目更新辅助项
   *
   * @param vchTempAccts
   * @param assts
   */
  private void updateAsstFromAcct(VchTplAccts vchTempAccts, VchTplAsst assts) {
    // Collects the auxiliary types of an account setting and adds a map for each type the
    // auxiliary setting lacks. fix reads one account by id, or leaf accounts by number when hand
    // input is "1". mapping reads the accounts of the mapping's entries by masterid under the
    // org's base-data filter. conditionexp uses updateAsstTypeId, and exp accounts are left as
    // they are.
    String sourceType = vchTempAccts.getSourcetype();
    Set<String> allAsstTypeID = new HashSet<String>();

    String handInput = vchTempAccts.getHandinput();
    if ("fix".equalsIgnoreCase(sourceType)) {
      // 非手工输入，按科目ID查询对应的辅助项类型
      if (!"1".equals(handInput)) {
        Long acctID = vchTempAccts.getConstid();
        DynamicObject acct = null;
        try {
          acct = BusinessDataServiceHelper.loadSingle(acctID, "bd_accountview",
              "id,checkitementry.id,checkitementry.asstactitem");
        } catch (Exception ex) {
          throw new KDBizException(ResManager.loadKDString("根据科目ID查询科目出错，请检查科目配置",
              "VchTemplateEdit_26", "fi-ai-formplugin", new Object[0]));
        }
        DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
        for (DynamicObject assitem : checkitementry) {
          DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
          if (asstactitem != null) {
            allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
          }
        }
      }
      // 手工输入，科目有重名情况
      else {
        // A typed number can match several leaf accounts, and every match adds its types.
        String accoutNumber = vchTempAccts.getAcctNumber();
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("number", "=", accoutNumber));
        filters.add(new QFilter("isleaf", "=", Boolean.TRUE));

        DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview",
            "id,checkitementry.id,checkitementry.asstactitem", filters.toArray(new QFilter[0]));
        for (DynamicObject acct : accts) {
          DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
          for (DynamicObject assitem : checkitementry) {
            DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
            if (asstactitem != null) {
              allAsstTypeID.add(asstactitem.getString("id"));
            }
          }
        }
      }
    } else if ("mapping".equalsIgnoreCase(sourceType)) {
      Long mappingID = vchTempAccts.getMappingid();
      DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mappingID, "ai_accountmaptype",
          "id,entryentity.id,entryentity.accfield");
      DynamicObjectCollection entryentity = mapping.getDynamicObjectCollection("entryentity");
      Set<Object> accIds = new HashSet<Object>();
      for (DynamicObject mapEntry : entryentity) {
        DynamicObject acct = mapEntry.getDynamicObject("accfield");
        if (acct == null) {
          continue;
        }
        accIds.add(acct.get("masterid"));
      }
      // Accounts are matched by masterid and limited to those the create org may use.
      QFilter qf = new QFilter("masterid", "in", accIds);
      DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
      qf.and(
          BaseDataServiceHelper.getBaseDataFilter("bd_accountview", createorg.getLong("id")));
      DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview",
          "id,checkitementry.id,checkitementry.asstactitem", qf.toArray());
      if (accts != null && accts.length > 0) {
        for (DynamicObject acct : accts) {
          DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
          for (DynamicObject assitem : checkitementry) {
            DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
            if (asstactitem != null) {
              allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
            }
          }
        }
      }
    } else if ("conditionexp".equalsIgnoreCase(sourceType)) {
      allAsstTypeID = updateAsstTypeId(vchTempAccts, handInput);

    }

    // 辅助项设置；exp公式,需要辅助项纬度自己填
    if (!"exp".equalsIgnoreCase(sourceType)) {
      boolean itemMapDeleteFlag = false;
      List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
      Iterator<AbstractVchTplItemMap> acctItemMapIt = acctItemMap.iterator();
      while (acctItemMapIt.hasNext()) {
        AbstractVchTplItemMap x = acctItemMapIt.next();
        if (!allAsstTypeID.contains(x.getItemClass())) {
          // TODO 找到被删除的科目维度，影响的其它数据待处理
        }
      }
      // 补充当前科目有、但辅助项中尚无的辅助项类别
      Set<String> currentItemIDs = assts.getAllItemID();
      for (String acctItemID : allAsstTypeID) {
        if (!currentItemIDs.contains(acctItemID)) {
          VchTplAcctItemMap itemMap = new VchTplAcctItemMap();
          itemMap.setItemClass(acctItemID);
          assts.getItemClassMaps().add(itemMap);
        }
      }
      if (itemMapDeleteFlag) {
        Set<String> allFactorEntitys = new HashSet<String>();
        for (AbstractVchTplItemMap itemMap : acctItemMap) {
          if (itemMap.getAsstDimMapID() != 0) {
            DynamicObject asstDimMap = BusinessDataServiceHelper.loadSingle(Long.valueOf(itemMap.getAsstDimMapID()),
                "ai_asstdimmaptype", "id,fieldmapentry.entityid");
            DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
            for (DynamicObject map : mapentry) {
              allFactorEntitys.add(map.getString("entityid"));
            }
          }
        }
        List<VchTplAsstDimFactorSource> asstFactors = assts.getAsstFactors();
        Iterator<VchTplAsstDimFactorSource> asstFactorsIt = asstFactors.iterator();
        while (asstFactorsIt.hasNext()) {
          VchTplAsstDimFactorSource x = asstFactorsIt.next();
          if (!allFactorEntitys.contains(x.getFactorKey())) {
            asstFactorsIt.remove();
          }
        }
      }
    }
  }

  /**
   * 辅助项更新（多条件情况）
   *
   * @param vchTempAccts 科目分录
   * @param handInput 是否需要考虑手工输入情况
   * @return 科目上的辅助类别，去掉新增的辅助类别
   */
  private Set<String> updateAsstTypeId(VchTplAccts vchTempAccts, String handInput) {

    // Returns the auxiliary types of the accounts in a condition-expression setting, minus the
    // types already marked as new in the current row's fassts. Accounts are found by number when
    // hand input is "1" and by id otherwise, leaf accounts only. Example: accounts with {A,B} and
    // a new-added B in fassts give {A}.
    Set<String> asstTypeIdsAll = new HashSet<String>();
    Set<String> asstTypeIds = new HashSet<String>();

    Set<String> accoutNumbers = new HashSet<String>();
    List<QFilter> filters = new ArrayList<QFilter>();
    Set<Long> accountIds = new HashSet<Long>();
    List<VchTplAccount> vchTplAccounts = vchTempAccts.getVchTplAcccounts().getItems();
    if ("1".equals(handInput)) {
      for (VchTplAccount vchTplAccount : vchTplAccounts) {
        accoutNumbers.add(vchTplAccount.getAccountNumber());
      }
      filters.add(new QFilter("number", "in", accoutNumbers));
    } else {
      for (VchTplAccount vchTplAccount : vchTplAccounts) {
        accountIds.add(vchTplAccount.getAccountid());
      }
      filters.add(new QFilter("id", "in", accountIds));
    }
    filters.add(new QFilter("isleaf", "=", Boolean.TRUE));

    DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview",
        "id,checkitementry.id,checkitementry.asstactitem,masterid", filters.toArray(new QFilter[0]));

    // 表单上已新增的辅助项类别
    String asst = (String) this.getModel().getValue("fassts");
    if (StringUtils.isNotBlank(asst)) {
      VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(asst, VchTplAsst.class);
      List<AbstractVchTplItemMap> list = vchTplAsst.getItemClassMaps();
      if (vchTplAsst != null && list.size() > 0) {
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i).isNewAdd()) {
            asstTypeIdsAll.add(list.get(i).getItemClass());
          }
        }
      }
    }
    for (DynamicObject acct : accts) {
      DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
      for (DynamicObject assitem : checkitementry) {
        DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
        if (asstactitem != null) {

          asstTypeIds.add(Long.toString(asstactitem.getLong("id")));
        }
      }
    }
    Set<String> result = new HashSet<String>();
    result.addAll(asstTypeIds);
    result.removeAll(asstTypeIdsAll);
    return result;
  }

    /**
     * Stores the accounts chosen for the current row and recomputes its auxiliary setting.
     * conditionexp types are cached under "vch" plus the row index. A formula account locks and
     * clears the auxiliary cells. An edited condition-expression row keeps the stashed maps whose
     * types still apply, a new row takes maps from the cached types of earlier rows, mapping keeps
     * the setting, and any other kind clears it.
     */
    private void receiveAcctsSet(ClosedCallBackEvent closedCallBackEvent) {
        if (null != closedCallBackEvent.getReturnData()) {
            String str = (String) closedCallBackEvent.getReturnData();
            IDataModel model = this.getModel();
            int row = model.getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(str)) {
                model.setValue("faccounts", "", row);
                model.setValue("faccountdesc", "", row);
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(str, VchReturnData.class);
                VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAccts.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                HashMap<String, String> map = new HashMap<>(2);
                Set<String> allAsstTypeID = new HashSet();
                String sourceType = vchTempAccts.getSourcetype();
                if ("conditionexp".equalsIgnoreCase(sourceType)) {
                    allAsstTypeID = this.updateAsstTypeId(vchTempAccts, "0");
                    this.getPageCache().put("vch" + row, SerializationUtils.toJsonString(allAsstTypeID));
                }

                if ("".equals(vchTempAccts.getAcctName())) {
                    model.setValue("faccounts", "", row);
                    model.setValue("faccountdesc", "", row);
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    model.setValue("faccounts", retData.getDataStr(), row);
                    String acctName = vchTempAccts.getAcctName();
                    model.setValue("faccountdesc", acctName, row);
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    if (!StringUtils.isEmpty(acctName)) {
                        acctName = acctName.trim();
                        boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(") == 0 || acctName.indexOf("GetSourceBillPropertyValue(") == 0;
                        this.getView().setEnable(!asstDescDisabled, row, new String[]{"fasstdesc", "fassts"});
                        if (asstDescDisabled) {
                            model.setValue("fasstdesc", "", row);
                            model.setValue("fassts", "", row);
                        }
                    }

                    String isAdd = this.getPageCache().get("isAdd");
                    this.getPageCache().remove("isAdd");
                    String newFasstdesc = "";
                    String newFassts = "";
                    VchTplAsst newVchTplAsst = new VchTplAsst();
                    List<AbstractVchTplItemMap> newVchLists = new ArrayList(16);
                    List<VchTplAsstDimFactorSource> newVchSourceLists = new ArrayList(16);
                    // "isAdd" and "fassts" are written by the faccounts branch of propertyChanged
                    // and consumed here.
                    if ("conditionexp".equalsIgnoreCase(sourceType) && !"true".equals(isAdd)) {
                        String fassts = this.getPageCache().get("fassts");
                        this.getPageCache().remove("fassts");
                        if (allAsstTypeID != null && allAsstTypeID.size() > 0 && StringUtils.isNotBlank(fassts)) {
                            VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
                            map = this.fillFieldAsst(allAsstTypeID, vchTplAsst, newFasstdesc, newFassts, newVchLists, newVchSourceLists, newVchTplAsst);
                        }

                        if (map.size() > 0) {
                            newFasstdesc = map.get("fasstdesc");
                            newFassts = map.get("fassts");
                            this.getModel().setValue("fassts", newFassts, row);
                            if (StringUtils.isNotBlank(newFasstdesc)) {
                                // fillFieldAsst leaves a trailing "/", which is dropped here:
                                // "Customer/Supplier/" becomes "Customer/Supplier".
                                this.getModel().setValue("fasstdesc", newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
                            }
                        }
                    } else if (row > 0 && "conditionexp".equalsIgnoreCase(sourceType) && "true".equals(isAdd)) {
                        // Walks up through the rows above the current one until every type has
                        // been found. Each row's cached types are intersected with what is still
                        // needed, and its matching maps are copied. Example: needing {A,B}, row 2
                        // with {B} supplies B, row 1 with {A} supplies A, and the loop ends.
                        for(int i = row - 1; i >= 0 && allAsstTypeID.size() != 0; --i) {
                            if (i == row) {
                                this.getModel().setValue("fasstdesc", "", row);
                            }

                            String allAsstTypeIDCache = this.getPageCache().get("vch" + i);
                            if (StringUtils.isNotBlank(allAsstTypeIDCache)) {
                                Set<String> allAsstTypeIDSet = (Set) SerializationUtils.fromJsonString(allAsstTypeIDCache, Set.class);
                                if (allAsstTypeIDSet != null && allAsstTypeIDSet.size() > 0) {
                                    String fassts = (String) model.getValue("fassts", i);
                                    if (StringUtils.isNotBlank(fassts)) {
                                        VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
                                        Set<String> result = new HashSet();
                                        result.addAll(allAsstTypeID);
                                        result.retainAll(allAsstTypeIDSet);
                                        map = this.fillFieldAsst(result, vchTplAsst, newFasstdesc, newFassts, newVchLists, newVchSourceLists, newVchTplAsst);
                                        allAsstTypeID.removeAll(result);
                                        if (map.size() > 0) {
                                            newFasstdesc = map.get("fasstdesc");
                                            newFassts = map.get("fassts");
                                            this.getModel().setValue("fassts", newFassts, row);
                                            if (StringUtils.isNotBlank(newFasstdesc)) {
                                                this.getModel().setValue("fasstdesc", newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Mapping accounts keep the current auxiliary setting.
                        if ("mapping".equalsIgnoreCase(sourceType)) {
                            return;
                        }

                        this.getModel().setValue("fassts", "", row);
                        this.getModel().setValue("fasstdesc", "", row);
                    }

                }
            }
        }
    }

    /**
     * Stores the auxiliary setting for the current row; a setting without item maps clears both
     * fields and the cache entry.
     */
    private void receiveAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
        if (null != closedCallBackEvent.getReturnData()) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fassts", "", row);
                this.getModel().setValue("fasstdesc", "", row);
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplAsst vchTempAsst = (VchTplAsst) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAsst.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                if (vchTempAsst.getItemClassMaps().isEmpty()) {
                    this.getModel().setValue("fassts", "", row);
                    this.getModel().setValue("fasstdesc", "", row);
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    this.getModel().setValue("fassts", retData.getDataStr(), row);
                    this.getModel().setValue("fasstdesc", vchTempAsst.getDesc(), row);
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                }

            }
        }
    }

    /**
     * Opens the expression form for a row field. The current value and desc are wrapped in a
     * Formula expression with the desc under the default language, and the row's cache, owner and
     * function types are sent with it.
     */
    private void showExpressionSetForm(String entityKey, String expressionFldKey, String descFldKey, String fieldNodes) {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
        String expression = (String)this.getModel().getValue(expressionFldKey, rowIndex);
        String descFldValue = (String)this.getModel().getValue(descFldKey, rowIndex);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString(" ");
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String filterJson = SerializationUtils.toJsonString(exprObj);
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
        showParameter.setCustomParam("expression", filterJson);
        String stringId = this.getCurrentryRowEntityName(rowIndex);
        String id = this.readSourceBill();
        String isEvent = this.getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            this.setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            this.setShowParameter(showParameter, isEvent, id, null);
        }

        customiseXML(this.getPageCache(), showParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Same as the row version for a header field, with cache slot -1 and the source bill's number
     * as entitynumber.
     */
    private void showExpressionSetForm(String expressionFldKey, String descFldKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String expression = (String)this.getModel().getValue(expressionFldKey);
        String descFldValue = (String)this.getModel().getValue(descFldKey);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString(" ");
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String filterJson = SerializationUtils.toJsonString(exprObj);
        showParameter.setCustomParam("expression", filterJson);
        String id = this.readSourceBill();
        String isEvent = this.getPageCache().get("event");
        this.setShowParameter(showParameter, isEvent, id, null);
        DynamicObject bill = (DynamicObject) this.getModel().getValue("fsourcebill");
        if (bill != null) {
            showParameter.getCustomParams().put("entitynumber", bill.getString("number"));
        }
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -1);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
        customiseXML(this.getPageCache(), showParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the formula form. A null entity key reads header values and uses slot -3, and
     * "isAmount" sends "formulaForm" as srcMainEntityType. The owner entity is only looked up for
     * a real row.
     */
    private void showFormulaForm(String entityKey, String expressionFldKey, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_formula");
        String expression = null;
        String descFldValue = null;
        String flag = null;
        int rowIndex = -3;
        if (entityKey != null) {
            rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
            expression = (String)this.getModel().getValue(expressionFldKey, rowIndex);
            descFldValue = (String)this.getModel().getValue(sourceCtrlKey, rowIndex);
        } else {
            expression = (String)this.getModel().getValue(expressionFldKey);
            descFldValue = (String)this.getModel().getValue(sourceCtrlKey);
        }

        if ("isAmount".equals(fieldNodes)) {
            flag = "formulaForm";
        }

        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String formulaJson = SerializationUtils.toJsonString(exprObj);
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + sourceCtrlKey);
        showParameter.getCustomParams().put("formula", formulaJson);
        String stringId = "";
        if (rowIndex >= 0) {
            stringId = this.getCurrentryRowEntityName(rowIndex);
        }

        String id = this.readSourceBill();
        String isEvent = this.getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            this.setShowParameter(showParameter, isEvent, stringId, flag);
        } else {
            this.setShowParameter(showParameter, isEvent, id, flag);
        }

        customiseXML(this.getPageCache(), showParameter);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Stores an expression for the current row of the entity. The desc is exprTran when that has
     * text, and the cache entry is kept; otherwise the desc is "" and the cache entry is cleared.
     * A blank dataStr clears both fields.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String)closedCallBackEvent.getReturnData();
            VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            if (StringUtils.isBlank(retData.getDataStr())) {
                this.getModel().setValue(expressionFldKey, "", row);
                this.getModel().setValue(descFldKey, "", row);
            } else {
                VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(expressionFldKey, filterObj.getExpression(), row);
                String desp = filterObj.getDescription().toString();
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    desp = "";
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                }

                this.getModel().setValue(descFldKey, desp, row);
            }
        }
    }

    /**
     * Same as the row version for a header field: freferencedesc uses slot -1 and every other
     * field -4, the slots that the openers use.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String)closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue(expressionFldKey, "");
                this.getModel().setValue(descFldKey, "");
            } else {
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(expressionFldKey, filterObj.getExpression());
                String desp = filterObj.getDescription().toString();
                int row = "freferencedesc".equals(descFldKey) ? -1 : -4;
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    desp = "";
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                }

                this.getModel().setValue(descFldKey, desp);
            }
        }
    }

    /**
     * Entity type of the current source: the event class's type through AiEventMetaUtil, or the
     * bill's type by form number, and null when no source is set. It calls getSourceTuple and so
     * consumes the "isvoucherentry" flag.
     */
    private MainEntityType readSrcMainET() {
        MainEntityType mainEntityType = null;
        Tuple<Boolean, DynamicObject> srcBillTuple = this.getSourceTuple();
        DynamicObject sourceBill = srcBillTuple.item2;
        if (srcBillTuple.item1) {
            if (sourceBill != null) {
                mainEntityType = AiEventMetaUtil.getEntityType(sourceBill.getLong("id"));
            }
        } else if (sourceBill != null) {
            String srcFormNumber = (String)sourceBill.getPkValue();
            mainEntityType = EntityMetadataCache.getDataEntityType(srcFormNumber);
        }

        return mainEntityType;
    }

    /**
     * Id of the current source as text: the event class id or the bill form number. For an event
     * it also sets the "event" flag in the page cache, which the next setShowParameter passes on
     * and clears.
     */
    private String readSourceBill() {
        Tuple<Boolean, DynamicObject> srcBillTuple = this.getSourceTuple();
        DynamicObject sourceBill = srcBillTuple.item2;
        if (srcBillTuple.item1) {
            if (sourceBill != null) {
                this.getPageCache().put("event", "true");
                return sourceBill.getLong("id") + "";
            }
        } else if (sourceBill != null) {
            return (String)sourceBill.getPkValue();
        }

        return null;
    }

    /**
     * Filters the pickers. Entry types are limited by the create org's base-data filter and to
     * those whose acctorg is the org or one of its ancestors. Relation bills exclude the bills
     * returned by getNotEntityBillId.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Object source = beforeF7SelectEvent.getSource();
        Control sourceCtl = (Control)source;
        String key = sourceCtl.getKey();
        List qFilters;
        Long orgId;
        Set orgIds;
        if ("fvchentrytypeid".equals(key)) {
            DynamicObject acctTable = (DynamicObject)this.getModel().getValue("faccttableid");
            // Without a chart the picker is cancelled, but the org check and the filters below
            // still run.
            if (acctTable == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择科目表。", "VchTemplateEdit_27", "fi-ai-formplugin", new Object[0]));
            }

            DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
            if (null == createorg) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择核算组织。", "VchTemplateEdit_28", "fi-ai-formplugin", new Object[0]));
                return;
            }

            qFilters = new ArrayList();
            if (createorg.getPkValue() == null) {
                orgId = 0L;
            } else {
                orgId = (Long)createorg.getPkValue();
            }

            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("ai_vchentrytype", orgId);
            if (null != baseDataFilter) {
                qFilters.add(baseDataFilter);
            }

            orgIds = new HashSet();
            orgIds.add(orgId);
            this.getParentData(orgId, orgIds);
            if (orgIds.size() > 0) {
                qFilters.add(new QFilter("acctorg", "in", orgIds));
            }

            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        } else if ("createorg".equals(key)) {
        }

        if ("relationbills".equals(key)) {
            List<String> notEntityBillId = AiCommonFieldUtils.getNotEntityBillId(true);
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            qFilters = new ArrayList();
            qFilters.add(new QFilter("number", "not in", notEntityBillId));
            filterParam.getQFilters().addAll(qFilters);
        }

    }


    //递归收集上级组织ID
    private void getParentData(Long id, Set<Long> idArr){
        // Adds the parents of an org recursively, following structure rows whose view tree type is
        // "10". Example: org 5 with parent 3 and grandparent 1 adds 3 and 1.
        QFilter idFilter = new QFilter("org","=", id);
        QFilter[] filters = {idFilter};
        Map<Object, DynamicObject> bosOrgStructureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "parent, view.treetype", filters);
        Iterator<Map.Entry<Object, DynamicObject>> entries = bosOrgStructureMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = entries.next();
            DynamicObject orgInfo = entry.getValue();
            if (orgInfo != null) {
                String viewType = orgInfo.getString("view.treetype");
                if (StringUtils.isNotEmpty(viewType) && viewType.equals("10")) {
                    if(null == orgInfo.get("parent")){
                        return;
                    }
                    DynamicObject parent = (DynamicObject)orgInfo.get("parent");
                    Long parentPkValue = (Long)parent.getPkValue();
                    idArr.add(parentPkValue);
                    getParentData(parentPkValue, idArr);
                }
            }
        }

        DynamicObject bosOrgStructure = BusinessDataServiceHelper.loadSingle("bos_org_structure", "parent, view.treetype", filters);
        if (bosOrgStructure != null) {

            String viewType = bosOrgStructure.getString("view.treetype");
            if (StringUtils.isNotEmpty(viewType) && viewType.equals("10")) {
                idArr.add(bosOrgStructure.getLong("parent"));
                getParentData(bosOrgStructure.getLong("parent"), idArr);
            }
        }
    }


    /**
     * Handles the confirms raised in afterCreateNewData and propertyChanged. For org, chart and
     * book type switches, No resets the entries (and, for the org, the other header fields), Yes
     * keeps the rows but clears the chart-related row fields, and Cancel restores the earlier
     * value under a guard.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals("closeCurrentPage")) {
            //表示关闭编辑窗口
            if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                getView().close();
            }

        } else if (callBackId.equals("switchmainorg")) {
            //表示切换所属组织
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {//重置为新模板
                /*
                用新对象的默认值覆盖所属组织以外的字段
                 */
                IDataModel model = getModel();
                // A fresh object supplies default values. The source, the event class and the new
                // org are carried over, along with fixed defaults.
                DynamicObject newData = ORM.create().newDynamicObject(model.getDataEntityType());
                Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
                if (sourceTuple.item1) {
                    newData.set("eventclass", model.getValue("eventclass"));
                    newData.set("isevent", true);
                }
                newData.set("fsourcebill", model.getValue("fsourcebill"));
                newData.set("createorg", getPageCache().get("newOrg"));
                newData.set("attachment", "auto");
                newData.set("buildvchgen", "2");
                newData.set("voucherstatus", "1");
                newData.set("funiontype", "0");
                newData.set("fentryorder", "1");
                DataEntityPropertyCollection properties = newData.getDynamicObjectType().getProperties();
                String status = (String) getView().getFormShowParameter().getCustomParam("status");
                // In a copy, No only resets the number, the description and the voucher type.
                if ("COPY".equals(status)) {//复制操作时选择"否"，仅重置编码、描述和凭证类型
                    List<String> list = new ArrayList<>();
                    list.add("number");
                    list.add("fdescription");
                    list.add("fvchtypedesc");
                    list.add("fvchtype");
                    for (IDataEntityProperty prop : properties) {
                        // Fields whose names contain createorg or bizgroupentry are skipped, so
                        // the org and the group rows stay.
                        if (prop.getName().indexOf("createorg") == -1 && prop.getName().indexOf("bizgroupentry") == -1) {
                            if (list.contains(prop.getName())) {
                                model.setValue(prop.getName(), newData.get(prop));
                            }
                        }
                    }
                } else {//其他操作时选择"否"，所属组织外的字段恢复默认值并清空分录
                    for (IDataEntityProperty prop : properties) {
                        if (prop.getName().indexOf("createorg") == -1 && prop.getName().indexOf("bizgroupentry") == -1) {
                            model.setValue(prop.getName(), newData.get(prop));
                        }
                    }
                    int count = getModel().getEntryRowCount("vchentry");//获取分录数量
                    for (int i = count - 1; i >= 0; i--) {
                        getModel().deleteEntryRow("vchentry", i);
                    }
                }
                // loadBookType picks the new org's book type, chart and voucher type.
                loadBookType();//加载账簿类型
                model.beginInit();
                model.endInit();
                model.updateCache();
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {//复制模板
                IDataModel model = getModel();
                //模板编码、描述置空
                model.setValue("number", null);
                model.setValue("fdescription", null);
                clearRelationInfo();//清空关联信息：现金流量项目、科目、辅助项、数据权限
            } else {//取消操作，还原所属组织
                // resetOrg receives the old org key as a string, "0" when there was none.
                resetOrg(getPageCache().get("oldOrg"));
            }
        } else if("acctable".equals(callBackId)){
            //切换核算表
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                //清空分录内容
                int count = getModel().getEntryRowCount("vchentry");//获取分录数量
                for (int i = count - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("vchentry", i);
                }
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //模板编码、描述置空
                getModel().setValue("number", null);
                getModel().setValue("fdescription", null);
                clearRelationInfo();//清空关联信息：现金流量项目、科目、辅助项、数据权限
            } else {//取消操作，还原核算表
                String oldTable = getPageCache().get("oldacctable");
                if(oldTable != null){
                    // The faccttableid branch of propertyChanged sees this value equal to
                    // oldacctable and stops.
                    getModel().setValue("faccttableid",oldTable);
                }

            }
        } else if("switchbooktype".equals(callBackId)){
            //切换账簿类型
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.No){
                //清空分录内容
                int count = getModel().getEntryRowCount("vchentry");//获取分录数量
                for (int i = count - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("vchentry", i);
                }

                getModel().setValue("faccttableid",null);
            }else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                //清空关联内容
                clearRelationInfo();//清空关联信息：现金流量项目、科目、辅助项、数据权限
                getModel().setValue("faccttableid",null);
            }else{
                //恢复账簿类型选择
                List<Long> oldTypes = SerializationUtils.fromJsonString(getPageCache().get("pagebooktype"), List.class);
                // The guard stops the booktype branch of propertyChanged from asking again.
                getPageCache().put("bookTypeCaching", "true");
                getModel().setValue("booktype", oldTypes.toArray());
                getPageCache().remove("bookTypeCaching");
            }
        }
    }


    /**
     * <p>清空关联信息</p>
     */
    private void clearRelationInfo() {
        // Clears the account, auxiliary, cash-flow, main auxiliary and data scope fields in every
        // row; direction, amounts and explanation stay.
        IDataModel model = getModel();
        int count = getModel().getEntryRowCount("vchentry");//获取分录数量
        for (int i = count - 1; i >= 0; i--) {
            model.setValue("mainfasstdesc", "", i);//现金流量辅助内容
            model.setValue("mainfassts", "", i);//现金流量辅助内容
            model.setValue("cashflowdesc", "", i);//现金流量项目
            model.setValue("cashflowvalue", "", i);//现金流量项目
            model.setValue("faccountdesc", "", i);//科目内容
            model.setValue("faccounts", "", i);//科目内容
            model.setValue("fasstdesc", "", i);//辅助项
            model.setValue("fassts", "", i);//辅助项
            model.setValue("fdatascopedesc", "", i);//数据权限
            model.setValue("fdatascope", "", i);//数据权限
        }
    }


    /**
     * Fills defaults in a new row; a negative insert row means the last row. Copied rows are
     * skipped and keep their values, using the operation key that beforeDoOperation cached.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        IDataModel model = getModel();
        int rowindex = e.getInsertRow();
        if (rowindex < 0) {
            rowindex = model.getEntryRowCount("vchentry") - 1;
        }
        String operate = getPageCache().get("operateos");

        if (!("copyrow_vchentry".equals(operate))) {
            defaultRowValueSetting(rowindex, readSrcMainET());
        }
    }

    /**
     * Caches the operation key and rebuilds the dynamic controls before each operation. Deleting a
     * row moves the "vch" cache of each later row one slot up. Example: with rows 0 to 3, deleting
     * row 1 makes vch1 take vch2 and vch2 take vch3, while vch3 stays.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        getPageCache().put("operateos", operateKey);//记录当前操作类型

        //动态字段处理
        createDynamicFieldEdit();

        if (("delrow_vchentry").equals(operateKey)) {
            int allRow = getModel().getEntryRowCount("vchentry");
            int currentRow = getModel().getEntryCurrentRowIndex("vchentry");
            for (int i = currentRow; i < allRow; i++) {
                String cacheTmp = getPageCache().get("vch" + i);
                if (i != currentRow) {
                    getPageCache().put("vch" + (i - 1), cacheTmp);
                }

            }
        }
    }

    //打开表达式设置界面
    private void showExpressionForMatch(String expressionFldKey, String entityNumber, String descFldKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String expression = (String) getModel().getValue(expressionFldKey);
        String descFldValue = (String) getModel().getValue(descFldKey);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.DynamicText);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String exprJson = SerializationUtils.toJsonString(exprObj);
        showParameter.setCustomParam("expression", exprJson);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        setShowParameter(showParameter, isEvent, id, "expressionForMatch");
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -4);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
        DynamicObject bill = (DynamicObject) getModel().getValue("fsourcebill");
        if (bill != null) {
            showParameter.getCustomParams().put("entitynumber", bill.getString("number"));
        }
        customiseXML(getPageCache(), showParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    //汇率类型变更校验：非账簿本位币时不允许选择该汇率类型，并还原旧值
    private void rateChangeEvent(ChangeData data) {
        String newVal = (String) data.getNewValue();
        String oldVal = (String) data.getOldValue();
        int rowindex = data.getRowIndex();
        int count = getModel().getEntryRowCount("vchentry");
        if (rowindex >= 0 && rowindex < count) {
            String currency = (String) getModel().getValue("foricurrency", rowindex);
            if (!"@bookCurrencyID".equals(currency) && "1".equals(newVal)) {
                IsPropertyChanged = Boolean.FALSE;
                getView().showTipNotification(ResManager.loadKDString("\u51ed\u8bc1\u6a21\u677f\u8bbe\u7f6e\u5e01\u79cd\u4e3a\u5355\u636e\u5e01\u79cd\u65f6\uff0c\u6c47\u7387\u7c7b\u578b\u53ea\u80fd\u9009\u62e9\u201c\u5355\u636e\u6c47\u7387\u201d\u6216\u201c\u8d26\u7c3f\u9ed8\u8ba4\u6c47\u7387\u3002",
                        "VchTemplateEdit_29", "fi-ai-formplugin", new Object[0]));
                getModel().setValue("frate", oldVal, rowindex);
                IsPropertyChanged = Boolean.TRUE;
            }
            return;
        }
    }

    /**
     * Template-level check run before save; it returns TRUE.
     */
    private Boolean checkTplValidate() {
        return Boolean.TRUE;
    }

    //打开日期设置界面，isEntry区分分录与表头
    private void showExpireDateSet(String name, String desc, boolean isEntry) {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_formulafilterset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("\u65e5\u671f\u8bbe\u7f6e", "VchTemplateEdit_30",
                "fi-ai-formplugin", new Object[0]));
        String vchExpireDateJson;
        String cacheKey;
        if (isEntry) {
            int rowIndex = getModel().getEntryCurrentRowIndex("vchentry");
            vchExpireDateJson = (String) getModel().getValue(name, rowIndex);
            cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
            showParameter.setCustomParam("srcMainEntityType", "expireDateSetBody");
            String stringId = getCurrentryRowEntityName(rowIndex);
            String id = readSourceBill();
            String isEvent = getPageCache().get("event");
            if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
                setShowParameter(showParameter, isEvent, stringId, null);
            } else {
                setShowParameter(showParameter, isEvent, id, null);
            }
        } else {
            vchExpireDateJson = (String) getModel().getValue(name);
            cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", "head");
            showParameter.setCustomParam("srcMainEntityType", "expireDateSetHead");
            String id = readSourceBill();
            String isEvent = getPageCache().get("event");
            setShowParameter(showParameter, isEvent, id, null);
        }
        showParameter.setCustomParam("formulaFilterSetJson", vchExpireDateJson);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_formulafilterset-" + desc);
        showParameter.setCustomParam("isHead", !isEntry);
        CloseCallBack closeCallBack = new CloseCallBack(this, desc);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    //接收日期设置界面的返回值
    private void receiveExpireDate(ClosedCallBackEvent closedCallBackEvent, String name, String desc, boolean isEntry) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                if (isEntry) {
                    int row = getModel().getEntryCurrentRowIndex("vchentry");
                    getModel().setValue(name, "", row);
                    getModel().setValue(desc, "", row);
                } else {
                    getModel().setValue(name, "");
                    getModel().setValue(desc, "");
                }
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
                        VchReturnData.class);
                VchExpireDate expireDate = (VchExpireDate) SerializationUtils.fromJsonString(retData.getDataStr(),
                        VchExpireDate.class);
                String suffix = isEntry ? getModel().getEntryCurrentRowIndex("vchentry") + "" : "head";
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", suffix);
                if (expireDate.getItems().size() == 0) {
                    if (isEntry) {
                        int row = getModel().getEntryCurrentRowIndex("vchentry");
                        getModel().setValue(name, "", row);
                        getModel().setValue(desc, "", row);
                    } else {
                        getModel().setValue(name, "");
                        getModel().setValue(desc, "");
                    }
                    EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                } else {
                    String description = expireDate.getDescriptionString();
                    EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    if (isEntry) {
                        int row = getModel().getEntryCurrentRowIndex("vchentry");
                        getModel().setValue(name, retData.getDataStr(), row);
                        getModel().setValue(desc, description, row);
                    } else {
                        getModel().setValue(name, retData.getDataStr());
                        getModel().setValue(desc, description);
                    }
                }
            }
        }
    }

    //打开现金流量辅助项设置界面，需先设置现金流量项目
    private void showMainAsstsSetForm() {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_vchmainasst");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = getModel().getEntryCurrentRowIndex("vchentry");
        String acctsJson = (String) getModel().getValue("cashflowvalue", rowIndex);
        String acctsDescJson = (String) getModel().getValue("cashflowdesc", rowIndex);
        if (StringUtils.isBlank(acctsDescJson)) {
            getView().showMessage(ResManager.loadKDString("\u8bf7\u5148\u8bbe\u7f6e\u73b0\u91d1\u6d41\u91cf\u9879\u76ee\u3002",
                    "VchTemplateEdit_31", "fi-ai-formplugin", new Object[0]));
            return;
        }
        VchTplCashflow vchTplCash = (VchTplCashflow) SerializationUtils.fromJsonString(acctsJson, VchTplCashflow.class);
        String asstsJson = (String) getModel().getValue("mainfassts", rowIndex);
        VchTplMainAsst mainAssts = null;
        if (StringUtils.isBlank(asstsJson)) {
            mainAssts = new VchTplMainAsst();
        } else {
            mainAssts = (VchTplMainAsst) SerializationUtils.fromJsonString(asstsJson, VchTplMainAsst.class);
        }
        updateMainAsstFromCash(vchTplCash, mainAssts);
        showParameter.setCustomParam("vchassts", SerializationUtils.toJsonString(mainAssts));
        showParameter.setCustomParam("accttype", vchTplCash.getSourcetype());
        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        if (createorg != null) {
            showParameter.setCustomParam("orgid", createorg.getPkValue());
        }
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_vchmainasst-mainfasstdesc");
        showParameter.setCustomParam("ai_row_index", rowIndex);
        showParameter.getCustomParams().put("treenodes", getPageCache().get("fdcvalue"));
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "mainfasstdesc");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * 现金流量等号变数据后修改对应的挂辅信息
     */
    private void updateMainAsstFromCash(VchTplCashflow vchTempCash, VchTplMainAsst assts) {
        String sourceType = vchTempCash.getSourcetype();
        Set<String> allAsstTypeID = new HashSet<>();
        if ("fix".equalsIgnoreCase(sourceType)) {
            Long cashID = vchTempCash.getConstid();
            DynamicObject cash;
            try{
                cash = BusinessDataServiceHelper.loadSingle(cashID, "gl_cashflowitem", "id,assistentry.id,assistentry.asstypeid");
            }catch(Exception e){
                throw new KDBizException(ResManager.loadKDString("根据科目ID查询科目出错，请检查科目配置", "VchTemplateEdit_26",
                        "fi-ai-formplugin", new Object[] {}));
            }
            DynamicObjectCollection assistentry = cash.getDynamicObjectCollection("assistentry");
            for (DynamicObject assitem : assistentry) {
                DynamicObject asstactitem = (DynamicObject)assitem.get("asstypeid");
                if (asstactitem != null)
                    allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
            }
        } else if ("mapping".equalsIgnoreCase(sourceType)
                || "exp".equalsIgnoreCase(sourceType)) {
            // 如果是会计科目引用或者表达式，则默认罗列所有核算项目
            DynamicObjectCollection queries = QueryServiceHelper.query("bd_asstacttype", "id",
                    new QFilter("1", "=", 1).toArray());
            for (DynamicObject query : queries) {
                allAsstTypeID.add(query.getString("id"));
            }
        }

        if (!"exp".equalsIgnoreCase(sourceType))
        {
            // 不在更新后范围内的核算项目则删除
            boolean itemMapDeleteFlag = false;
            List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
            for (Iterator<AbstractVchTplItemMap> acctItemMapIt = acctItemMap.iterator(); acctItemMapIt.hasNext();) {
                AbstractVchTplItemMap x = acctItemMapIt.next();
                if (!allAsstTypeID.contains(x.getItemClass())) {
                    acctItemMapIt.remove();
                    if (x.getAsstDimMapID() != 0)
                        itemMapDeleteFlag = true;
                }
            }

            Set<String> currentItemIDs = assts.getAllItemID();
            // 更改后的如果不包括在当前范围内则增加
            for (String acctItemID : allAsstTypeID)
                if (!currentItemIDs.contains(acctItemID)) {
                    VchTplMainItemMap itemMap = new VchTplMainItemMap();
                    itemMap.setItemClass(acctItemID);
                    assts.getItemClassMaps().add(itemMap);
                }

            // 删除了带映射的核算项目时，移除剩余映射不再引用的因子
            if (itemMapDeleteFlag) {
                Set<String> allFactorEntitys = new HashSet<>();
                for (AbstractVchTplItemMap x : acctItemMap) {
                    if (x.getAsstDimMapID() != 0) {
                        DynamicObject asstDimMap = BusinessDataServiceHelper
                                .loadSingle(x.getAsstDimMapID(), "ai_asstdimmaptype", "id,fieldmapentry.entityid");
                        DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
                        for (DynamicObject map : mapentry) {
                            allFactorEntitys.add(map.getString("entityid"));
                        }
                    }
                }

                List<VchTplAsstDimFactorSource> asstFactors = assts.getAsstFactors();
                for (Iterator<VchTplAsstDimFactorSource> asstFactorsIt = asstFactors.iterator(); asstFactorsIt
                        .hasNext();) {
                    VchTplAsstDimFactorSource x = asstFactorsIt.next();
                    if (allFactorEntitys.contains(x.getFactorKey()))
                        continue;

                    asstFactorsIt.remove();
                }
            }
        }
    }

    /**
     * Stores the main auxiliary setting for the current row; a setting without item maps clears
     * both fields and the cache entry.
     */
    private void receiveMainAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String returnStr = (String) closedCallBackEvent.getReturnData();
        int row = getModel().getEntryCurrentRowIndex("vchentry");
        if (StringUtils.isBlank(returnStr)) {
            getModel().setValue("mainfassts", "", row);
            getModel().setValue("mainfasstdesc", "", row);
        } else {
            VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
            VchTplMainAsst vchTempAsst =
                    (VchTplMainAsst) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplMainAsst.class);
            String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
            if (vchTempAsst.getItemClassMaps().isEmpty()) {
                getModel().setValue("mainfassts", "", row);
                getModel().setValue("mainfasstdesc", "", row);
                EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
            } else {
                getModel().setValue("mainfassts", retData.getDataStr(), row);
                getModel().setValue("mainfasstdesc", vchTempAsst.getDesc(), row);
                EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
            }
        }
    }

    /**
     * Extension fields have no designed control, so a text control with a click listener is
     * created on request; click then opens the formula form for it.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        loadExtFieldInfo();
        String key = e.getKey();
        key = key.replace("desc", "");
        //判断表头或分录的动态字段
        if (this.extTplHeadFieldKey.contains(key) || this.extTplEntryFieldKey.contains(key)) {
            //动态字段使用文本控件并注册点击监听
            TextEdit fieldEdit = new TextEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.addClickListener(this);
            fieldEdit.setView(this.getView());
            e.setControl(fieldEdit);
        }
    }

    /**
     * 加动态列
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "vchentry");

        FormShowParameter source = (FormShowParameter) e.getSource();
        Tuple<List, List> result = buildDyncColumns(source);

        if (null == result){
            this.logger.info("result can not be null");
            return;
        }

        mapEntry.put("columns", result.item1);
        e.getItems().add(mapEntry);

        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "fs_baseinfo");
        mapHead.put("items", result.item2);
        e.getItems().add(mapHead);
    }

    /**
     * 创建动态字段控件
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The server-side controls for extension fields must exist before data is bound.
        createDynamicFieldEdit();
    }

    /**
     * 往分录和表头容器上加动态字段控件
     */
    private void createDynamicFieldEdit() {
        // Builds runtime controls from the generated metadata and appends them to the entry grid
        // and the header panel.
        EntryAp entryAp = createDynamicEntryAp();

        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("vchentry");
        @SuppressWarnings("rawtypes")
        Container flexContainerEntry = (Container) entryAp.buildRuntimeControl();
        List<Control> entryFieldEdits = flexContainerEntry.getItems();
        for (Control fieldEdit : entryFieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        FlexPanelAp flexPanelAp = createDynamicBaseInfoFlexAp();
        Container flexContainer = (Container)this.getView().getControl("fs_baseinfo");
        @SuppressWarnings("rawtypes")
        Container flexContainerHead = (Container)flexPanelAp.buildRuntimeControl();
        List<Control> fieldEdits = flexContainerHead.getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            flexContainer.getItems().add(fieldEdit);
        }
    }

    /**
     * Adds the extension fields to a clone of the main entity type. Each entry field adds two text
     * properties, the key and the key plus "desc", to the vchentry type, cloned from
     * flocalamountdesc. Each header field does the same on the main type, cloned from
     * conditiondesc. Example: key "x1" adds "x1" and "x1desc".
     */
    public void getEntityType(GetEntityTypeEventArgs e){
        //原有主实体类型
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        }catch (CloneNotSupportedException e1){
            throw new KDBizException(e1.getMessage());
        }

        List<VchTplField> entryFields = loadExtFieldInfo().get("entry");
        EntryProp bizEntry = (EntryProp)newMainType.getProperty("bizgroupentry");
        // vchentry sits inside bizgroupentry, so its type is reached through the biz entry's item
        // type.
        SubEntryProp sproperty = (SubEntryProp)bizEntry.getDynamicCollectionItemPropertyType().getProperty("vchentry");
        DynamicObjectType type = sproperty.getDynamicCollectionItemPropertyType();
        TextProp extProp = null;
        TextProp extDescProp = null;
        TextProp prop = (TextProp)type.getProperty("flocalamountdesc");
        for (int i = 0; i < entryFields.size(); i++) {
            VchTplField field = entryFields.get(i);
            String columnKey = field.getTplFieldKey();
            String name = field.getTplFieldName();
            try {
                extProp = (TextProp)prop.clone();
                extDescProp = (TextProp)extProp.clone();
            }catch (CloneNotSupportedException e1){

            }
            if (extProp != null) {
                extProp.setAlias(columnKey);
                extProp.setName(columnKey);
                extProp.setDisplayName(new LocaleString(name));
                type.addProperty(extProp);
            }
            if (extDescProp != null) {
                extDescProp.setAlias(columnKey + "desc");
                extDescProp.setName(columnKey + "desc");
                extDescProp.setDisplayName(new LocaleString(name));
                type.addProperty(extDescProp);
            }
        }
        //表头字段
        List<VchTplField> headFields = loadExtFieldInfo().get("head");
        TextProp extHeadProp = null;
        TextProp extHeadDescProp = null;
        TextProp headProp = (TextProp)newMainType.getProperty("conditiondesc");
        for (int i = 0; i < headFields.size(); i++) {
            VchTplField field = headFields.get(i);
            String columnKey = field.getTplFieldKey();
            String name = field.getTplFieldName();

            try {
                extHeadProp = (TextProp)headProp.clone();
                extHeadDescProp = (TextProp)headProp.clone();
            }catch (CloneNotSupportedException e1){

            }
            if (extHeadProp != null) {
                extHeadProp.setAlias(columnKey);
                extHeadProp.setName(columnKey);
                extHeadProp.setDisplayName(new LocaleString(name));
                newMainType.addProperty(extHeadProp);
            }
            if (extHeadDescProp != null) {
                // 设置列key
                extHeadDescProp.setAlias(columnKey + "desc");
                extHeadDescProp.setName(columnKey + "desc");
                extHeadDescProp.setDisplayName(new LocaleString(name));
                newMainType.addProperty(extHeadDescProp);
            }
        }
        // Rebuilds the property index so that the added properties can be found by name.
        newMainType.createPropIndexsNoCache();
        e.setNewEntityType(newMainType);
    }

    //创建表头动态字段
    private FlexPanelAp createDynamicBaseInfoFlexAp() {

        // Header metadata: for each header extension field, a value text field and a desc text
        // field, both captioned with the field's name.
        FlexPanelAp ap = new FlexPanelAp();
        ap.setKey("fs_baseinfo");
        List<VchTplField> headFields = loadExtFieldInfo().get("head");
        for (int i = 0; i < headFields.size(); i++) {
            FieldAp fieldAp = new FieldAp();
            VchTplField headField = headFields.get(i);
            String columnKey = headField.getTplFieldKey();
            fieldAp.setId(columnKey);
            fieldAp.setKey(columnKey);
            fieldAp.setName(new LocaleString(headField.getTplFieldName()));
            fieldAp.setFireUpdEvt(new Boolean(false));
            TextField field = new TextField();
            field.setId(columnKey);
            field.setEditStyle(1);
            field.setKey(columnKey);
            fieldAp.setField(field);
            fieldAp.setVisible("");
            ap.getItems().add(fieldAp);

            //描述字段
            FieldAp fieldApDesc = new FieldAp();
            String columnKeyDesc = headField.getTplFieldKey() + "desc";
            fieldApDesc.setId(columnKeyDesc);
            fieldApDesc.setKey(columnKeyDesc);
            fieldApDesc.setName(new LocaleString(headField.getTplFieldName()));
            fieldApDesc.setFireUpdEvt(new Boolean(false));
            TextField fieldDesc = new TextField();
            fieldDesc.setId(columnKeyDesc);
            fieldDesc.setEditStyle(1);
            fieldDesc.setKey(columnKeyDesc);
            fieldApDesc.setField(fieldDesc);
            ap.getItems().add(fieldApDesc);
        }
        return ap;
    }

    private EntryAp createDynamicEntryAp() {
        // The same for entry columns, which are 140px wide and not frozen.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("vchentry");
        List<VchTplField> entryFields = loadExtFieldInfo().get("entry");
        for (int i = 0; i < entryFields.size(); i++) {
            EntryFieldAp fieldAp = new EntryFieldAp();
            VchTplField entryField = entryFields.get(i);
            String columnKey = entryField.getTplFieldKey();
            fieldAp.setId(columnKey);
            fieldAp.setKey(columnKey);
            fieldAp.setName(new LocaleString(entryField.getTplFieldName()));
            fieldAp.setWidth(new LocaleString("140px"));
            fieldAp.setFireUpdEvt(new Boolean(false));
            fieldAp.setFreeze(new Boolean(false));
            TextField field = new TextField();
            field.setId(columnKey);
            field.setEditStyle(1);
            field.setKey(columnKey);
            fieldAp.setField(field);
            fieldAp.setVisible("");
            entryAp.getItems().add(fieldAp);

            //描述字段
            EntryFieldAp fieldApDesc = new EntryFieldAp();
            String columnKeyDesc = entryField.getTplFieldKey() + "desc";
            fieldApDesc.setId(columnKeyDesc);
            fieldApDesc.setKey(columnKeyDesc);
            fieldApDesc.setName(new LocaleString(entryField.getTplFieldName()));
            fieldApDesc.setWidth(new LocaleString("140px"));
            fieldApDesc.setFireUpdEvt(new Boolean(false));
            fieldApDesc.setFreeze(new Boolean(false));
            TextField fieldDesc = new TextField();
            fieldDesc.setId(columnKeyDesc);
            fieldDesc.setEditStyle(1);
            fieldDesc.setKey(columnKeyDesc);
            fieldApDesc.setField(fieldDesc);
            entryAp.getItems().add(fieldApDesc);
        }
        return entryAp;
    }

    /**
     * Adds the generated entry columns and header items to the form's client metadata. It follows
     * the path context, advconap_vchentry, advconchildap_vchentry, vchentry, and appends every
     * generated column map except the first two. It returns null when any node on the path is
     * absent.
     */
    private Tuple<List, List> buildDyncColumns(FormShowParameter source) {
        //设置分录列分录
        EntryAp entryAp = createDynamicEntryAp();
        List<Map> newColumns = (List<Map>)entryAp.createControl().get("columns");

        MetadataService metaService = ServiceFactory.getService(MetadataService.class);
        String metadata = metaService.loadClientFormMeta(source.getFormId());

        Map parseObj = (Map)JSON.parseObject(metadata);
        JSONArray items = (JSONArray)parseObj.get("items");
        JSONObject context = getJSONObject(items, "id", "context");
        if (null == context){
            return null;
        }
        JSONArray contextItems = (JSONArray)context.get("items");

        JSONObject advconap_vchentry = getJSONObject(contextItems, "id", "advconap_vchentry");
        if (null == advconap_vchentry){
            return null;
        }
        JSONArray advconap_vchentryItems = (JSONArray)advconap_vchentry.get("items");

        JSONObject advconchildap_vchentry = getJSONObject(advconap_vchentryItems, "id", "advconchildap_vchentry");
        if (null == advconchildap_vchentry){
            return null;
        }
        JSONArray advconchildap_vchentryItems = advconchildap_vchentry.getJSONArray("items");

        JSONObject component = getJSONObject(advconchildap_vchentryItems, "id", "vchentry");
        if (null == component){
            return null;
        }

        JSONArray columns = component.getJSONArray("columns");
        for (int i = 0; i < newColumns.size(); i++) {
            Map map = newColumns.get(i);
            if (i >= 2) {
                JSONObject json = (JSONObject) JSON.toJSON(map);
                columns.add(json);
            }
        }

        FlexPanelAp flexPanelAp = createDynamicBaseInfoFlexAp();
        List<Map> map = (List<Map>)flexPanelAp.createControl().get("items");
        JSONObject fs_baseinfo = getJSONObject(contextItems, "id", "fs_baseinfo");
        if (null == fs_baseinfo){
            return null;
        }
        JSONArray fs_baseinfo_items = fs_baseinfo.getJSONArray("items");
        fs_baseinfo_items.addAll(map);

        Tuple<List, List> result = new Tuple(columns, fs_baseinfo_items);
        return  result;
    }

    /**
     * 根据key=value获取json对象
     */
    private JSONObject getJSONObject(JSONArray items, String key, String value) {
        // Returns the first item whose value under the key equals the given value, or null.
        for (int i = 0; i < items.size(); i++) {
            JSONObject obj = items.getJSONObject(i);
            if (value.equals(obj.get(key))) {
                return obj;
            }
        }
        return null;
    }

    //获取来源（事件类，或主表/多来源单据中的来源单据），用于获取字段
    private Tuple<Boolean, DynamicObject> getSourceTuple() {

        // Returns whether the template is event-based, together with its source object. An event
        // gives the event class. For a bill, when the last click was on an entry column, the
        // current row's belongsource is loaded, else its belongsources entity name, else
        // fsourcebill, and the flag is then reset. In all other cases it gives fsourcebill.
        IDataModel model = this.getModel();
        boolean isEvent = (boolean)model.getValue("isevent");
        DynamicObject obj = null;
        if (isEvent){
            obj = (DynamicObject) model.getValue("eventclass");
        }else{
        	/*多来源单据*/
        	String isEntry = this.getPageCache().get("isvoucherentry");
        	if(StringUtils.isNotEmpty(isEntry)){
        		// 如果在单据体上触发
                int curIndex = model.getEntryCurrentRowIndex("vchentry");
                Object value = model.getValue("belongsource",curIndex);
                Object values = getCurrentryRowEntityName(curIndex);
                if(value != null && StringUtils.isNotEmpty(value+"")){
                	obj = BusinessDataServiceHelper.loadSingle(model.getValue("belongsource",curIndex),
                            "bos_entityobject");
                }else if(values != null && StringUtils.isNotEmpty(values+"")){
                	obj = BusinessDataServiceHelper.loadSingle(values,"bos_entityobject");
                }else{
                	obj = (DynamicObject) model.getValue("fsourcebill");
                }
                this.getPageCache().put("isvoucherentry", "");
        	}else{
        		obj = (DynamicObject) model.getValue("fsourcebill");
        	}
        }
        return new Tuple(isEvent,obj);
    }

    //打开字段面板
    private FormShowParameter getFormShowParameter() {
        // Base parameters for every sub-form; throws when no source is set. The source key is sent
        // under three names.
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        if (sourceBill == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择来源单据！", "VchTemplateEdit_4",
                    "fi-ai-formplugin", new Object[] {}));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("isevent", sourceTuple.item1);
        showParameter.setCustomParam("billEntityNumber", sourceTuple.item2.getPkValue().toString());

        showParameter.setCustomParam("entitynumber", sourceTuple.item2.getPkValue().toString());
        showParameter.setCustomParam("sourcebill", sourceTuple.item2.getPkValue().toString());
        return showParameter;
    }

    /**
     * 非事件来源时按当前分录的来源填充下拉，再从页面缓存取属性值
     */
    private String getFieldBySrcType(String property) {

        // For bill templates, refills the entry combos from the current row's owner entity,
        // preferring belongsources over belongsource, before it reads the cached property.
        IDataModel model = getModel();

        Object value = model.getValue("isevent");
        if (Objects.equals(false,value)) {
            //填充下拉
            int curIndex = model.getEntryCurrentRowIndex("vchentry");
            Object sourceNumber = model.getValue("belongsource",curIndex);
            Object sourceNumbers = getCurrentryRowEntityName(curIndex);
            sourceNumber = sourceNumbers != null? sourceNumbers : sourceNumber;
            // The owner may come back as the text "null", which is skipped.
            if(!"null".equals(sourceNumber) && sourceNumber != null && StringUtils.isNotEmpty(sourceNumber+"")){
                MainEntityType srcMainET = MetadataServiceHelper.getDataEntityType(sourceNumber.toString());
                fillEntryComboBox(srcMainET);
            }
        }
        return this.getPageCache().get(property);
    }

    /**
     * With a relation source, shows the single-owner column with two choices, the source bill and
     * the relation, reloads the currencies and deletes the rows the predicate matches. Without
     * one, it hides the column and deletes rows not owned by the source bill. Event templates
     * always hide the relation source.
     */
    private void setRelationVoucher(String relationshipSourcebill) {
        IDataModel model = this.getModel();
        if (StringUtils.isNotEmpty(relationshipSourcebill)) {
            // 读取来源单据主实体
            MainEntityType srcMainET = this.readSrcMainET();
            // 填充币别下拉项
            this.fillCurrencyItems(srcMainET);
            model.setValue("relationsource", relationshipSourcebill);
            this.getView().setVisible(true, "belongsource");
            List<ComboItem> items = new ArrayList<>();

            // 来源单据
            ComboItem sourecBillItem = new ComboItem();
            sourecBillItem.setValue(model.getValue("fsourcebill_id") + "");
            String sourecBillItemName = ((DynamicObject) model.getValue("fsourcebill")).getString("name");
            sourecBillItem.setCaption(new LocaleString(sourecBillItemName));
            items.add(sourecBillItem);

            // 关联单据
            ComboItem item = new ComboItem();
            item.setValue(relationshipSourcebill);
            String sourceName = ((DynamicObject) model.getValue("relationsource")).getString("name");
            item.setCaption(new LocaleString(sourceName));
            items.add(item);

            ComboEdit fieldEditor = this.getView().getControl("belongsource");
            fieldEditor.setComboItems(items);

            removeRelationEntry(true, entryRow -> {
                boolean equalSource = !Objects.equals(this.getModel().getValue("fsourcebill_id"), entryRow.getString("belongsource"));
                boolean equalBelong = !StringUtils.isNotBlank(entryRow.getString("belongsource")) && Objects.equals(entryRow.getString("belongsource"), relationshipSourcebill);
                return equalSource && equalBelong;
            });
        } else {
            removeRelationEntry(false, entryRow -> !this.getModel().getValue("fsourcebill_id").equals(entryRow.getString("belongsource")));
        }

        // 当遇到事件触发类型的模板时强制隐藏掉相关单据
        if (model.getValue("isevent") == Boolean.TRUE) {
            this.getView().setVisible(false, "relationsource");
        }
    }

    /**
     * For chosen relation bills, drops the source bill from the list, fills the multi-owner combo
     * with the source and each relation, and deletes rows owned by a bill that is neither chosen
     * nor the source. When the list is empty and isdelete is true, it hides the column and deletes
     * rows not owned by the source.
     */
    private void setRelationVouchers(DynamicObjectCollection relationshipSourcebills, Boolean isdelete) {
        IDataModel model = this.getModel();
        if (relationshipSourcebills != null && relationshipSourcebills.size() > 0) {
            // 读取来源单据主实体
            MainEntityType srcMainET = this.readSrcMainET();
            // 填充币别下拉项
            this.fillCurrencyItems(srcMainET);

            this.getView().setVisible(true, "belongsources");
            List<Object> relationCol = relationshipSourcebills.stream().map(bill -> bill.get("fbasedataid_id")).collect(Collectors.toList());

            Object sourcebill = model.getValue("fsourcebill_id");
            // The source can't be its own relation, so it is removed from the list and the field
            // is reset.
            if (relationCol.contains(sourcebill)) {
                this.getView().showMessage(ResManager.loadKDString("关联单据不能选择本单，已自动帮您删除。", "VchTemplateEdit_37", "fi-ai-formplugin", new Object[0]));
                relationCol.remove(sourcebill);
                model.setValue("relationbills", relationCol.toArray());
            }

            List<ComboItem> items = new ArrayList<>();

            // 来源单据
            ComboItem sourecBillItem = new ComboItem();
            sourecBillItem.setValue(model.getValue("fsourcebill_id") + "");
            String sourecBillItemName = ((DynamicObject) model.getValue("fsourcebill")).getString("name");
            sourecBillItem.setCaption(new LocaleString(sourecBillItemName));
            items.add(sourecBillItem);

            // 关联单据
            List<ComboItem> returnComboItem = AiCommonFieldUtils.returnComboItemWithVoucher(relationshipSourcebills, "id");
            items.addAll(returnComboItem);

            ComboEdit fieldEditor = this.getView().getControl("belongsources");
            fieldEditor.setComboItems(items);

            removeRelationsEntry(true, entryRow -> {
                return StringUtils.isNotBlank(entryRow.getString("belongsources")) && !relationCol.contains(entryRow.getString("belongsources")) && !relationCol.contains(AiCommonFieldUtils.getRebillEntityName(entryRow.getString("belongsources"))) && !Objects.equals(sourcebill, entryRow.getString("belongsources"));
            });
        } else if (isdelete) {
            removeRelationsEntry(false, entryRow -> !this.getModel().getValue("fsourcebill_id").equals(entryRow.getString("belongsources")));
        }
        // 当遇到事件触发类型的模板时,强制隐藏掉相关单据
        if (model.getValue("isevent") == Boolean.TRUE) {
            this.getView().setVisible(false, "relationbills");
            this.getView().setVisible(false, "recommonfield");
        }
    }

    /**
     * Sets the column visibility and deletes the matching rows. Indexes are collected first and
     * deleted from the highest down, so earlier indexes stay valid: matches [0,2] delete row 2 and
     * then row 0.
     */
    private void removeRelationEntry(boolean isVisible, Function<? super DynamicObject, ? extends Boolean> function) {
        this.getView().setVisible(isVisible, "belongsource");
        DynamicObjectCollection colls = this.getModel().getEntryEntity("vchentry");
        List<Integer> intList = new ArrayList<>();
        int index = 0;
        for (DynamicObject coll : colls) {
            if (function.apply(coll))
                intList.add(index);
            index++;
        }
        for (int i = intList.size() - 1; i >= 0; i--) {
            this.getModel().deleteEntryRow("vchentry", intList.get(i));
        }
    }

    /**
     * Same as removeRelationEntry for the multi-owner column, and it also clears every row's
     * belongsources when the column is hidden.
     */
    private void removeRelationsEntry(boolean isVisible, Function<? super DynamicObject, ? extends Boolean> function) {
        this.getView().setVisible(isVisible, "belongsources");
        DynamicObjectCollection colls = this.getModel().getEntryEntity("vchentry");
        List<Integer> intList = new ArrayList<>();
        int index = 0;
        for (DynamicObject coll : colls) {
            if (function.apply(coll))
                intList.add(index);
            index++;
        }
        for (int i = intList.size() - 1; i >= 0; i--) {
            this.getModel().deleteEntryRow("vchentry", intList.get(i));
        }
        if (!isVisible) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("vchentry");
            for (DynamicObject coll : entryEntity) {
                coll.set("belongsources", "");
            }
        }
    }

    /**
     * Requires a relation source and sends the stored link JSON to the common field form.
     */
    private void showCommonField() {
        Object relationsource = this.getModel().getValue("relationsource");
        if (relationsource != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_commonfield");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object value = this.getModel().getValue("commonfielddesc");
            if (StringUtils.isNotBlank(value)) {
                showParameter.getCustomParams().put("commonfield", value);
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "commonfield"));
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择关联单据。", "VchTemplateEdit_32", "fi-ai-formplugin", new Object[0]));
        }
    }

    /**
     * Requires at least one relation bill and sends the stored multi-relation JSON.
     */
    private void showReCommonField() {
        DynamicObjectCollection relationsource = (DynamicObjectCollection) this.getModel().getValue("relationbills");
        if (relationsource == null || relationsource.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择关联单据。", "VchTemplateEdit_32", "fi-ai-formplugin", new Object[0]));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_recommonfield");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object value = this.getModel().getValue("recommoninfo");
            if (StringUtils.isNotBlank(value)) {
                showParameter.getCustomParams().put("recommonfield", value);
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "recommonfield"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Stores the link JSON and the text "source:target", for example "Order no.:Source no.".
     */
    private void receiveCommonSet(ClosedCallBackEvent closedCallBackEvent) {
        Object data = closedCallBackEvent.getReturnData();
        if (StringUtils.isNotBlank(data)) {
            Map<String, String> map = SerializationUtils.fromJsonString(data.toString(), Map.class);
            String str = map.get("sourcename") + ":" + map.get("targetname");
            this.getModel().setValue("commonfield", str);
            this.getModel().setValue("commonfielddesc", data);
        }
    }

    /**
     * The result's "str" holds JSON whose values are joined with " ; " for display; the raw result
     * goes to recommoninfo.
     */
    private void receiveCommonSetcol(ClosedCallBackEvent closedCallBackEvent) {
        Object data = closedCallBackEvent.getReturnData();
        if (StringUtils.isNotBlank(data)) {
            Map<String, String> map = SerializationUtils.fromJsonString(data.toString(), Map.class);
            String str = map.get("str");
            if (str != null) {
                Map<String, String> strMap = SerializationUtils.fromJsonString(str, Map.class);
                List<String> collect = strMap.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
                str = StringUtils.join(collect.toArray(), " ; ");
            }

            this.getModel().setValue("recommonfield", str);
            this.getModel().setValue("recommoninfo", data);
        }
    }

    /**
     * Rebuilds the link text from the display names of both fields after a template loads.
     */
    private void afterCreateCommon(VCHTemplate vchTemplate) {
        if (StringUtils.isNotBlank(vchTemplate.getSourceField())) {
            // 来源字段
            String sourceField = vchTemplate.getSourceField();
            // 目标字段
            String targetField = vchTemplate.getTargetField();
            DynamicObject source = (DynamicObject) this.getModel().getValue("fsourcebill");
            DynamicObject target = (DynamicObject) this.getModel().getValue("relationsource");
            MainEntityType sourceType = MetadataServiceHelper.getDataEntityType(source.getString("number"));
            MainEntityType targetType = MetadataServiceHelper.getDataEntityType(target.getString("number"));
            Map<String, String> map = new HashMap<>(4);
            map.put("sourcename", sourceType.getProperty(sourceField).getDisplayName().getLocaleValue());
            map.put("targetname", targetType.getProperty(targetField).getDisplayName().getLocaleValue());
            map.put("sourcefield", sourceField);
            map.put("targetfield", targetField);
            String str = map.get("sourcename") + ":" + map.get("targetname");
            this.getModel().setValue("commonfield", str);
            this.getModel().setValue("commonfielddesc", SerializationUtils.toJsonString(map));
        }
    }

    /**
     * Hides the owner column when no relation bills are stored, restores the multi-relation text
     * and rebuilds the owner combo without deleting rows.
     */
    private void afterCreateCommonCol(VCHTemplate vchTemplate) {
        List<String> relationshipSourcebillcol = vchTemplate.getRelationshipSourcebillcol();
        if (relationshipSourcebillcol.isEmpty()) {
            this.getView().setVisible(false, "belongsources");
        }

        if (vchTemplate.getSourceAndTargetFieldcol() != null && vchTemplate.getSourceAndTargetFieldcol().size() > 0) {
            Map<String, String> sourceAndTargetFieldcol = vchTemplate.getSourceAndTargetFieldcol();
            this.getModel().setValue("recommonfield", sourceAndTargetFieldcol.get("str"));
            this.getModel().setValue("recommoninfo", SerializationUtils.toJsonString(sourceAndTargetFieldcol));
        }

        this.setRelationVouchers((DynamicObjectCollection) this.getModel().getValue("relationbills"), false);
    }

    /**
     * Batch fill runs after the platform operation completes.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("batchfillentry".equals(args.getOperateKey())) {
            banchFillEntryVou(args);
        }
    }

    /**
     * Copies the focused cell's value from the current row to every row below. The focused desc
     * column is mapped to its value column, so focusing fexplanationdesc copies fexplanation.
     * Tiled view, columns without a mapping, containers and fields that aren't multi-fillable do
     * nothing.
     */
    private void banchFillEntryVou(AfterDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        // 当前凭证分录行
        int currentRow = model.getEntryCurrentRowIndex("vchentry");

        if (currentRow < 0) {
            return;
        }

        // 凭证分录单据体
        EntryGrid entryGrid = this.getView().getControl("vchentry");
        EntryViewType entryViewType = entryGrid.getEntryState().getEntryViewType();

        // 如果是平铺视图，无法点击批填
        if (EntryViewType.TiledView.equals(entryViewType)) {
            return;
        }
        // 获得单据体单元格编辑的字段key
        String descFieldKey = entryGrid.getEntryState().getFocusField();
        // 对应的字段key
        String currFieldKey = entryDescriptionMapper.get(descFieldKey);
        if (StringUtils.isEmpty(currFieldKey)) {
            return;
        }

        Control control = this.getView().getControl(currFieldKey);
        if (null == control || control instanceof EntryFieldContainer) {
            return;
        }
        FieldEdit fieldEdit = (FieldEdit) control;
        // 获取要批填的字段属性
        List<IDataEntityProperty> selProps = getSelPropertys(fieldEdit);
        if (null == selProps || selProps.isEmpty()) {
            return;
        }
        Object[] values = new Object[selProps.size()];
        for (int i = 0; i < selProps.size(); i++) {
            values[i] = model.getValue(selProps.get(i).getName(), currentRow);
        }

        fillFieldValue(fieldEdit, selProps, values, currentRow);
    }

    /**
     * A date or time range field gives its start and end properties; any other field gives its
     * own. Only multi-fillable properties are kept.
     */
    private List<IDataEntityProperty> getSelPropertys(FieldEdit fieldEdit) {
        List<IDataEntityProperty> list = new ArrayList<>();
        // 获取批填的字段属性
        if (fieldEdit instanceof DateRangeEdit || fieldEdit instanceof TimeRangeEdit) {
            String startDate = fieldEdit instanceof DateRangeEdit ? ((DateRangeEdit) fieldEdit).getStartDateFieldKey() : ((TimeRangeEdit) fieldEdit).getStartDateFieldKey();
            String endDate = fieldEdit instanceof DateRangeEdit ? ((DateRangeEdit) fieldEdit).getEndDateFieldKey() : ((TimeRangeEdit) fieldEdit).getEndDateFieldKey();
            IDataModel model = this.getView().getService(IDataModel.class);
            list.add(model.getProperty(startDate));
            list.add(model.getProperty(endDate));
        } else {
            list.add(this.getView().getModel().getProperty(fieldEdit.getFieldKey()));
        }

        List<IDataEntityProperty> selProps = new ArrayList<>();
        for (IDataEntityProperty property : list) {
            if (property instanceof IFieldHandle && ((IFieldHandle) property).isMultiFillable()) {
                selProps.add(property);
            }
        }
        return selProps;
    }

    /**
     * Writes the values to rows currentRow+1 through the last row.
     */
    private void fillFieldValue(FieldEdit fieldEdit, List<IDataEntityProperty> selProps, Object[] values, int currentRow) {
        IDataModel model = this.getModel();
        // 数据包行数
        int rowCount = model.getEntryRowCount("vchentry");
        for (int row = currentRow + 1; row < rowCount; row++) {
            for (int j = 0; j < selProps.size(); j++) {

                IDataEntityProperty property = selProps.get(j);
                Object value = values[j];
                model.setValue(property.getName(), value, row);
            }
        }
    }


    /**
     * 设置传递给F7列表界面的参数
     */
    private void setShowParameter(FormShowParameter showParameter, String isEvent, String id, String func) {
        // Passes the event flag once and clears it, then sets build and srcMainEntityType;
        // srcMainEntityType is always written, null included.
        if (StringUtils.isNotBlank(isEvent)) {
            showParameter.setCustomParam("event", isEvent);
            this.getPageCache().remove("event");
        }
        showParameter.setCustomParam("build", id);
        showParameter.setCustomParam("srcMainEntityType", func);
    }

    /**
     * 填充字段内容
     *
     * @param result       所选的核算项目类别
     * @param vchTplAsst   原模型的辅助核算
     * @param newFasstdesc 目标模型的新的核算维度项目名称字段
     * @param newFassts    目标模型的新的核算维度字段
     * @return 含 fassts 与 fasstdesc 的map
     */
    private HashMap<String, String> fillFieldAsst(Set<String> result, VchTplAsst vchTplAsst, String newFasstdesc, String newFassts,
                                                  List<AbstractVchTplItemMap> newVchLists, List<VchTplAsstDimFactorSource> newVchSourceLists, VchTplAsst newVchTplAsst) {
        // For each type in result, copies the matching item maps of vchTplAsst into newVchLists
        // and, for mapped ones, the factor sources whose name matches the mapping's factorname.
        // Each name is added to the desc followed by "/". The lists accumulate across calls, and
        // the returned JSON covers all the maps collected so far.
        HashMap<String, String> map = new HashMap<>(2);
        if (result.size() > 0) {
            for (String s : result) {
                if (vchTplAsst != null && vchTplAsst.getItemClassMaps() != null) {
                    List<AbstractVchTplItemMap> vchLists = vchTplAsst.getItemClassMaps();
                    List<VchTplAsstDimFactorSource> vchListsSource = vchTplAsst.getAsstFactors();

                    AbstractVchTplItemMap vchMap = new AbstractVchTplItemMap();
                    VchTplAsstDimFactorSource vchMapSource = new VchTplAsstDimFactorSource();
                    if (vchLists != null && vchLists.size() > 0) {
                        for (int i = 0; i < vchLists.size(); i++) {
                            if (s.equals(vchLists.get(i).getItemClass())) {
                                newFasstdesc += vchLists.get(i).getItemName() + "/";
                                vchMap.setAsstDimMapID(vchLists.get(i).getAsstDimMapID());
                                vchMap.setConstName(vchLists.get(i).getConstName());
                                vchMap.setConstType(vchLists.get(i).getConstType());
                                vchMap.setConstValue(vchLists.get(i).getConstValue());
                                vchMap.setExp(vchLists.get(i).getExp());
                                vchMap.setExpDesc(vchLists.get(i).getExpDesc());
                                vchMap.setItemClass(vchLists.get(i).getItemClass());
                                vchMap.setIscustom(false);
                                vchMap.setItemName(vchLists.get(i).getItemName());
                                vchMap.setItemNumber(vchLists.get(i).getItemNumber());
                                vchMap.setItemType(vchLists.get(i).getItemType());
                                vchMap.setSourceFieldKey(vchLists.get(i).getSourceFieldKey());
                                vchMap.setVchTplAgrss(vchLists.get(i).getVchTplAgrss());
                                vchMap.setVchTplAgrssName(vchLists.get(i).getVchTplAgrssName());
                                newVchLists.add(vchMap);

                                if (vchLists.get(i).getAsstDimMapID() > 0 && vchListsSource != null && vchListsSource.size() > 0) {
                                    QFilter filter = new QFilter("id", "=", vchLists.get(i).getAsstDimMapID());

                                    ArrayList<QFilter> array = new ArrayList<>();
                                    array.add(filter);
                                    DynamicObjectCollection dObejct = QueryServiceHelper.query("ai_asstdimmaptype", "factorname", array.toArray(new QFilter[array.size()]));

                                    if (dObejct != null && dObejct.size() > 0) {
                                        for (int j = 0; j < dObejct.size(); j++) {
                                            DynamicObject dob = dObejct.get(j);
                                            for (int k = 0; k < vchListsSource.size(); k++) {
                                                if (dob.get("factorname").equals(vchListsSource.get(k).getFactorName())) {
                                                    vchMapSource.setDataType(vchListsSource.get(k).getDataType());
                                                    vchMapSource.setEntityExp(vchListsSource.get(k).getEntityExp());
                                                    vchMapSource.setEntityExpDesc(vchListsSource.get(k).getEntityExpDesc());
                                                    vchMapSource.setFactorKey(vchListsSource.get(k).getFactorKey());
                                                    vchMapSource.setFactorName(vchListsSource.get(k).getFactorName());
                                                    vchMapSource.setSourceFieldKey(vchListsSource.get(k).getSourceFieldKey());
                                                    newVchSourceLists.add(vchMapSource);
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        newVchTplAsst.setItemClassMaps(newVchLists);
        newVchTplAsst.setAsstFactors(newVchSourceLists);
        newFassts = SerializationUtils.toJsonString(newVchTplAsst);
        map.put("fassts", newFassts);
        map.put("fasstdesc", newFasstdesc);
        return map;
    }


    /**
     * Moves the use-org row of a template from the old org to the new one; a blank old org is read
     * as 0.
     */
    private static void updatevchTempObjU(Long id, String oldOrg, Long fuseorgid) {
        Long oldOrgId = 0L;
        if (StringUtils.isNotBlank(oldOrg)) {
            oldOrgId = Long.parseLong(oldOrg);
        }
        String sql = "update t_ai_vchtemplate_U set fuseorgid = ? where fdataid = ? and fuseorgid = ?";
        DB.execute(DBRoute.of("ai"), sql, new Object[]{fuseorgid, id, oldOrgId});
    }


    /**
     * The function types are serialized once per page and reused from the page cache.
     */
    private static void customiseXML(IPageCache pageCache, FormShowParameter showParameter) {
        String funcsXML = pageCache.get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            pageCache.put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
    }


    /**
     * Entity name of a row's owner, or "" when the row has none.
     */
    private String getCurrentryRowEntityName(int rowIndex) {
        String result = "";
        Object billtype = this.getModel().getValue("belongsources", rowIndex);
        if (billtype != null) {
            result = AiCommonFieldUtils.getRebillVoucherName((String) billtype);
        }
        return result;
    }

    /**
     * 凭证模板预设项目的值
     */
    private void preSetVoucherInfo(ChangeData data) {
        // When a row's owner changes from a value without "-" to one with it, fills the row with
        // preset settings: an account expression, explanation, expiry date, cash-flow items,
        // currency field "currency", rate field "localrate" and the debit amounts. Each preset is
        // JSON shaped like a sub-form result and goes through the same steps as the matching
        // receiver. Errors are logged and ignored.
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        int row = data.getRowIndex();
        if (newValue != null && newValue.toString().contains("-")) {
            try {
                if (oldValue == null || !oldValue.toString().contains("-")) {
                    // 预设科目
                    IDataModel model = this.getModel();
                    String json_ac = "{\"status\":true,\"dataStr\":\"{\\\"handinput\\\":\\\"0\\\",\\\"sourcetype\\\":\\\"exp\\\",\\\"constid\\\":0,\\\"mappingid\\\":0,\\\"acctName\\\":\\\"id\\\",\\\"acctNumber\\\":\\\"\\\",\\\"exp\\\":\\\"account.id\\\",\\\"accts\\\":[],\\\"factorMaps\\\":[],\\\"vchTplAcccounts\\\":{\\\"items\\\":[]}}\",\"formId\":\"ai_vchacct-faccountdesc\"}";
                    VchReturnData retData =
                        (VchReturnData)SerializationUtils.fromJsonString(json_ac, VchReturnData.class);
                    VchTplAccts vchTempAccts =
                        (VchTplAccts)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAccts.class);
                    String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                    HashMap<String, String> map = new HashMap<>(2);
                    Set<String> allAsstTypeID = new HashSet<String>();
                    String sourceType = vchTempAccts.getSourcetype();
                    if ("conditionexp".equalsIgnoreCase(sourceType)) {
                        allAsstTypeID = updateAsstTypeId(vchTempAccts, "0");
                        getPageCache().put("vch" + row, SerializationUtils.toJsonString(allAsstTypeID));
                    }
                    if ("".equals(vchTempAccts.getAcctName())) {
                        model.setValue("faccounts", "", row);
                        model.setValue("faccountdesc", "", row);
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        model.setValue("faccounts", retData.getDataStr(), row);
                        String acctName = vchTempAccts.getAcctName();
                        model.setValue("faccountdesc", acctName, row);
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                        if (!StringUtils.isEmpty(acctName)) {
                            acctName = acctName.trim();
                            boolean asstDescDisabled =
                                ((acctName.indexOf("GetSourceBillVCPropertyValue(") == 0)
                                    || (acctName.indexOf("GetSourceBillPropertyValue(") == 0));
                            getView().setEnable(!asstDescDisabled, row, "fasstdesc", "fassts");
                            if (asstDescDisabled) {
                                model.setValue("fasstdesc", "", row);
                                model.setValue("fassts", "", row);
                            }
                        }

                        String isAdd = getPageCache().get("isAdd"); // 判断行是新增还是复制
                        getPageCache().remove("isAdd");
                        // 预设核算维度
                        String newFasstdesc = "";// 新的关联核算维度，用在条件表达式中
                        String newFassts = "";
                        VchTplAsst newVchTplAsst = new VchTplAsst();
                        List<AbstractVchTplItemMap> newVchLists = new ArrayList<AbstractVchTplItemMap>(16);
                        List<VchTplAsstDimFactorSource> newVchSourceLists =
                            new ArrayList<VchTplAsstDimFactorSource>(16);
                        if ("conditionexp".equalsIgnoreCase(sourceType) && !"true".equals(isAdd)) {
                            String fassts = getPageCache().get("fassts"); // 条件表达式取自身的关联核算维度
                            getPageCache().remove("fassts");
                            if ((allAsstTypeID != null) && (allAsstTypeID.size() > 0)
                                && StringUtils.isNotBlank(fassts)) {
                                VchTplAsst vchTplAsst = (VchTplAsst)SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
                                map = fillFieldAsst(allAsstTypeID, vchTplAsst, newFasstdesc, newFassts, newVchLists,
                                    newVchSourceLists, newVchTplAsst);
                            }
                            if (map.size() > 0) {
                                newFasstdesc = map.get("fasstdesc");
                                newFassts = map.get("fassts");
                                this.getModel().setValue("fassts", newFassts, row);
                                if (StringUtils.isNotBlank(newFasstdesc)) {
                                    this.getModel().setValue("fasstdesc",
                                        newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
                                }
                            }
                        } else if (row > 0 && "conditionexp".equalsIgnoreCase(sourceType)
                            && "true".equals(isAdd)) { // 条件表达式取自上一行的关联核算维度
                            // 1、循环找到取值表达式行，将核算维度的汇总描述和关联核算维度对象拼接作为条件表达式行的核算维度描述和关联核算维度值
                            for (int i = row - 1; i >= 0 && allAsstTypeID.size() != 0; i--) { // 取到取值表达式行就可以结束循环
                                if (i == row) {
                                    this.getModel().setValue("fasstdesc", "", row);
                                }
                                String allAsstTypeIDCache = getPageCache().get("vch" + i);
                                if (StringUtils.isNotBlank(allAsstTypeIDCache)) {
                                    @SuppressWarnings("unchecked")
                                    Set<String> allAsstTypeIDSet =
                                        (Set<String>)SerializationUtils.fromJsonString(allAsstTypeIDCache, Set.class);
                                    // 赋值条件表达式的取值表达式的关联核算维度值
                                    if (allAsstTypeIDSet != null & allAsstTypeIDSet.size() > 0) {
                                        String fassts = (String)model.getValue("fassts", i);
                                        if (StringUtils.isNotBlank(fassts)) {
                                            VchTplAsst vchTplAsst = (VchTplAsst)SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
                                            Set<String> result = new HashSet<String>();
                                            result.addAll(allAsstTypeID);
                                            result.retainAll(allAsstTypeIDSet);
                                            // 取交集
                                            map = fillFieldAsst(result, vchTplAsst, newFasstdesc, newFassts, newVchLists,
                                                newVchSourceLists, newVchTplAsst);
                                            allAsstTypeID.removeAll(result); // 去掉已取到的核算维度
                                            if (map.size() > 0) {
                                                newFasstdesc = map.get("fasstdesc");
                                                newFassts = map.get("fassts");
                                                this.getModel().setValue("fassts", newFassts, row);
                                                if (StringUtils.isNotBlank(newFasstdesc)) {
                                                    this.getModel().setValue("fasstdesc",
                                                        newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            model.setValue("fassts", "", row);
                            model.setValue("fasstdesc", "", row);
                        }
                    }
                    // 预设摘要
                    String json_ex =
                        "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"{edescription}\\\",\\\"exprTran\\\":\\\"{摘要}\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"{摘要}\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":false,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"{摘要}\\\"},\\\"exprDesc\\\":\\\"{摘要}\\\"}\",\"formId\":\"ai_expression-fexplanationdesc\"}";

                    retData =
                        (VchReturnData)SerializationUtils.fromJsonString(json_ex, VchReturnData.class);
                    VchTplExpression filterObj =
                        (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("fexplanation", filterObj.getExpression(), row);
                    String desp = filterObj.getDescription().toString();
                    if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                        desp = filterObj.getExprTran();
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        desp = "";
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    }
                    this.getModel().setValue("fexplanationdesc", desp, row);

                    // 预设到期日
                    String json_ed =
                        "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"items\\\":[{\\\"pkValue\\\":0,\\\"fieldExp\\\":{\\\"expression\\\":\\\"expiredate\\\",\\\"exprTran\\\":\\\"到期日\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":false,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"到期日\\\"},\\\"exprDesc\\\":\\\"到期日\\\"},\\\"filterSet\\\":{\\\"exprTran\\\":\\\"\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":true,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"\\\"}}}],\\\"exp\\\":\\\"\\\",\\\"dateName\\\":\\\"\\\",\\\"singleField\\\":\\\"expiredate\\\",\\\"descriptionString\\\":\\\"到期日\\\"}\",\"formId\":\"ai_formulafilterset-expiredatedesc\"}";

                    retData = (VchReturnData)SerializationUtils.fromJsonString(json_ed, VchReturnData.class);
                    VchExpireDate expireDate =
                        (VchExpireDate)SerializationUtils.fromJsonString(retData.getDataStr(), VchExpireDate.class);
                    if (expireDate.getItems().size() == 0) {
                        this.getModel().setValue("expiredate", "", row);
                        this.getModel().setValue("expiredatedesc", "", row);
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        String description = expireDate.getDescriptionString();
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                        this.getModel().setValue("expiredate", retData.getDataStr(), row);
                        this.getModel().setValue("expiredatedesc", description, row);
                    }

                    // 预设现金流量值
                    String json_ms =
                        "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"exp\\\",\\\"constid\\\":0,\\\"fieldmappingid\\\":0,\\\"description\\\":\\\"id\\\",\\\"exp\\\":\\\"maincfitem.id\\\",\\\"cashFName\\\":\\\"id\\\",\\\"suppcfitemid\\\":0,\\\"suppcfid\\\":0,\\\"supmappingid\\\":0,\\\"supexp\\\":\\\"suppcfitem.id\\\",\\\"supCashName\\\":\\\"id\\\",\\\"supdescription\\\":\\\"id\\\",\\\"vchMainDataMapping\\\":[],\\\"vchSupDataMapping\\\":[]}\",\"formId\":\"ai_cashflowitem-cashflowdesc\"}";

                    retData =
                        (VchReturnData)SerializationUtils.fromJsonString(json_ms, VchReturnData.class);
                    VchTplCashflow cashflow =
                        (VchTplCashflow)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplCashflow.class);
                    this.getModel().setValue("cashflowvalue", retData.getDataStr(), row);
                    String str = StringUtils.isEmpty(cashflow.getDescription()) ? cashflow.getSupdescription()
                        : StringUtils.isEmpty(cashflow.getSupdescription()) ? cashflow.getDescription()
                            : cashflow.getDescription() + "," + cashflow.getSupdescription();
                    this.getModel().setValue("cashflowdesc", str, row);
                    if (StringUtils.isEmpty(str)) {
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    }

                    // 预设外币币别
                    this.getModel().setValue("foricurrency", "currency", row);

                    // 预设汇率类型
                    String json_hl =
                        "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"field\\\",\\\"fix\\\":\\\"\\\",\\\"exp\\\":\\\"localrate\\\",\\\"name\\\":\\\"汇率\\\"}\",\"formId\":\"ai_vchtemplate_rate-fratedesc\"}";

                    retData = (VchReturnData)SerializationUtils.fromJsonString(json_hl, VchReturnData.class);
                    VchTplRate vchTplRate =
                        (VchTplRate)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
                    // No row index is given, so these writes go to the current row.
                    this.getModel().setValue("fratedesc", vchTplRate.getName());
                    this.getModel().setValue("fratenew", retData.getDataStr());
                    if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
                        String currency = (String)this.getModel().getValue("foricurrency", row);
                        if (!"@bookCurrencyID".equals(currency) && "1".equals(vchTplRate.getFix())) {
                            IsPropertyChanged = Boolean.FALSE;
                            this.getView()
                                .showTipNotification(
                                    ResManager.loadKDString(
                                        "凭证模板设置币种为单据币种时，汇率类型只能选择“单据汇率”或“账簿默认汇率。”",
                                        "VchTemplateEdit_5", "fi-ai-formplugin", new Object[] {}));
                            this.getModel().setValue("frate", null, row);
                            this.getModel().setValue("fratenew", null, row);
                            this.getModel().setValue("fratedesc", null, row);
                            IsPropertyChanged = Boolean.TRUE;
                        }
                    }
                    if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    }

                    // 预设原币借方
                    String json_or =
                        "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"debitori\\\",\\\"exprTran\\\":\\\"原币借方\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"原币借方\\\"},\\\"exprDesc\\\":\\\"原币借方\\\"}\",\"formId\":\"ai_expression-foriamountdesc\"}";

                    retData = (VchReturnData)SerializationUtils.fromJsonString(json_or, VchReturnData.class);
                    filterObj =
                        (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("foriamount", filterObj.getExpression(), row);
                    desp = filterObj.getDescription().toString();
                    if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                        desp = filterObj.getExprTran();
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        desp = "";
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    }
                    this.getModel().setValue("foriamountdesc", desp, row);

                    // 预设借方
                    String json_lo =
                        "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"debitlocal\\\",\\\"exprTran\\\":\\\"借方\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"借方\\\"},\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"借方\\\"},\\\"exprDesc\\\":\\\"借方\\\"}\",\"formId\":\"ai_expression-flocalamountdesc\"}";

                    retData = (VchReturnData)SerializationUtils.fromJsonString(json_lo, VchReturnData.class);
                    filterObj =
                        (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("flocalamount", filterObj.getExpression(), row);
                    desp = filterObj.getDescription().toString();
                    if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                        desp = filterObj.getExprTran();
                        EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    } else {
                        desp = "";
                        EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                    }
                    this.getModel().setValue("flocalamountdesc", desp, row);
                }
            } catch (Exception e) {
                logger.info("--DAP--VchtemplateEdit.PreSetVoucher:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    /**
     * 清除数据
     */
    private void clearData(int row) {
        // Resets a row's settings before the new owner's presets are applied. It clears the
        // account, explanation, auxiliary, expiry, cash-flow and amount fields, and sets the book
        // currency and a fixed rate of 1. Errors are logged and ignored.
        try {
            this.getModel().setValue("faccountdesc", "", row);
            this.getModel().setValue("faccounts", "", row);
            this.getModel().setValue("fexplanationdesc", "", row);
            this.getModel().setValue("fexplanation", "", row);
            this.getModel().setValue("fasstdesc", "", row);
            this.getModel().setValue("fassts", "", row);
            this.getModel().setValue("expiredatedesc", "", row);
            this.getModel().setValue("expiredate", "", row);
            this.getModel().setValue("cashflowdesc", "", row);
            this.getModel().setValue("cashflowvalue", "", row);
            this.getModel().setValue("mainfasstdesc", "", row);
            this.getModel().setValue("mainfassts", "", row);
            this.getModel().setValue("foriamountdesc", "", row);
            this.getModel().setValue("foriamount", "", row);
            this.getModel().setValue("flocalamountdesc", "", row);
            this.getModel().setValue("flocalamount", "", row);
            this.getModel().setValue("foricurrency", "@bookCurrencyID", row);

            String json =
                "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"fix\\\",\\\"fix\\\":\\\"1\\\",\\\"exp\\\":\\\"\\\",\\\"name\\\":\\\"1\\\"}\",\"formId\":\"ai_vchtemplate_rate-fratedesc\"}";

            VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(json, VchReturnData.class);
            VchTplRate vchTplRate =
                (VchTplRate)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
            this.getModel().setValue("fratedesc", vchTplRate.getName());
            this.getModel().setValue("fratenew", retData.getDataStr());
            if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
                String currency = (String)this.getModel().getValue("foricurrency", row);
                // The currency was set to the book currency just above, so this check doesn't
                // reject the rate.
                if (!"@bookCurrencyID".equals(currency) && "1".equals(vchTplRate.getFix())) {
                    IsPropertyChanged = Boolean.FALSE;
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型只能选择“单据汇率”或“账簿默认汇率。”",
                                "VchTemplateEdit_5", "fi-ai-formplugin", new Object[] {}));
                    this.getModel().setValue("frate", null, row);
                    this.getModel().setValue("fratenew", null, row);
                    this.getModel().setValue("fratedesc", null, row);
                    IsPropertyChanged = Boolean.TRUE;
                }
            }
            String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
            if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
                EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
            } else {
                EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
            }
        } catch (Exception e) {
            logger.info("--DAP--VchtemplateEdit.PreSetVoucher:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

}
