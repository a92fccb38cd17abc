/*
 * Caches voucher lookups for business bills: which entry field points at an app's account book or
 * book-type base data, which app a bill belongs to, parsed voucher templates, and each bill's
 * voucher config. For the book field lookups, the bill's app id is looked up in the static
 * appConfig table to get a base data entity. searchField then walks the bill metadata depth-first
 * for a property of that entity, and the result goes into a static map keyed by bill name plus an
 * optional entry name. Voucher configs are read from the local cache first, then from the shared
 * "ai" app cache, and finally built from ai_dapconfig and the enabled ai_vchtemplate records,
 * after which both cache levels are filled.
 */
package kd.fi.ai.dap;

import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.AppBookConfig;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.util.DapUtil;

/**
 * @projectName fi-ai
 * @Description: 凭证缓存管理
 */
public class DapCache {
   
	/**
	 * Key prefix for the app cache, with the bill entity key appended directly; it is also one
	 * part of the matching local cache key.
	 */
	private static final String DapConfigCacheKey = "fi-ai-dapconfigs";
	private static Log log = LogFactory.getLog(DapCache.class);
	 /**
	  * Book settings per app number. Bills of any app missing from this map get null from both
	  * book field lookups.
	  */
	 public final static Map<String, AppBookConfig> appConfig = new HashMap<String, AppBookConfig>();
	 /**
	  * Stores a null value too, so that containsKey hits on later calls for bills whose app has no
	  * book type entity.
	  */
	 private  volatile static Map<String, String> billBookTypeFieldCache = new HashMap<String, String>();// 核算维度中账簿类型字段映射关系
	 private  volatile static Map<String, String> billBookFieldCache = new HashMap<String, String>();
	 /**
	  * Maps bill number to app id. The three methods that load bill metadata fill it as a side
	  * effect.
	  */
	 private volatile static Map<String,String> billEntityAppNumCache = new HashMap<String,String>();
	 
	 static {
		 // Only the fa, cal and ar app numbers have book settings.
		 appConfig.put("fa", new AppBookConfig("fa","fa_assetbook",   "fa_depreuse","t_bd_assetbookentry","org","depreuse"));
		 appConfig.put("cal", new AppBookConfig("cal","cal_bd_costaccount",null,"t_bd_costaccountentry","calorg",null));
		 appConfig.put("ar", new AppBookConfig("ar","ar_policy","ar_policytype","t_bd_policybookentry","org","policytype"));
	 }
	/**
     * <p>
     * 通过业务单据获取其会计维度/核算维度中包含的账簿类型的字段；
     * 
     * @param billName 业务单据编码
     * @param obj 限定搜索的分录实体（子分录会同时包含其父分录），为null时搜索所有分录
     * @return 账簿类型字段，找不到时为null
     */
    public static String getBillBookTypeField(String billName) 
    {
		// Passing no entry type searches every entry, and the cache key is just the bill name.
		return getBillBookTypeField(billName,null);
	}
    
   
    /**
     * The cache key is the bill name followed by the entry name, so bill "B" with entry "E" gives
     * "BE". The map is read without the lock, and metadata is loaded only on a miss.
     */
    public static String getBillBookTypeField(String billName,EntityType obj) 
    {
    	String key = billName;
    	if (obj!=null) key = key+obj.getName();
        // 此处缓存可换成其他缓存方式
        if (billBookTypeFieldCache.containsKey(key))
        {
            return billBookTypeFieldCache.get(key);
        }
        synchronized (DapCache.class) 
        {
            MainEntityType meta= EntityMetadataCache.getDataEntityType(billName);
            String appNum=meta.getAppId();
            if(!billEntityAppNumCache.containsKey(billName)){
            	billEntityAppNumCache.put(billName, appNum);
            }
            // Returns without caching anything, so every later call for such a bill takes the lock
            // and loads the metadata again.
            if(appConfig.get(appNum)==null) {//应用未配置账簿
            	return null;
            }
            String bookTypeEntity = appConfig.get(appNum).bookTypeEntity;
            if(bookTypeEntity==null) {//无 账簿类型的场景
            	billBookTypeFieldCache.put(key,null);
            	return null;
            }

            Set<String> selectEntitys = null;
            if (obj!=null) {
            	selectEntitys = new HashSet<>();
            	
            	selectEntitys.add(obj.getName());
            	
            	if (obj instanceof SubEntryType)
            	{
            	  // searchField descends only into entries whose names are in this set. Without
            	  // the parent's name, a sub-entry nested inside it would never be reached.
            	  selectEntitys.add(((SubEntryType)obj).getParent().getName());
            	}
            }
            
            // A null prefix makes top-level fields come back as bare names.
            String bookTypeField=searchField(meta, bookTypeEntity, null,selectEntitys);
            billBookTypeFieldCache.put(key,bookTypeField);
            return bookTypeField;
        }
    }
    
