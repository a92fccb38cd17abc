/*
 * Holds the mutable state of one voucher-generation task: the account book, source bill, source
 * entity type, template, the parent build context, and many maps that callers read and fill as
 * caches through the getters. Each collection getter returns the live field, so every caller
 * shares and changes the same map or list, while a setter replaces it outright. Four setters do
 * work instead of storing an argument: setShowInfo, setEnableBizVoucherByOrg, setEnableBizVoucher
 * and setVoucherByAcct query configuration or system parameters and keep a Boolean, and the
 * matching getters return false until those setters run. The template name comes from an
 * IGetTplName strategy that setTemplate swaps. The function library is built lazily on the first
 * getFuncLib call. The class does no synchronization of its own; the lock object is only stored
 * and returned.
 */
package kd.fi.ai.mservice.builder.context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.builder.plugin.events.PlugCustField;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.function.Function;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.GLUtil;

public class SingleTaskContext implements ISingleTaskContext {

    private String taskId; // 任务Id
    private AcctBookInfo book; // 账簿
    private SourceBillInfo sourceBill; // 源单
    private MainEntityType srcEntityType; // 源单实体类型
    private VCHTemplate template; // 凭证模板
    private IBuildVchContext buildVchContext; // 上下文

    /**
     * Starts empty rather than null, so callers can add ids without a null check unless
     * setSrcBillIds passes null.
     */
    private List<Object> srcBillIds = new ArrayList<Object>(); // 源单Id集合
    private List<Long> histBizVchIds = new ArrayList<Long>(); // 历史业务凭证Id集合
    private Map<String, PlugCustEntity> custEntities = new HashMap<String, PlugCustEntity>(); // 插件定义的自定义实体
    private Map<String, PlugCustField> custFields = new HashMap<String, PlugCustField>(); // 插件定义的自定义字段
    /**
     * Keyed by an Object id; the same map is shared with callers through getAttachmentCount.
     */
    private Map<Object, Integer> attachmentCount = new HashMap<Object, Integer>(); // 凭证附件数量

    /**
     * Stays null until setAttachmentType is called; no default is applied.
     */
    private String attachmentType;
    private Map<String, MainEntityType> baseDateEntityTypeCache = new HashMap<String, MainEntityType>(); // 基础资料实体类型缓存

    private Map<String, Boolean> treeEntityMap = new HashMap<String, Boolean>(); // 树形实体缓存

    /**
     * addBatchFunVars registers keys with null values, and getBatchFunValues hands out this same
     * map so the values can be filled in place.
     */
    private Map<Function, Object> batchFunValues = new HashMap<Function, Object>(); // 批量取值函数集合

    /**
     * The initial capacity of 4 only sizes the map. There is no setter, so this one map lives as
     * long as the context.
     */
    private Map<String, Map<Object, Object>> assItemMasterIDs = new HashMap<String, Map<Object, Object>>(4); // 辅助项的ID，基础资料的id

    /**
     * Shared through getDulipyCustomkeyCol as a live set; a HashSet keeps each key at most once.
     */
    private Set<String> dulipycustomkey = new HashSet<String>(); // 自定义项相同的key

    private Map<String, DynamicObject> vchCreator = new HashMap<String, DynamicObject>(); // 制单人缓存

    private Map<Long, String> cfNumberCache = new HashMap<Long, String>(); // 现金项目缓存

    private Map<String, Boolean> reCache = new HashMap<String, Boolean>(); // 重编缓存

    private Map<String, Boolean> asstMap = new HashMap<String, Boolean>(); // 条件辅助过滤表

    /**
     * Defaults to false, so logging output stays off until setShowInfo runs its configuration
     * queries.
     */
    private Boolean isShowInfo = false;// 是否输出日志信息

    private String opr = null;// 操作方式

    private String buildType = null;// 生成方式

    private Map<String, Map<String, Object>> customKey = new HashMap<String, Map<String, Object>>(); // 自定义项

    /**
     * Null until setGroupEntryName is called.
     */
    private String groupEntryName=null;
    
    @Override
    public String getGroupEntryName() {
		return groupEntryName;
	}

	@Override
	public void setGroupEntryName(String groupEntryName) {
		this.groupEntryName = groupEntryName;
	}

