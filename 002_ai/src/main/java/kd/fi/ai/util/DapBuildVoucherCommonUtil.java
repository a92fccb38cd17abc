/*
 * Reads the per-organization and global settings that control business voucher generation. It
 * caches metadata lookups for bills and base data, and builds string keys that tell voucher
 * records apart. The list of open organizations is kept in a distributed cache as a JSON array of
 * id strings. When that entry is absent, the list is rebuilt from the organization structure table
 * and one batch parameter load. getPermissionOpenOrgList narrows that list to the organizations
 * the user may view. getCustomKey fills requested voucher fields into a per-bill parameter map and
 * joins the configured ones by position, while getAllCustomKeyForTask builds hyphen-joined keys
 * from stored tracker rows.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;

public class DapBuildVoucherCommonUtil {
	/**
	 * Passed as the first argument of every query in this class.
	 */
	private final static String algoKey = "kd.fi.ai.util.DapBuildVoucherCommonUtil";
	private static final String ISBIZVOUCHER = "isbizvoucher";
	private static final String BIZVOUCHERDATE = "bizvoucherdate";
	private static final String OPEN_ORGBIZVOUCHER = "openorgbizvoucher";
	private static Log logger = LogFactory.getLog(DapBuildVoucherCommonUtil.class);

	/**
	 * 获取当前业务单元上是否已经开启生成业务凭证
	 * @param orgId
	 * @return
	 */
	public static Boolean getEnableBizVoucherSystemParam(Long orgId) {
		Object isbizvoucher = SystemParamServiceHelper.loadAppParameterFromCache(
				new AppParam("83bfebc8000017ac","10",orgId,0L),ISBIZVOUCHER);
		// A parameter that was never set comes back null and is read as false.
		return isbizvoucher != null ? (Boolean) isbizvoucher : false;
	}

	/**
	 * 获取全局上是否已经开启生成业务凭证
	 * @return
	 */
	public static Boolean getEnableBizVoucherSystemParam(){
		// Delegates the global switch to the platform extension class of the same name.
		return kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam();
	}

	/**
	 * 获取当前用户有权限查看的已启用业务凭证的业务单元id
	 * @return
	 */
	public static List<Long> getPermissionOpenOrgList(){		
		// Organizations where the current user may view ai_bizvoucher; the filter below keeps only
		// those also in the open list, preserving this list's order.
		List<Long> acctOrgPkList = AccSysUtil.getAcctOrgPkList("ai_bizvoucher", true, PermissonType.VIEW);
		logger.info("xxx acctOrgPkList result：{}", acctOrgPkList);
		List<Long> openOrgList = getOpenBizVoucherOrgList();
		return acctOrgPkList.stream().filter(openOrgList::contains).collect(Collectors.toList());
	}

	/**
	 * 获取当前环境已经开启生成业务凭证的业务单元id
	 * @return
	 */
	public static List<Long> getOpenBizVoucherOrgList(){
		List<Long> result = new ArrayList<>();
		List<String> resultStr = new ArrayList<>();
		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.ISBIZVOUCHER);
		// A cache hit skips the table query and parameter load entirely, so the result is whatever
		// was computed when the entry was last written.
		String json =distributeCache.get(OPEN_ORGBIZVOUCHER);
		if(json != null){
			// Ids are cached as strings and converted back with Long.valueOf, e.g. ["100","205"]
			// gives [100, 205].
			List<String> cacheResult = (List<String>) SerializationUtils.fromJsonString(json,List.class);
			for (int i = 0; i < cacheResult.size(); i++) {
				result.add(Long.valueOf(cacheResult.get(i)));
			}
			return result;
		}
		// Collects every organization id in structure view 10; the batch parameter load below runs
		// over exactly these ids.
		String sql = "select forgid from T_ORG_Structure where FViewID = 10";
		List<Long> orgIds = new ArrayList<>(16);
		try (DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("sys"), sql)) {
			for (Row row : queryDataSet) {
				Long id = row.getLong("forgid");
				orgIds.add(id);
			}
		}
		long start = System.currentTimeMillis();
		logger.info("xxx from T_ORG_Structure where FViewID = 10: size:{}",orgIds.size());
		// One batch call replaces a parameter load per organization; the AppParam carries org 0
		// here while the real ids travel in the list.
		Map<String, Map<String, Object>> allSystemParams = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(
				new AppParam("83bfebc8000017ac", "10", 0L, 0L), orgIds);
		for (Long id : orgIds) {
			// The batch result is looked up by the id's string form.
			Map<String, Object> params = allSystemParams.get(id.toString());
			Object isBizVoucher = params.get(ISBIZVOUCHER);
			// A missing isbizvoucher counts as not enabled; enabled ids are kept both as Long and
			// as String, the latter only for caching.
			boolean flag = isBizVoucher != null ? (Boolean) isBizVoucher : false;
			if (flag) {
				result.add(id);
				resultStr.add(String.valueOf(id));
			}
		}
		long end = System.currentTimeMillis();
		logger.info("xxx allSystemParams end-strat :{}，result：{}",end-start,result);
		// The list is written even when empty, because an empty list serializes to a non-null JSON
		// array and later calls then take the cache path.
		distributeCache.put(OPEN_ORGBIZVOUCHER,SerializationUtils.toJsonString(resultStr));
		return result;
	}
	public static Date getDateBizVoucherSystemParam(Long orgId){
		// Returns null when bizvoucherdate is unset for the org, otherwise the stored value cast
		// to Date.
		Object bizvoucherdate = SystemParamServiceHelper.getSystemParameter(null,"83bfebc8000017ac","10",orgId,BIZVOUCHERDATE);
		if(null != bizvoucherdate){
			return (Date)bizvoucherdate;
		}else {
			return null;
		}
	}
	/**
	 * Returns the name of the bill-number field, defaulting to "billno" when no metadata exists;
	 * the result, default included, is stored in ThreadCache under the bill type so later calls on
	 * the same thread skip the metadata lookup.
	 */
	public static String getBillNoFormBill(String billtype){
		String billno = "billno";
		if(ThreadCache.exists(billtype)){
			billno = (String) ThreadCache.get(billtype);
		}else{
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billtype);
			if(dataEntityType != null){
				BillEntityType bnt = (BillEntityType)dataEntityType;
				billno = bnt.getBillNo();
			}
			ThreadCache.put(billtype,billno);
		}

		return billno;
	}
	/**
	 * Maps "number" and "name" to the base data entity's property names; an entity without
	 * metadata yields an empty map. The map is cached per thread as JSON and parsed again on each
	 * later call, so every caller gets a separate map instance.
	 */
	public static Map<String,String> getBaseDataProp(String basedataType){
		Map<String,String> propCol = new HashMap<>(8);
		if(ThreadCache.exists(basedataType)){
			String info = (String) ThreadCache.get(basedataType);
			propCol = (Map<String,String>)SerializationUtils.fromJsonString(info,Map.class);
		}else{
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(basedataType);
			if(dataEntityType != null){
				BasedataEntityType bnt = (BasedataEntityType)dataEntityType;
				String numberProperty = bnt.getNumberProperty();
				String nameProperty = bnt.getNameProperty();
				propCol.put("number",numberProperty);
				propCol.put("name",nameProperty);
			}
			ThreadCache.put(basedataType,SerializationUtils.toJsonString(propCol));
		}
		return propCol;
	}

	/**
	 * Defaults to false when zeroamount is unset; a value already in ThreadCache under
	 * "zeroamount" plus the org id takes precedence over the parameter load.
	 */
	public static boolean getSystemParamsForZeroAmount(Long orgId){
		String key = "zeroamount"+orgId;
		boolean zeroAmount = false;
		if(ThreadCache.exists(key)){
			zeroAmount = (boolean)ThreadCache.get(key);
		}else {
			Object loadAppParameterFromCache = SystemParamServiceHelper.loadAppParameterFromCache(
					new AppParam("83bfebc8000017ac", "10", orgId, 0L), "zeroamount");
			zeroAmount = loadAppParameterFromCache != null ? (Boolean) loadAppParameterFromCache : false;
		}
		return zeroAmount;
	}
	/**
	 * 获取客户自定义的唯一标识
	 * @param bizvoucher
	 * @param customKey
	 * @return
	 */
	public static String getCustomKey(BizVoucher bizvoucher,Map<String,Map<String,Object>> customKey
		,String oper){
		String result = "";
		// No configuration, or none for this bill, yields an empty string, never null.
		if (customKey.isEmpty()) {
			return result;
		}
		// Configuration is keyed per source bill as entity name, hyphen, bill id, e.g. bill type X
		// with id 1001 gives "X-1001".
		String key = bizvoucher.getSourceBill()+"-"+bizvoucher.getSourceBillId();
		if (customKey.get(key) == null || customKey.get(key).isEmpty()) {
			return result;
		}
		Map<String, Object> params = customKey.get(key);
		// Each field listed under "voucher" is resolved and written back into the same params map.
		// This changes the caller's customKey map and makes the values available to the
		// concatenation below.
		Object voucherParam = params.get("voucher");
		if (voucherParam != null) {
			List<String> vp = (List)voucherParam;
			for(String pam : vp){
				String bizVoucherParam = getBizVoucherParam(bizvoucher, pam,oper);
				params.put(pam,bizVoucherParam);
			}
		}
		Object ckParam = params.get("customuniquekey");
		if (ckParam != null) {
			List<String> customuniquekey = (List)ckParam;
			int size = customuniquekey.size();

			Map<String,String> customuniquekeyMap = new HashMap<>(size);
			for (String c : customuniquekey){
				// Each entry has the form position-field, e.g. "2-org" puts org at position 2;
				// only the first two hyphen-separated parts are read.
				String[] split = c.split("-");
				customuniquekeyMap.put(split[0],split[1]);
			}

			StringBuilder sbf = new StringBuilder();
			// Positions 1 to size are read in order and joined without separators. For example,
			// entries "2-org" and "1-book" with book 7 and org 100 give "7100"; a field with no
			// value adds nothing.
			for(int i = 1;i <= size;i++){
				String param = customuniquekeyMap.get(String.valueOf(i));
				String paramValue = params.get(param) != null ? params.get(param).toString() : "";
				sbf.append(paramValue);
			}
			result = sbf.length() > 0 ? sbf.toString() : "";
		}

		return result;
	}

	/**
	 * Resolves one voucher field name to a string. "uuid" gives a fresh random value on each call,
	 * "billno" and unknown names give "", and null field values also become "".
	 */
	private static String getBizVoucherParam(BizVoucher bizvoucher,String param,String oper){
		Object result = "";
		switch (param) {
			case "uuid":
				result = UUID.randomUUID().toString();
				break;
			case "vchtemplate": //模板
				result = bizvoucher.getTemplateId();
				break;
			case "oper":
				result = oper;
				break;
			case "billno":
				result = "";
				break;
			case "org":
				result = bizvoucher.getOrgId();
				break;
			case "book":
				result = bizvoucher.getBookId();
				break;
			case "vouchertype":
				result = bizvoucher.getVchTypeId();
				break;
			case "period":
				result = bizvoucher.getPeriodId();
				break;
			case "vdescription":
				result = bizvoucher.getVdescription();
				break;
			case "bizdate":
				result = bizvoucher.getBizDate();
				break;
			case "bookeddate":
				result = bizvoucher.getBookedDate();
				break;
			case "description":
				result = bizvoucher.getDescription();
				break;
			case "attachment":
				result = bizvoucher.getAttachment();
				break;
			case "creator":
				result = bizvoucher.getCreatorId();
				break;
			default:
		}
		return result != null ? result.toString() : "";
	}

	public static Set<String> getAllCustomKeyForTask(Set<Long> srcIds,String billtype){
		Set<String> result = new HashSet<>(8);
		// Loads tracker rows for the given source bills of one bill type and turns each row into a
		// composite key; identical keys collapse in the returned set.
		DataSet queryDataSet = QueryServiceHelper.queryDataSet(algoKey, "ai_daptracker", "billtype,customkey,reoper,org,org.id,booktype,booktype.id,sourcebillid",
				new QFilter[]{new QFilter("sourcebillid","in",srcIds),new QFilter("billtype","=",billtype)},null);
		try (DataSet ds=queryDataSet){
			for (Row row : ds) {
				String dck = getParseDulipyCustomKey(row.getString("billtype"),
                        row.getLong("sourcebillid"),
                        row.getLong("booktype.id"),
                        row.getLong("org.id"),
						row.getString("reoper"),
						row.getString("customkey"));
				result.add(dck);
			}
		}
		return result;
	}
	public static String getParseDulipyCustomKey(String billtype,Long billId,Long booktypeId,Long orgId,String reoper,String customkey){
		// Parts are hyphen-joined in the order bill type, bill id, reoper, book type, org, custom
		// key; reoper comes third in the key although it is the fifth parameter, and null parts
		// become the text "null".
		return billtype+"-"+billId+"-"+reoper + "-"+booktypeId+"-"+orgId+"-"+customkey;
	}
	/**
	 * Splits the ids into sets of at most batchSize in the set's iteration order, e.g. 5 ids with
	 * batchSize 2 give sets of 2, 2 and 1. A copy is stored before the buffer is cleared because
	 * the buffer is reused.
	 */
	public static List<Set<Long>> splitSet(Set<Long> ids,int batchSize){
		List<Set<Long>> result = new ArrayList<>(8);
		int i = 0;
		Set<Long> data = new HashSet<>(batchSize);
		for (Long id : ids) {
			i++;
			data.add(id);
			// The size check flushes the final partial batch when the count is not a multiple of
			// batchSize.
			if(i % batchSize == 0 || i == ids.size()){
				result.add(new HashSet<>(data));
				data.clear();
			}
		}
		return result;
	}
}