    public static String getBillBookField(String billName) 
    {
		return getBillBookField(billName,null);
	}
    
    /**
     * Walks the properties in declaration order, descending into entries, and returns the first
     * BasedataProp whose base entity id equals entityNumber, ignoring case. The result is a dotted
     * path: field "f" in sub-entry "s" inside entry "e" gives "e.s.f". Entries whose item type has
     * a blank alias are skipped along with all their children, and a null selectEntitys allows
     * every entry.
     */
    private static String searchField(IDataEntityType meta,String entityNumber,String prefix,Set<String> selectEntitys) {
	  String fieldName = null;
      for (IDataEntityProperty property : meta.getProperties()) 
      {
          if (property instanceof EntryProp) 
          {
        	  if (selectEntitys!=null && !selectEntitys.contains(property.getName()))
        	  {
        		  continue;
        	  }
        	  
              EntityType childEntity = (EntityType) ((EntryProp) property).getItemType();
            
              if (StringUtils.isBlank(childEntity.getAlias()))
              {
                  continue;
              }
              String epx = null;
              
              if (prefix == null)
              {
            	  epx = property.getName();
              }
              else
            	  epx = prefix + "." + property.getName();
              
              fieldName=searchField(childEntity,entityNumber,epx,selectEntitys);
              // The first match ends the whole search, so later properties are never checked.
              if(fieldName!=null) return fieldName;
          }
          else if (property instanceof BasedataProp)
          {
        	BasedataProp bdProp=(BasedataProp)property;  
        	if(entityNumber.equalsIgnoreCase(bdProp.getBaseEntityId())) {
        		  if (prefix != null)
        		  {
        			  return prefix +  "." + property.getName();
        		  }
        		  return property.getName();
            }
          }
     }
      // Reaching this line means nothing matched, so this is null.
      return fieldName;
	}
    /**
     * Keyed in the local cache by "VCHTemplate" and pk. A non-null json is parsed as given;
     * otherwise the record's fxml is loaded. Blank XML returns null and caches nothing.
     */
    public static VCHTemplate getTemplate( Long pk,String json) 
    {
    	LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_BASEDATAFILED, new Object[]{"VCHTemplate", pk});
    	VCHTemplate tp=DapLocalCache.get(cacheKey, VCHTemplate.class);
    	if(tp!=null) return tp;
    	String toJson=json;
    	if (toJson==null){
    		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pk, "ai_vchtemplate", "id,fxml");
    		toJson=obj.getString("fxml");
    	}
    	if (!StringUtils.isBlank(toJson)) {
    		VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(toJson, null);
    		// The id is taken from pk, whatever the XML holds.
    		vchTemplate.setId(pk.toString());
    		DapLocalCache.put(cacheKey, vchTemplate);
			return vchTemplate;
		}
		return null;
    }
    
    /**
     * Removes only the local entry, so the next getTemplate call for pk parses the template again.
     */
    public static void clearTemplateCache(Long pk ) {
    	LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_BASEDATAFILED, new Object[]{"VCHTemplate", pk});
    	DapLocalCache.remove(cacheKey);
    }
    /**
     * 获取单据的凭证配置缓存
     * @param entityKey
     * @return
     */
    public static DapConfig getDapConfigCache(String entityKey) 
    {
    	// Lookup order is local cache, then app cache, then database. An app cache hit is copied
    	// into the local cache, and a database load is written to both.
    	LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE, new Object[]{DapConfigCacheKey, entityKey});
    	DapConfig configsLoc=DapLocalCache.get(cacheKey,DapConfig.class);
    	if(configsLoc!=null) return configsLoc;
    	 IAppCache cache = AppCache.get("ai");
         DapConfig configs = cache.get(DapConfigCacheKey+entityKey,DapConfig.class);
         if (configs != null) 
            {
                DapLocalCache.put(cacheKey,configs);
            } 
        else 
            {
                configs = loadDapConfigs(entityKey);
                if (configs != null) 
                {
                    cache.put(DapConfigCacheKey+entityKey, configs);
                    DapLocalCache.put(cacheKey, configs);
                } 
                else
                {
                    log.error("load dapconfig error");
                }
            }
            return configs;
        }
        
    /**
     * Overwrites both cache levels for the bill with cfg, so readers see it without a reload.
     */
    public static void updateDapConfigCache(String entityKey,DapConfig cfg) 
    {
    	LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE, new Object[]{DapConfigCacheKey, entityKey});
        IAppCache cache = AppCache.get("ai");
        cache.put(DapConfigCacheKey+entityKey,cfg);
        DapLocalCache.put(cacheKey, cfg);
    }
    /**
     * Not cached. Each accounting org of bizOrgID, the org itself included, has its enabled
     * templates for billType queried, and their date and org fields are merged into one config.
     * Returns null if there are no orgs, or if the bill type has no ai_dapconfig row and no
     * template with XML.
     */
    public static DapConfig getDapConfig(String billType,long bizOrgID) 
    {
    	Map<String,DapConfig> configs = getCommonDapConfigs();
    	
    	// cg is null when billType has no config; an empty config is created once a template is
    	// found.
    	DapConfig cg = configs.get(billType);
		Set<Long> acctOrgIDS = DapUtil.getAcctOrgIncludeSelf(bizOrgID);

        if (acctOrgIDS.size() == 0)
        {
            return null;
        }
        for (Long acctOrgID : acctOrgIDS) 
        {
        	QFilter filter = BaseDataServiceHelper.getBaseDataFilter("ai_vchtemplate", acctOrgID);
    		QFilter billTypeFilter = new QFilter("fsourcebill","=",billType);
    		QFilter enableFilter=new QFilter("enable", "!=", "0");
    		QFilter[] qFilters = new QFilter[]{billTypeFilter, filter,enableFilter};
    		DynamicObjectCollection templates = QueryServiceHelper.query("ai_vchtemplate","id,createorg.id,fsourcebill.id,fxml", qFilters);
    		Deque<DynamicObject> newtps = new LinkedList<DynamicObject>();
    		for (DynamicObject t : templates) 
    		{
    			// Templates created by this org go to the front; addFirst reverses their order
    			// among themselves.
    			if (t.getLong("createorg.id") == acctOrgID)
    			{
    				newtps.addFirst(t);
    			}
    			else
    			{
    				newtps.addLast(t);
    			}
    		}
    		for (DynamicObject template : newtps) 
    		{
	    		String toJson = template.getString("fxml");
	    		if (!StringUtils.isEmpty(toJson)) 
	    		{
	    			VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(toJson, null);
	    			// Created lazily, so a bill type with no config row and no usable template
	    			// still returns null.
	    			if (cg == null) cg = new DapConfig();
	    			loadingBizField(vchTemplate, cg);
	    		}
    		}
        }
        return cg;
    }
    	
    /**
     * Always returns a config, left empty when the bill has no ai_dapconfig row, with fields added
     * from each enabled template for the bill.
     */
    private static DapConfig loadDapConfigs(String entityKey) 
    {
    	DapConfig configs = getCommonDapConfigs(entityKey);
		QFilter sourceQF = new QFilter("fsourcebill.id","=",entityKey);
		DynamicObjectCollection templates = QueryServiceHelper.query("ai_vchtemplate","id,fsourcebill.id,fxml,eventclass", new QFilter[]{sourceQF,new QFilter("enable", "!=", "0")});
		for (DynamicObject template : templates) {
			String sourceBill = template.getString("fsourcebill.id");
			// Only templates whose source bill id equals entityKey exactly are merged.
			if(sourceBill == null || !sourceBill.equals(entityKey))
			{
				continue;
			}
	    		String toJson = template.getString("fxml");
	    		if (!StringUtils.isEmpty(toJson)) 
	    		{
	    			VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(toJson, null);
	    			loadingBizField(vchTemplate, configs);
	    		}
		}
		return configs;
	}
    
    /**
     * Appends to cg's three lists, skipping duplicates. For each date, the single field of the
     * VchExpireDate setting is used when that setting exists; if its field is empty, nothing is
     * added. The plain setting string is added only when no VchExpireDate is set.
     */
    public static void loadingBizField(VCHTemplate vchTemplate, DapConfig cg) 
    {
    	VchExpireDate bizDate = vchTemplate.getBizDateSet2();
		if (bizDate != null)
		{
			String exp = bizDate.getSingleField();
			if (StringUtils.isNotEmpty(exp) && !cg.getBizDateFields().contains(exp))
			{
				cg.getBizDateFields().add(exp);
			}
		}
		else if (!cg.getBizDateFields().contains(vchTemplate.getBizDateSet()))
		{
			cg.getBizDateFields().add(vchTemplate.getBizDateSet());
		}
		
		if (!cg.getBizOrgFields().contains(vchTemplate.getAcctOrgSet()))
		{
			cg.getBizOrgFields().add(vchTemplate.getAcctOrgSet());
		}
		
		VchExpireDate vchDate = vchTemplate.getVchDateSet2();
		if (vchDate != null)
		{
			String exp = vchDate.getSingleField();
			if (StringUtils.isNotEmpty(exp) && !cg.getVoucherDateFields().contains(exp))
			{
				cg.getVoucherDateFields().add(exp);
			}
		}
		else if (!cg.getVoucherDateFields().contains(vchTemplate.getVchDateSet()))
		{
			cg.getVoucherDateFields().add(vchTemplate.getVchDateSet());
		}
    }
    private static Map<String,DapConfig> getCommonDapConfigs() 
    {
    	// Loads every ai_dapconfig row.
    	DynamicObject[] dapconfigs = BusinessDataServiceHelper.load("ai_dapconfig", "id,isdap,billentity,oper,entrysum,writebackplugin,savebizvoucherentry",new QFilter[0]);
    	Map<String,DapConfig> bills = new HashMap<String,DapConfig>();
    	for (DynamicObject config : dapconfigs) 
    	{
    		DapConfig cg = new DapConfig();

    		String billEntity = config.getString("billentity.id");
    		// Rows without a bill entity are skipped. A later row for the same bill replaces an
    		// earlier one in the map.
    		if (StringUtils.isEmpty(billEntity)) continue;
    		
    		cg.setBillentity(billEntity);
    		cg.setEntrysum(config.getBoolean("entrysum"));
    		cg.setIsdap(config.getBoolean("isdap"));
    		cg.setOper(config.getString("oper"));
    		cg.setWritebackplugin(config.getString("writebackplugin"));
    		cg.setSavebizvoucherentry(config.getBoolean("savebizvoucherentry"));
    		bills.put(billEntity, cg);
    	}
    	return bills;
    }
    
    private static DapConfig getCommonDapConfigs(String entityKey) 
    {
    	DynamicObject config = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "id,isdap,billentity,oper,entrysum,writebackplugin,savebizvoucherentry", 
    			new QFilter[] {new QFilter("billentity.id", "=", entityKey)});
    	// Returned even when no row matches, with only default values.
    	DapConfig cg = new DapConfig();
    	if (config != null)
    	{

    		String billEntity = config.getString("billentity.id");
    		cg.setBillentity(billEntity);
    		cg.setEntrysum(config.getBoolean("entrysum"));
    		cg.setIsdap(config.getBoolean("isdap"));
    		cg.setOper(config.getString("oper"));
    		cg.setWritebackplugin(config.getString("writebackplugin"));
    		cg.setSavebizvoucherentry(config.getBoolean("savebizvoucherentry"));
    	}
    	return cg;
    }
    
    public static void clearDapConfigCache() 
    {
    	// Removes three fixed app cache keys and empties the two book field maps. It leaves the
    	// per-bill config entries, the local cache and billEntityAppNumCache as they are.
    	IAppCache cache = AppCache.get("ai");
    // 移除缓存
		cache.remove("fi-ai-dapconfigs-dapcontrol");
		cache.remove("fi-ai-dapconfigs-dapcontrol-operation");
		cache.remove("ai-dap-writebackplugin");
		billBookTypeFieldCache.clear();
		billBookFieldCache.clear();
	}
    
    public static void clearDapConfigCacheByEntity(String entityKey) {
    	// Clears the bill's config from both cache levels, so the next getDapConfigCache call
    	// rebuilds it from the database.
    	IAppCache cache = AppCache.get("ai");
        // 移除缓存
		cache.remove(DapConfigCacheKey+entityKey);
		LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE, new Object[]{DapConfigCacheKey, entityKey});
		DapLocalCache.remove(cacheKey);
	}
    
    private static boolean is_a_word(String word) {
		word = word.trim();
		Pattern p=Pattern.compile("^[A-Za-z]+$");
		Matcher m=p.matcher(word);
		return m.matches();
	}

    
    /**
     * Same flow as getBillBookTypeField, but searches for the app's book entity and uses its own
     * cache map.
     */
    public static String getBillBookField(String billName,EntityType obj) 
    {
        // 此处缓存可换成其他缓存方式
    	String key = billName;
    	if (obj!=null) key = key+obj.getName();
        if (billBookFieldCache.containsKey(key))
        {
            return billBookFieldCache.get(key);
        }
        synchronized (DapCache.class) 
        {
        	MainEntityType meta= EntityMetadataCache.getDataEntityType(billName);
            String appNum=meta.getAppId();
           
            if(!billEntityAppNumCache.containsKey(billName)){
            	billEntityAppNumCache.put(billName, appNum);
            }
            // Not cached, so such bills reload their metadata on every call.
            if(appConfig.get(appNum)==null) {
            	return null;
            }
            String bookEntity = appConfig.get(appNum).bookEntity;
            
            if(bookEntity==null) {//无 核算账簿
            	billBookFieldCache.put(key,null);
            	return null;
            }
            Set<String> selectEntitys = null;
            if (obj!=null) {
            	selectEntitys = new HashSet<>();
            	selectEntitys.add(obj.getName());
            	
            	if (obj instanceof SubEntryType)
            	{
            	  selectEntitys.add(((SubEntryType)obj).getParent().getName());
            	}
            }
            String bookField=searchField(meta, bookEntity, null,selectEntitys);
            billBookFieldCache.put(key,bookField);
            return bookField;
        }
	}
    public static String getBillEntityAppNumber(String billName)
    {
    	// Read without the lock. On a miss, the bill's metadata is loaded and the app id is
    	// returned even when another thread has already stored it.
    	if(billEntityAppNumCache.containsKey(billName)) return billEntityAppNumCache.get(billName);
    	String appNum;
    	synchronized (DapCache.class) 
        {
            MainEntityType meta= EntityMetadataCache.getDataEntityType(billName);
            appNum=meta.getAppId();
            if(!billEntityAppNumCache.containsKey(billName)){
            	billEntityAppNumCache.put(billName, appNum);
            }
        }
		return appNum;
    }
}