	/**
	 * Returns the entryIds field declared further down. Field initializers run in declaration
	 * order before any constructor body, so this is an empty list, not null, unless setEntryIds
	 * was given null.
	 */
	@Override
	public List<Long> getEntryIds(){
    	return this.entryIds;
    }
    
    public void setEntryIds(List<Long> entryIds) {
    	this.entryIds=entryIds;
    }

	/**
	 * Null until setReOper is called.
	 */
	private String reOper=null;// 相关性操作类型

    /**
     * The capacity 8 is a sizing hint only. The list is returned live, so locks that callers add
     * are held here until they remove them.
     */
    private List<IShareLock> reBillLock = new ArrayList<IShareLock>(8); // 重做单据锁

    private GenVoucherMemoryMergeTask gvMemory;
    
	/**
	 * Maps a Long id to its loaded record; it starts empty and is filled by callers through
	 * getBooktypeCache.
	 */
	private Map<Long, DynamicObject> booktypeCache = new HashMap<Long, DynamicObject>(); // 当前所有账簿类型缓存

    /**
     * Both flags default to false and change only through setEnableBizVoucherByOrg and
     * setEnableBizVoucher, which read system parameters.
     */
    private Boolean isEnableBizVoucherByOrg = false;// 组织启用业务凭证
    private Boolean isEnableBizVoucher = false;// 启用业务凭证
    /**
     * The parameter key that setVoucherByAcct reads from the GL parameters.
     */
    private static final String ISVOUCHERBYACCT="isvoucherbyacct";
	/**
	 * Defaults to false until setVoucherByAcct reads the parameter for an org.
	 */
	private Boolean isVoucherByAcctFlag = false;// 区分核算维度下余额
	
    /**
     * Filled by callers through the live getter; this class never writes to it.
     */
    private Map<String, Boolean> isNeedGetValueByBizasst = new HashMap<String, Boolean>();

    /**
     * This class only stores and returns the object; any locking on it is left to callers.
     */
    private Object lock;

    /**
     * Keyed by a String; it is exposed live through getVchTypeNameOrgCache.
     */
    private Map<String, DynamicObject> vchTypeNameOrgCache = new HashMap<String, DynamicObject>(); // 账簿凭证类型缓存

    private Map<Object, Integer> attachs = new HashMap<Object, Integer>();// 附件

    /**
     * Initialized to an empty list, so getEntryIds does not return null by default.
     */
    private List<Long> entryIds = new ArrayList<Long>();

//缓存当前凭证字类型
    public Map<Long, DynamicObject> getVchTypeCache() {
		return vchTypeCache;
	}

	public void setVchTypeCache(Map<Long, DynamicObject> vchTypeCache) {
		this.vchTypeCache = vchTypeCache;
	}

	public Map<String, DynamicObject> getVchTypeNameOrgCache() {
		return vchTypeNameOrgCache;
	}

	public void setVchTypeNameOrgCache(Map<String, DynamicObject> vchTypeNameOrgCache) {
		this.vchTypeNameOrgCache = vchTypeNameOrgCache;
	}

	/**
	 * Null until setTemplateEntityName is called.
	 */
	private String templateEntityName = null; //模板凭证分录存在树形的合计行

    /**
     * Exposed live through getCommonAndSourceFieldcol; setCommonAndSourceFieldcol replaces the
     * whole map.
     */
    private Map<String, String> commonAndSourceFieldcol = new HashMap<String, String>(); //多币别的字段不汇总，单独取每行记录的值

    private Map<Long, DynamicObject> vchTypeCache = new HashMap<Long, DynamicObject>(); // 当前凭证字类型缓存

    private Map<Long, DynamicObject> asstmaptypeCache = new HashMap<Long, DynamicObject>(); // 当前账簿类型对应辅助账簿类型缓存

    private Map<Long, DynamicObject> periodCache = new HashMap<Long, DynamicObject>(); // 当前所有会计期间缓存

    private Map<Long, DynamicObject> orgCache = new HashMap<Long, DynamicObject>(); // 当前所有组织缓存

    private Map<String, FlexProperty> flexProps = new HashMap<String, FlexProperty>(); // 自定义项缓存

    /**
     * Maps one Date to another and is exposed live through getShortDataCache; it starts empty.
     */
    private Map<Date, Date> shortDataCache = new HashMap<Date, Date>(); // 压缩凭证账期缓存

    /**
     * Marked transient, so Java serialization skips it and it comes back null.
     */
    private transient BuildVchPlugProxy plugProxy; // 插件代理

    /**
     * The default strategy returns an empty string, so getTemplateName works before setTemplate is
     * ever called.
     */
    private IGetTplName getTplName = new IGetTplName() {
        @Override
        public String GetName(VCHTemplate tpl) {
            return "";
        }
    };

    /**
     * Null until the first getFuncLib call builds it, or until setFuncLib supplies one.
     */
    private FunctionManage funcLib; // 函数定义集合

    @Override
    public List<IShareLock> getReBillLock()
    {
        return reBillLock;
    }

    public void setReBillLock(List<IShareLock> reBillLock)
    {
        this.reBillLock = reBillLock;
    }

    @Override
    public Map<String, Boolean> getReCompileCache()
    {
        return reCache;
    }

    public void setReCompileCache(Map<String, Boolean> reCache)
    {
        this.reCache = reCache;
    }

    @Override
    public Map<Long, String> getCfItemNumberCache()
    {
        return cfNumberCache;
    }

    public void setCfItemNumberCache(Map<Long, String> cfCache)
    {
        this.cfNumberCache = cfCache;
    }

    public Map<String, DynamicObject> getCacheCreator()
    {
        return vchCreator;
    }

    public void setCacheCreator(Map<String, DynamicObject> vchCreator)
    {
        this.vchCreator = vchCreator;
    }

    @Override
    public AcctBookInfo getBookInfo()
    {
        return book;
    }

    @Override
    public IBuildVchContext getBuildVchContext()
    {
        return buildVchContext;
    }

    @Override
    public List<Long> getHistBizVchIds()
    {
        return histBizVchIds;
    }

    @Override
    public SourceBillInfo getSourceBill()
    {
        return sourceBill;
    }

    @Override
    public MainEntityType getSrcEntityType()
    {
        return srcEntityType;
    }

    @Override
    public List<Object> getSrcBillIds()
    {
        return srcBillIds;
    }

    @Override
    public String getTaskId()
    {
        return taskId;
    }

    @Override
    public VCHTemplate getTemplate()
    {
        return template;
    }

    @Override
    public String getTemplateName()
    {
        // Passes the current template to the strategy. After setTemplate(null) this gives "".
        // After a non-null template it gives the template's description as a string.
        return getTplName.GetName(template);
    }

    @Override
    public BuildVchPlugProxy getPlugProxy()
    {
        return plugProxy;
    }

    @Override
    public void setBookInfo(AcctBookInfo book)
    {
        this.book = book;
    }

    @Override
    public void setBuildVchContext(IBuildVchContext buildVchContext)
    {
        this.buildVchContext = buildVchContext;
    }

    public void setHistBizVchIds(List<Long> bizVoucherIds)
    {
        this.histBizVchIds = bizVoucherIds;
    }

    @Override
    public void setSourceBill(SourceBillInfo sourceBill)
    {
        this.sourceBill = sourceBill;
    }

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType)
    {
        this.srcEntityType = srcEntityType;
    }

    public void setSrcBillIds(List<Object> billIds)
    {
        this.srcBillIds = billIds;
    }

    @Override
    public void setTaskId(String taskId)
    {
        this.taskId = taskId;
    }

    @Override
    public void setTemplate(VCHTemplate template)
    {
        this.template = template;
        // Picks the strategy once per assignment, so getTemplateName does not branch on null each
        // time it is called. The strategy reads the template it is passed, which is always the
        // field at call time.
        if (template == null)
        {
            getTplName = new IGetTplName() {
                @Override
                public String GetName(VCHTemplate tpl) {
                    return "";
                }
            };
        }
        else
        {
            getTplName = new IGetTplName() {
                @Override
                public String GetName(VCHTemplate tpl) {
                    return tpl.getDescription().toString();
                }
            };
        }
    }

    @Override
    public Map<String, PlugCustEntity> getCustEntities()
    {
        return custEntities;
    }

    public void setCustEntities(Map<String, PlugCustEntity> custEntities)
    {
        this.custEntities = custEntities;
    }

    @Override
    public Map<String, PlugCustField> getCustFields()
    {
        return custFields;
    }

    public void setCustFields(Map<String, PlugCustField> custFields)
    {
        this.custFields = custFields;
    }

    @Override
    public void setPlugProxy(BuildVchPlugProxy plugProxy)
    {
        this.plugProxy = plugProxy;
    }

    @Override
    public FunctionManage getFuncLib()
    {
        // Lazy initialization: the library is built from DapFunctionTypes on the first call and
        // reused after that. Setting it to null through setFuncLib makes the next call build it
        // again.
        if (funcLib == null)
        {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcLib = FunctionManage.get(functionTypes);
        }
        return funcLib;
    }

    public void setFuncLib(FunctionManage funcLib)
    {
        this.funcLib = funcLib;
    }

    public Map<Long, DynamicObject> getAsstmaptypeCache()
    {
        return asstmaptypeCache;
    }

    public void setAsstmaptypeCache(Map<Long, DynamicObject> asstmaptypeCache)
    {
        this.asstmaptypeCache = asstmaptypeCache;
    }

    public Map<Long, DynamicObject> getPeriodCache()
    {
        return periodCache;
    }

    public void setPeriodCache(Map<Long, DynamicObject> periodCache)
    {
        this.periodCache = periodCache;
    }

    public Map<Long, DynamicObject> getOrgCache()
    {
        return orgCache;
    }

    public void setOrgCache(Map<Long, DynamicObject> orgCache)
    {
        this.orgCache = orgCache;
    }

    @Override
    public Map<Object, Integer> getAttachmentCount()
    {
        return attachmentCount;
    }

    public void setAttachmentCount(Map<Object, Integer> attachmentCount)
    {
        this.attachmentCount = attachmentCount;
    }

    @Override
    public Map<Object, Integer> getAttachs()
    {
        return attachs;
    }

    @Override
    public void setAttachs(Map<Object, Integer> attachs)
    {
        this.attachs = attachs;
    }

    @Override
    public Map<String, MainEntityType> getBaseDateEntityTypeCache()
    {
        return baseDateEntityTypeCache;
    }

    public void setBaseDateEntityTypeCache(Map<String, MainEntityType> baseDateEntityTypeCache)
    {
        this.baseDateEntityTypeCache = baseDateEntityTypeCache;
    }

    @Override
    public Map<String, Boolean> getTreeEntityMap()
    {
        return treeEntityMap;
    }

    public void setTreeEntityMap(Map<String, Boolean> treeEntityMap)
    {
        this.treeEntityMap = treeEntityMap;
    }

    @Override
    public void addBatchFunVars(Set<Function> params)
    {
        // Each function is put with a null value. A function already in the map has its stored
        // value overwritten with null. A Set argument holds no duplicates within one call.
        for (Function fc : params)
        {
            batchFunValues.put(fc, null);
        }
    }

    @Override
    public Map<Function, Object> getBatchFunValues()
    {
        return batchFunValues;
    }

    public Map<String, Boolean> getAsstConditionCache()
    {
        return asstMap;
    }

    public void setAsstConditionCache(Map<String, Boolean> asstMap)
    {
        this.asstMap = asstMap;
    }

    @Override
    public Map<String, FlexProperty> getFlexProps()
    {
        return flexProps;
    }

    public void setFlexProps(Map<String, FlexProperty> flexProps)
    {
        this.flexProps = flexProps;
    }

    @Override
    public Map<Date, Date> getShortDataCache()
    {
        // Returns the live map, so entries that callers add are kept for later lookups in this
        // context.
        return shortDataCache;
    }

    public void setShortDataCache(Map<Date, Date> shortDataCache)
    {
        this.shortDataCache = shortDataCache;
    }

    @Override
    public Boolean getShowInfo()
    {
        return isShowInfo;
    }

    @Override
    public void setShowInfo(Long org, Long bookid)
    {
        // Two existence checks on ai_dapconfig_snp. The first looks for a row that enables the
        // logger for all orgs. The second looks for a row for this org with the logger enabled.
        QFilter qfo = new QFilter("allorgopen", "=", '1');
        QFilter qfs = new QFilter("openlogger", "=", '1');
        boolean isallorg = QueryServiceHelper.exists("ai_dapconfig_snp", new QFilter[] { qfo, qfs });
        QFilter qft = new QFilter("org", "=", org);
        boolean isorgopen = QueryServiceHelper.exists("ai_dapconfig_snp", new QFilter[] { qft, qfs });
        // Either match turns logging on. For example, a row for org 100 with openlogger '1' gives
        // true for org 100, while an all-org row gives true for every org.
        isShowInfo = isallorg || isorgopen;
    }

    @Override
    public String getOpr()
    {
        return opr;
    }

    @Override
    public void setOpr(String opr)
    {
        this.opr = opr;
    }

    @Override
    public String getBuildType()
    {
        return buildType;
    }

    @Override
    public void setBuildType(String buildType)
    {
        this.buildType = buildType;
    }

    @Override
    public Map<String, Map<String, Object>> getCustomKey()
    {
        return customKey;
    }

    @Override
    public void setCustomKey(Map<String, Map<String, Object>> customKey)
    {
        this.customKey = customKey;
    }

    @Override
    public String getReOper()
    {
        return reOper;
    }

    @Override
    public void setReOper(String reOper)
    {
        this.reOper = reOper;
    }

    public Map<Long, DynamicObject> getBooktypeCache()
    {
        return booktypeCache;
    }

    public void setBooktypeCache(Map<Long, DynamicObject> booktypeCache)
    {
        this.booktypeCache = booktypeCache;
    }

    @Override
    public Boolean isEnableBizVoucherByOrg()
    {
        return isEnableBizVoucherByOrg;
    }

    @Override
    public void setEnableBizVoucherByOrg(Long orgId)
    {
        // Reads the org-level system parameter and keeps the result; isEnableBizVoucherByOrg
        // returns false until this runs.
        isEnableBizVoucherByOrg = DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(orgId);
    }

    public Boolean isEnableBizVoucher()
    {
        return isEnableBizVoucher;
    }

    @Override
    public void setEnableBizVoucher()
    {
        // Same as setEnableBizVoucherByOrg but reads the parameter with no org, and caches it for
        // isEnableBizVoucher.
        isEnableBizVoucher = DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam();
    }

    @Override
    public Map<String, Boolean> getIsNeedGetValueByBizasst()
    {
        return isNeedGetValueByBizasst;
    }

    public void setIsNeedGetValueByBizasst(Map<String, Boolean> isNeedGetValueByBizasst)
    {
        this.isNeedGetValueByBizasst = isNeedGetValueByBizasst;
    }

    @Override
    public void setAttachmentType(String attachmentType){
        this.attachmentType=attachmentType;
    }

    @Override
    public String getAttachmentType(){
        return this.attachmentType;
    }

    @Override
    public Boolean isVoucherByAcct()
    {
        return isVoucherByAcctFlag;
    }
    @Override
    public void setVoucherByAcct(Long orgId)
    {
        // Reads the boolean GL parameter isvoucherbyacct for the org, falling back to false when
        // the parameter does not give a value.
        isVoucherByAcctFlag  = GLUtil.getBooleanParam(ISVOUCHERBYACCT, orgId, false);
    }
    @Override
    public Object getLock() {
        return lock;
    }

    @Override
    public void setLock(Object lock) {
        this.lock = lock;
    }

    @Override
    public String getTemplateEntityName()
    {
        return templateEntityName;
    }
    @Override
    public  void setTemplateEntityName(String entityNumber)
    {
        this.templateEntityName = entityNumber;
    }

    @Override
    public Map<String, String> getCommonAndSourceFieldcol() {
        return commonAndSourceFieldcol;
    }

    @Override
    public void setCommonAndSourceFieldcol(Map<String, String> commonSourceFieldcol) {
        this.commonAndSourceFieldcol = commonSourceFieldcol;
    }

    /**
     * Has no setter, so callers fill and read this one map in place, keyed first by a String and
     * then by id.
     */
    @Override
    public Map<String, Map<Object, Object>> getAssItemMasterIDs() {
        return assItemMasterIDs;
    }

    @Override
    public GenVoucherMemoryMergeTask getGenVoucherMemoryMergeTask() {
        // Null until setGenVoucherMemoryMergeTask is called.
        return gvMemory;


    }

    @Override
    public void setGenVoucherMemoryMergeTask(GenVoucherMemoryMergeTask gm) {
        this.gvMemory = gm;
    }

    @Override
    public Set<String> getDulipyCustomkeyCol() {
        return dulipycustomkey;
    }

    public void setDulipyCustomkeyCol(Set<String> dulipycustomkey) {
        this.dulipycustomkey = dulipycustomkey;
    }
}
