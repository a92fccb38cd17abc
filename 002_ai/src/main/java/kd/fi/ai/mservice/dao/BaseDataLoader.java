/*
 * Loads accounting base data for voucher building and converts it into plain model objects:
 * assist-dimension and account mapping types, accounts, voucher types, orgs, periods, currencies,
 * cash flow items, exchange rates and flex assist groups. Most loaders memoize their result in a
 * map supplied by the build or task context. On a cache miss they read one record through
 * BusinessDataServiceHelper.loadSingleFromCache, build the model and store it, and several of them
 * also store null for a missing record. The ISingleTaskContext overloads delegate to the
 * IBuildVchContext ones and wrap the result as a DynamicObject. Org-scoped lookups share a
 * thread-cached base data filter keyed by entity and org, and flex data is cleaned by doubleCheck
 * before an assist group id is saved or looked up.
 */
package kd.fi.ai.mservice.dao;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntireData.FlexFieldDataType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.flex.FlexService;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountMapTypeEntry;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AccountView;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstDimMapTypeEntry;
import kd.fi.ai.AsstactType;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.Currency;
import kd.fi.ai.ExchangeRate;
import kd.fi.ai.Org;
import kd.fi.ai.Period;
import kd.fi.ai.VoucherType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.ExchangeRateUtil;

public class BaseDataLoader {

  /**
   * Column list shared by loadAccount and loadAccountByNumAndOrg; buildAccountView reads its
   * values from objects loaded with this list, so any property it starts reading needs its field
   * added here.
   */
  private static final String AccountSelector =
      ("id,number,accounttable.id,org.id,iscash,isbank,iscashequivalent,checkitementry.id,checkitementry.asstactitem,"
          + "isqty,accheck,acctcurrency,currencyentry.currency, longnumber,enable,isleaf,accounttype");

  private static Log log = LogFactory.getLog(BaseDataLoader.class);

  /**
   * Builds the assist-dimension mapping type with the given id, caching it per build context by
   * id. For each mapping entry it records, per mapped field key, both the raw selected id
   * (mapIdData) and that record's masterid when found (mapData).
   */
  public static AsstDimMapType loadAsstdimmaptype(IBuildVchContext ctx, Long assDimMapID) {
    Map<Long, AsstDimMapType> asstmaptypeCache = ctx.getAsstmaptypeCache();
    if (asstmaptypeCache.containsKey(assDimMapID)) {
      return asstmaptypeCache.get(assDimMapID);
    }

    // No null check is made on the loaded record, so the id must refer to an existing
    // ai_asstdimmaptype record.
    DynamicObject asstMapData =
        BusinessDataServiceHelper.loadSingleFromCache(assDimMapID, "ai_asstdimmaptype");

    AsstDimMapType assMap = new AsstDimMapType();
    assMap.setId(asstMapData.getLong("id"));

    DynamicObjectCollection fieldmapentry = asstMapData.getDynamicObjectCollection("fieldmapentry");
    for (DynamicObject fieldMap : fieldmapentry) {
      AccountMapTypeFieldMapEntry fieldEntry = new AccountMapTypeFieldMapEntry();
      fieldEntry.setEntityid(fieldMap.getString("entityid"));
      fieldEntry.setFieldkey(fieldMap.getString("fieldkey"));
      fieldEntry.setDataType(fieldMap.getString("datatype"));

      assMap.fieldMapEntrys.add(fieldEntry);
    }

    DynamicObjectCollection entryentity = asstMapData.getDynamicObjectCollection("entryentity");
    // All ids referenced by every entry are fetched in one query per target entity up front, so
    // the loop below does map lookups instead of one query per cell.
    Map<String, Map<Long, Map<String, Object>>> preQueryData =
        preQueryData(entryentity, assMap.fieldMapEntrys);
    for (DynamicObject entry : entryentity) {

      AsstDimMapTypeEntry entryObj = new AsstDimMapTypeEntry();

      // 设置维度映射值
      List<AccountMapTypeFieldMapEntry> fieldMaps = assMap.fieldMapEntrys;
      for (AccountMapTypeFieldMapEntry fieldMap : fieldMaps) {

        // Entry columns for a mapped field are named after its field key plus "_id"; for example,
        // field key "dept" reads "dept_id".
        Object dataId = entry.get(fieldMap.getFieldkey() + "_id");
        // Data type "0" means the field points at the entity named in entityid; any other data
        // type is looked up in the assistant data detail entity, matching how preQueryData grouped
        // the ids.
        String billtype =
            "0".equals(fieldMap.getDataType())
                ? fieldMap.getEntityid()
                : "bos_assistantdata_detail";

        // The raw id is stored before the masterid replacement below, so mapIdData keeps the
        // selected record's own id while mapData gets its masterid; when no pre-queried row exists
        // both hold the raw id.
        entryObj.getMapIdData().put(fieldMap.getFieldkey(), dataId);
        Map<String, Object> map = preQueryData.get(billtype).get(dataId);
        if (null != map && !map.isEmpty()) {
          dataId = map.get("masterid");
        }
        entryObj.getMapData().put(fieldMap.getFieldkey(), dataId);
      }
      // 辅助字段信息
      if (entry.get("asstfield_id") != null) {
        entryObj.setAsstid(entry.get("asstfield_id"));
      }
      if (entry.get("asstfield_asst_id") != null) {
        entryObj.setAsstdataid(entry.get("asstfield_asst_id"));
      }
      entryObj.setText(entry.getString("asstfield_text"));

      assMap.entrys.add(entryObj);
    }

    // 辅助类型
    AsstactType asstActType = new AsstactType();
    DynamicObject asstacttype = asstMapData.getDynamicObject("asstacttype");
    asstActType.setValueType(asstacttype.getString("valuetype"));

    assMap.setAsstactType(asstActType);

    // Stored only after every entry is built, so a failure part-way leaves nothing cached for this
    // id.
    asstmaptypeCache.put(assDimMapID, assMap);
    return assMap;
  }

  /**
   * Builds the account mapping type with the given id, caching it per build context. Each entry
   * maps field keys to masterids (0 when the referenced record isn't found), gets a sort index
   * from the level of its mapped records, and entries are ordered highest level first.
   */
  public static AccountMapType loadAccountmaptype(IBuildVchContext ctx, Long acctMapID) {
    Map<Long, AccountMapType> accountmaptypeCache = ctx.getAccountmaptypeCache();
    if (accountmaptypeCache.containsKey(acctMapID)) {
      return accountmaptypeCache.get(acctMapID);
    }
    DynamicObject acctMapData =
        BusinessDataServiceHelper.loadSingleFromCache(acctMapID, "ai_accountmaptype");

    AccountMapType accMap = new AccountMapType();
    accMap.setId(acctMapData.getLong("id"));

    DynamicObjectCollection fieldmapentry = acctMapData.getDynamicObjectCollection("fieldmapentry");
    for (DynamicObject fieldMap : fieldmapentry) {
      AccountMapTypeFieldMapEntry fieldEntry = new AccountMapTypeFieldMapEntry();
      fieldEntry.setEntityid(fieldMap.getString("entityid"));
      fieldEntry.setFieldkey(fieldMap.getString("fieldkey"));
      fieldEntry.setDataType(fieldMap.getString("datatype"));

      accMap.getFieldMapEntrys().add(fieldEntry);
    }

    DynamicObjectCollection entryentity = acctMapData.getDynamicObjectCollection("entryentity");

    Map<String, Map<Long, Map<String, Object>>> preQueryData =
        preQueryData(entryentity, accMap.getFieldMapEntrys());

    for (DynamicObject entry : entryentity) {
      AccountMapTypeEntry entryObj = new AccountMapTypeEntry();

      // 如果果有多级映射 取最后一级映射
      List<AccountMapTypeFieldMapEntry> fieldMaps = accMap.getFieldMapEntrys();
      int index = 0;
      for (AccountMapTypeFieldMapEntry fieldMap : fieldMaps) {

        // A "show" part is removed from the field key before forming the column name; for example,
        // key "showdept" reads column "dept_id", while the map key stays "showdept".
        Object dataId = entry.get(fieldMap.getFieldkey().replace("show", "") + "_id");
        String billtype =
            "0".equals(fieldMap.getDataType())
                ? fieldMap.getEntityid()
                : "bos_assistantdata_detail";

        // preQueryData builds a map for every billtype that appears in the field maps, so map2 is
        // present whenever both the entries and the field maps are non-empty.
        Map<Long, Map<String, Object>> map2 = preQueryData.get(billtype);
        Map<String, Object> map = map2.get(dataId);
        // An unmatched reference leaves the sort index unchanged and maps the field to 0L instead
        // of the raw id.
        if (map == null) {
          index = (index == 0) ? 0 : index;
          dataId = 0L;
        } else {
          // The index takes the first non-zero level met across the field maps and is not
          // overwritten afterwards. Example: fields A (no match), B (level 2), C (level 3) give
          // index 2; a matched row whose level is null counts as 0, so a later field may still set
          // it.
          index =
              (index == 0)
                  ? ((map.get("level") != null) ? Integer.parseInt(map.get("level").toString()) : 0)
                  : index;
          dataId = map.get("masterid");
        }
        entryObj.getMapData().put(fieldMap.getFieldkey(), dataId);
      }

      entryObj.setSortIndex(index);

      entryObj.setAccountid(entry.getLong("accfield_id"));

      accMap.getEntrys().add(entryObj);
    }

    // Sorted by sort index in descending order, so entries mapped at a higher level come before
    // lower-level ones; entries with equal index keep their insertion order because List.sort is
    // stable.
    accMap.getEntrys().sort(Comparator.comparing(AccountMapTypeEntry::getSortIndex).reversed());

    accountmaptypeCache.put(acctMapID, accMap);

    return accMap;
  }

  // 系统通过masterid查询基础资料ID
  public static Long getBaseDataByMasterId(String entityKey, Long acctMapID, long orgId) {
    // Resolves an id to the record sharing its masterid that the org can see. It loads the record
    // by the given id to read its masterid, then searches by that masterid plus the org's base
    // data filter, and falls back to the input id when either lookup finds nothing.
    DynamicObject baseDataId =
        BusinessDataServiceHelper.loadSingleFromCache(acctMapID, entityKey, "id, masterid");

    if (baseDataId != null) {
      List<QFilter> qfilters = new ArrayList<>(3);
      qfilters.add(new QFilter("masterid", "=", baseDataId.getLong("masterid")));
      // The org filter is kept in the thread cache under "BaseDataFilter" + entity + org, so the
      // supplier only computes it when that key isn't cached yet; loadAcctItemMasterID uses the
      // same key.
      QFilter qFilter =
          (QFilter)
              ThreadCache.get(
                  "BaseDataFilter" + entityKey + orgId,
                  () -> {
                    return BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
                  });
      // With orgId 0 or no filter, only the masterid condition applies, so any record with that
      // masterid may be returned.
      if (qFilter != null && orgId != 0) qfilters.add(qFilter);
      DynamicObject baseFilter =
          BusinessDataServiceHelper.loadSingleFromCache(
              entityKey, "id, masterid", qfilters.toArray(new QFilter[0]));

      if (baseFilter != null) {
        return baseFilter.getLong("id");
      } else return acctMapID;

    } else return acctMapID;
  }

  /**
   * Returns the "level" value of the record with the given id in the given entity, or 0 when
   * either argument is null or the read fails.
   */
  private static int getDataLevel(Object id, String entryid) {
    int result = 0;
    if (id != null && entryid != null) {
      DynamicObject singleData = BusinessDataServiceHelper.loadSingleFromCache(id, entryid, "level");
      // Reading the level throws when the record isn't found or has no such property; the
      // exception is swallowed so the result stays 0.
      try {
        result = singleData.getInt("level");
      } catch (Exception e) {

        log.info("##");
      }
      return result;
    }
    return result;
  }

  /**
   * Memoizes the target id that a base data mapping gives for a source id, delegating the lookup
   * to DapUtil on a miss; a null result is cached as well, because containsKey is checked rather
   * than the value.
   */
  public static Object loadBaseDataMappingData(IBuildVchContext ctx, Long mappingID, Object srcID) {
    Map<String, Object> accountmaptypeCache = ctx.getBaseDataMappingDataCache();
    // The key is the two values concatenated as text; for example, mapping 12 and source 345 give
    // "12345".
    String key = "" + mappingID + srcID;
    if (accountmaptypeCache.containsKey(key)) {
      return accountmaptypeCache.get(key);
    }

    Object destID = DapUtil.getBaseDataMappingDataID(mappingID, srcID);
    accountmaptypeCache.put(key, destID);
    return destID;
  }

  /**
   * Returns the assist accounting type for a bd_asstacttype id, built from its flex field, value
   * type, value source and assistant type, and caches it per build context by id.
   */
  public static AsstactType loadAsstactType(IBuildVchContext ctx, Long asstTypeId) {
    Map<Long, AsstactType> asstTypes = ctx.getAsstTypes();
    AsstactType at = null;
    if (asstTypes.containsKey(asstTypeId)) {
      at = asstTypes.get(asstTypeId);
    } else {
      DynamicObject asstactType =
          BusinessDataServiceHelper.loadSingleFromCache(
              asstTypeId,
              "bd_asstacttype",
              "id,flexfield,valuetype,valuesource.id,assistanttype.id");
      at = new AsstactType();
      at.setFlexName(asstactType.getString("flexfield"));
      at.setValueType(asstactType.getString("valuetype"));
      at.setValuesourceID(asstactType.getString("valuesource.id"));
      // The assistant type id is parsed from its string form, with 0 when the record has none.
      Long aid =
          (asstactType.get("assistanttype.id") != null
              ? Long.parseLong(asstactType.getString("assistanttype.id"))
              : 0);
      at.setAssistanttypeID(aid);
      asstTypes.put(asstTypeId, at);
    }
    return at;
  }

  /**
   * Counterpart of loadAsstactType for the ai_asstacttype entity, with its own cache. That entity
   * names its columns "flexfiled" and "datatype", and the assistant type id is read directly with
   * getLong.
   */
  public static AsstactType loadBizAsstactType(IBuildVchContext ctx, Long asstTypeId) {
    Map<Long, AsstactType> asstTypes = ctx.getAsstBizTypes();
    AsstactType at = null;
    if (asstTypes.containsKey(asstTypeId)) {
      at = asstTypes.get(asstTypeId);
    } else {
      DynamicObject asstactType =
          BusinessDataServiceHelper.loadSingleFromCache(
              asstTypeId,
              "ai_asstacttype",
              "id,flexfiled,datatype,valuesource.id,assistanttype.id");
      at = new AsstactType();
      at.setFlexName(asstactType.getString("flexfiled"));
      at.setValueType(asstactType.getString("datatype"));
      at.setValuesourceID(asstactType.getString("valuesource.id"));
      at.setAssistanttypeID(asstactType.getLong("assistanttype.id"));
      asstTypes.put(asstTypeId, at);
    }
    return at;
  }

  /**
   * Loads a voucher type by id and caches it in the id cache and also in the name+org cache that
   * loadVchTypeByNameAndOrg reads.
   */
  public static VoucherType loadVchType(IBuildVchContext ctx, Long vchtypeID) {
    Map<Long, VoucherType> vchtypeCache = ctx.getVchTypeCache();
    if (vchtypeCache.containsKey(vchtypeID)) {
      return vchtypeCache.get(vchtypeID);
    }
    DynamicObject vt =
        BusinessDataServiceHelper.loadSingleFromCache(
            vchtypeID, "gl_vouchertype", "id,name,number,org.id");

    VoucherType v = new VoucherType();
    v.setId(vchtypeID);
    v.setName(vt.getString("name"));
    v.setOrgid(vt.getLong("org.id"));
    v.setNumber(vt.getString("number"));
    vchtypeCache.put(vchtypeID, v);
    // Same key format as loadVchTypeByNameAndOrg: name and org id concatenated, for example
    // "General" with org 100 gives "General100".
    String key = v.getName() + v.getOrgid();
    ctx.getVchTypeNameOrgCache().put(key, v);
    return v;
  }

  /**
   * Finds an enabled voucher type by name that the given org can use. The result goes into both
   * caches; a miss is cached as null, so later calls with the same name and org return null
   * without querying.
   */
  public static VoucherType loadVchTypeByNameAndOrg(IBuildVchContext ctx, String name, Long orgID) {

    Map<String, VoucherType> vchtypeCache = ctx.getVchTypeNameOrgCache();
    String key = name + orgID;

    if (vchtypeCache.containsKey(key)) {
      return vchtypeCache.get(key);
    }
    // All three conditions are combined: exact name, the org's thread-cached base data filter, and
    // enable equal to '1'.
    QFilter[] filters =
        new QFilter[] {
          new QFilter("name", "=", name),
          (QFilter)
              ThreadCache.get(
                  "BaseDataFiltergl_vouchertype" + orgID,
                  () -> {
                    return BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgID);
                  }),
          new QFilter("enable", "=", '1')
        };
    DynamicObject vt =
        BusinessDataServiceHelper.loadSingleFromCache(
            "gl_vouchertype", "id,name,number,org.id", filters);

    if (vt != null) {
      VoucherType v = new VoucherType();
      v.setId(vt.getLong("id"));
      v.setName(vt.getString("name"));
      v.setNumber(vt.getString("number"));
      v.setOrgid(vt.getLong("org.id"));

      vchtypeCache.put(key, v);
      ctx.getVchTypeCache().put(vt.getLong("id"), v);
      return v;
    }
    vchtypeCache.put(key, null);

    return null;
  }

  // 科目缓存
  public static AccountView loadAccount(IBuildVchContext ctx, Long acctID) {
    Map<Long, AccountView> accounts = ctx.getAccounts();
    AccountView at = new AccountView();
    // Id 0 returns a blank AccountView without querying or caching; acctID must be non-null
    // because it is unboxed for this comparison.
    if (acctID == 0) return at;
    if (accounts.containsKey(acctID)) {
      at = accounts.get(acctID);
    } else {
      DynamicObject accountview =
          BusinessDataServiceHelper.loadSingleFromCache(acctID, "bd_accountview", AccountSelector);
      // When no account record is found, a blank AccountView is returned and nothing is cached, so
      // the next call for that id queries again.
      if (accountview != null) {
        at = buildAccountView(acctID, accountview);
        accounts.put(acctID, at);
      }
    }
    return at;
  }

  /**
   * Copies the flags, numbers and org/table ids of an account record into an AccountView, then
   * collects the flex field of each assist item and the id of each allowed currency.
   */
  private static AccountView buildAccountView(Long acctID, DynamicObject accountview) {
    AccountView at = new AccountView();
    at.setId(acctID);
    at.setOrgid(accountview.getLong("org.id"));
    at.setAcctTableId(accountview.getLong("accounttable.id"));
    at.setNumber(accountview.getString("number"));
    at.setIsbank(accountview.getBoolean("isbank"));
    at.setIscash(accountview.getBoolean("iscash"));
    at.setIscashequivalent(accountview.getBoolean("iscashequivalent"));
    at.setIsqty(accountview.getBoolean("isqty"));
    at.setAccheck(accountview.getBoolean("accheck"));
    at.setLongNumber(accountview.getString("longnumber"));
    at.setEnable(accountview.getBoolean("enable"));
    at.setIsleft(accountview.getBoolean("isleaf"));
    // The issunyi flag is true only when the account type's own accounttype code equals "4".
    at.setIssunyi(accountview.get("accounttype.accounttype").equals("4"));

    DynamicObjectCollection checkitementry =
        accountview.getDynamicObjectCollection("checkitementry");
    // Check-item rows without an assist item are skipped, so the flex field list may be shorter
    // than the entry.
    for (DynamicObject assitem : checkitementry) {
      DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
      if (asstactitem != null) {
        String flexField = asstactitem.getString("flexfield");
        at.getAsstactitemFlexFields().add(flexField);
      }
    }

    // The account's currency setting is copied as a string, while the currency entry rows give the
    // set of allowed currency ids; rows with no currency are skipped.
    at.setAcctCurrency(accountview.getString("acctcurrency"));
    DynamicObjectCollection currencyentry =
        accountview.getDynamicObjectCollection("currencyentry");
    for (DynamicObject currencyRow : currencyentry) {
      DynamicObject currency = (DynamicObject) currencyRow.get("currency");
      if (currency != null) {
        long currencyId = currency.getLong("id");
        at.getAcctCurrencySet().add(currencyId);
      }
    }
    return at;
  }

  // 科目缓存
  public static AccountView loadAccountByNumAndOrg(
      IBuildVchContext ctx, String number, Long orgID, Long accTableID, Date date) {
    // Finds the account with a given number in an account table, visible to the org and valid on
    // the date. Found accounts are also put into the id cache used by loadAccount.
    Map<String, AccountView> accounts = ctx.getAccountNumAndOrgCache();
    AccountView at = null;

    // The key is number, org id and table id concatenated; for example, "1001" with org 1 and
    // table 2 gives "100112".
    String key = number + orgID + accTableID;

    if (accounts.containsKey(key)) {
      at = accounts.get(key);
    } else {
      // The date window is start date inclusive, end date exclusive: an account qualifies when
      // startdate <= date < enddate.
      QFilter[] filters =
          new QFilter[] {
            new QFilter("number", "=", number),
            new QFilter("accounttable", "=", accTableID),
            (QFilter)
                ThreadCache.get(
                    "BaseDataFilterbd_accountview" + orgID,
                    () -> {
                      return BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgID);
                    }),
            new QFilter("enddate", ">", date).and(new QFilter("startdate", "<=", date))
          };
      DynamicObject accountview =
          BusinessDataServiceHelper.loadSingleFromCache(
              "bd_accountview", AccountSelector, filters);
      if (accountview != null) {
        at = buildAccountView(accountview.getLong("id"), accountview);
        ctx.getAccounts().put(accountview.getLong("id"), at);
      }
      // The result is cached even when null, so a missing account is not queried again for the
      // same key.
      accounts.put(key, at);
    }
    return at;
  }

  // 核算组织缓存
  public static DynamicObject loadOrg(ISingleTaskContext ctx, Long orgID) {
    // Task-level wrapper: reuses the build context's Org and converts it into a new bos_org
    // DynamicObject cached per task; a missing org is cached as null at both levels.
    Map<Long, DynamicObject> orgCache = ctx.getOrgCache();
    if (orgCache.containsKey(orgID)) {
      return orgCache.get(orgID);
    }
    Org org = loadOrg(ctx.getBuildVchContext(), orgID);
    if (org == null) {
      orgCache.put(orgID, null);
      return null;
    }
    // A fresh object is built from the cached Org's fields rather than loaded again, so only id,
    // name, number, simplename and fcomment are set on it.
    DynamicObject orgdo = ORM.create().newDynamicObject("bos_org");

    orgdo.set("id", org.getId());
    orgdo.set("name", org.getName());
    orgdo.set("number", org.getNumber());
    orgdo.set("simplename", org.getSimplename());
    orgdo.set("fcomment", org.getFcomment());

    orgCache.put(orgID, orgdo);

    return orgdo;
  }

  // 核算组织缓存
  public static Org loadOrg(IBuildVchContext ctx, Long orgID) {
    // Loads an organization's id, name, number, simple name and comment, caching the Org per build
    // context; a missing record is cached as null so it isn't queried again.
    Map<Long, Org> orgCache = ctx.getOrgCache();
    if (orgCache.containsKey(orgID)) {
      return orgCache.get(orgID);
    }
    DynamicObject orgDo =
        BusinessDataServiceHelper.loadSingleFromCache(
            orgID, "bos_org", "id,name,number,simplename,fcomment");
    if (orgDo == null) {
      orgCache.put(orgID, null);
      return null;
    }

    Org org = new Org();
    org.setId(orgID);

    org.setName(orgDo.getString("name"));
    org.setNumber(orgDo.getString("number"));
    org.setSimplename(orgDo.getString("simplename"));
    org.setFcomment(orgDo.getString("fcomment"));

    orgCache.put(orgID, org);

    return org;
  }

  // 期间缓存
  public static DynamicObject loadPeriod(ISingleTaskContext ctx, Long periodID) {
    // Task-level wrapper around loadPeriod(IBuildVchContext): converts the Period into a bd_period
    // DynamicObject, including a period type object that carries only its id.
    Map<Long, DynamicObject> periodCache = ctx.getPeriodCache();

    if (periodCache.containsKey(periodID)) {
      return periodCache.get(periodID);
    }
    Period period = loadPeriod(ctx.getBuildVchContext(), periodID);
    if (period == null) {
      periodCache.put(periodID, null);
      return null;
    }

    DynamicObject periodDo = ORM.create().newDynamicObject("bd_period");

    periodDo.set("id", period.getId());
    periodDo.set("name", period.getName());
    periodDo.set("number", period.getNumber());
    periodDo.set("periodnumber", period.getPeriodnumber());
    periodDo.set("periodyear", period.getPeriodyear());
    periodDo.set("periodquarter", period.getPeriodquarter());
    // The begin date is stored under "beginDate", the same spelling used when the period is
    // selected in loadPeriod(IBuildVchContext).
    periodDo.set("beginDate", period.getBegindate());
    periodDo.set("enddate", period.getEnddate());

    // Only the id is set on the period type object, which is enough for readers that need
    // periodtype.id.
    DynamicObject periodtype = ORM.create().newDynamicObject("bd_period_type");
    periodtype.set("id", period.getPeriodtypeid());

    periodDo.set("periodtype", periodtype);

    periodCache.put(periodID, periodDo);

    return periodDo;
  }

  // 期间缓存
  public static Period loadPeriod(IBuildVchContext ctx, Long periodID) {
    // Loads the period's name, number, year, quarter, period number, date range and period type
    // id, caching the Period per build context; a missing record is cached as null.
    Map<Long, Period> periodCache = ctx.getPeriodCache();

    if (periodCache.containsKey(periodID)) {
      return periodCache.get(periodID);
    }

    DynamicObject periodDo =
        BusinessDataServiceHelper.loadSingleFromCache(
            periodID,
            "bd_period",
            "id,name,number,periodyear,periodquarter,periodnumber,beginDate,enddate,periodtype.id");

    if (periodDo == null) {
      periodCache.put(periodID, null);
      return null;
    }
    Period period = new Period();
    period.setId(periodID);

    period.setName(periodDo.getString("name"));
    period.setNumber(periodDo.getString("number"));
    period.setPeriodnumber(periodDo.getInt("periodnumber"));
    period.setPeriodyear(periodDo.getInt("periodyear"));
    period.setPeriodquarter(periodDo.getInt("periodquarter"));
    period.setBegindate(periodDo.getDate("beginDate"));
    period.setEnddate(periodDo.getDate("enddate"));
    period.setPeriodtypeid(periodDo.getLong("periodtype.id"));
    periodCache.put(periodID, period);
    return period;
  }

  /**
   * Convenience overload that passes 0 as the assistant type id, which only matters for the
   * assistant data detail entity.
   */
  public static Object loadAcctItemMasterID(
      IBuildVchContext ctx, Object acctItemPK, String entityKey, long orgId) {
    return loadAcctItemMasterID(ctx, acctItemPK, entityKey, orgId, 0L);
  }

  /**
   * Returns the masterid of the record that shares a master with the given id and is visible to
   * the org, caching results (including misses) per build context.
   */
  public static Object loadAcctItemMasterID(
      IBuildVchContext ctx, Object acctItemPK, String entityKey, long orgId, Long asstypeId) {
    // A null or blank-string id returns null without touching the cache.
    if (acctItemPK == null || acctItemPK instanceof String && StringUtils.isBlank((String) acctItemPK))
      return null;
    Map<String, Object> masterCache = ctx.getAcctItemMasterIDCache();
    // For assistant data details the assistant type id is appended to the key; for example entity
    // "bos_assistantdata_detail", id 5, org 1 and type 7 give "bos_assistantdata_detail517".
    String key = entityKey + acctItemPK + orgId;
    if ("bos_assistantdata_detail".equals(entityKey)) {
      key = key + asstypeId;
    }
    // A cached null entry is returned as 0L, not null.
    if (masterCache.containsKey(key)) return masterCache.get(key) == null ? 0L : masterCache.get(key);
    try {
      // A Long id of 0 returns 0L immediately and nothing is cached.
      if (acctItemPK instanceof Long) {
        long pk = (long) acctItemPK;
        if (pk == 0L) {
          return 0L;
        }
      }
      // For these three bank/cash account entities the given id itself is cached and returned as
      // the masterid, with no query.
      if ("bd_accountbanks".equalsIgnoreCase(entityKey)
          || "cas_accountcash".equalsIgnoreCase(entityKey)
          || "am_accountbank".equalsIgnoreCase(entityKey)) {
        // 这些实体直接以id作为masterid缓存
        masterCache.put(key, acctItemPK);

        return acctItemPK;
      }
      // The id is parsed from its string form, so a non-numeric id throws here and ends in the
      // catch block, which caches null.
      QFilter filter = new QFilter("id", "=", Long.parseLong(acctItemPK.toString()));
      if ("bos_assistantdata_detail".equals(entityKey)) {
        filter.and(new QFilter("group", "=", asstypeId));
      }
      // The first read only finds the record's masterid; assistant data details must also belong
      // to the given assistant type group.
      DynamicObject baseData =
          BusinessDataServiceHelper.loadSingleFromCache(
              entityKey, "id,masterid", filter.toArray());
      // The second read finds the record with that masterid that the org can see; when orgId is 0
      // the org filter is skipped.
      if (baseData != null) {
        List<QFilter> qfilters = new ArrayList<>(3);
        qfilters.add(new QFilter("masterid", "=", baseData.getLong("masterid")));
        QFilter qFilter =
            (QFilter)
                ThreadCache.get(
                    "BaseDataFilter" + entityKey + orgId,
                    () -> {
                      return BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
                    });
        if (qFilter != null && orgId != 0L) {
          qfilters.add(qFilter);
        }
        baseData =
            BusinessDataServiceHelper.loadSingleFromCache(
                entityKey, "id,masterid", qfilters.toArray(new QFilter[0]));
        if (baseData == null) {
          masterCache.put(key, null);
          return null;
        }
        masterCache.put(key, baseData.get("masterid"));
        return baseData.get("masterid");
      }
      masterCache.put(key, null);
      return null;
    } catch (Exception e) {
      // Any failure in the lookup is cached as null, so the same key is not retried for this build
      // context.
      masterCache.put(key, null);
      log.info("##");
      return null;
    }
  }

  /**
   * Returns the assist group id for a set of flex values, saving it through FlexService on the
   * first request and caching it per build context under the concatenated flex data.
   */
  public static Long loadGrpID(IBuildVchContext ctx, FlexEntireData flexEntireData) {

    // Cleaning runs before the key is built, so entries that doubleCheck drops (null values, empty
    // strings, unknown properties) do not change the key.
    doubleCheck(flexEntireData);

    Map<String, Long> grpCache = ctx.getGrpCache();

    String key = flexEntireData.concatFlexData();

    if (grpCache.containsKey(key)) {
      return grpCache.get(key);
    }

    // The target is described by a bare entity type with table alias T_GL_ASSIST on the "gl"
    // route.
    MainEntityType mainEntity = new MainEntityType();
    mainEntity.setAlias("T_GL_ASSIST");
    mainEntity.setDBRouteKey("gl");
    Long assgrpid = null;

    try {
      assgrpid = FlexService.saveFlexData(mainEntity, flexEntireData);
    } catch (KDException e) {
      // A KDException on the first save triggers one retry; a second KDException propagates to the
      // caller.
      assgrpid = FlexService.saveFlexData(mainEntity, flexEntireData);
    }

    grpCache.put(key, assgrpid);

    return assgrpid;
  }

  /**
   * Per-call lookup of the main cash flow item for an account, assist group and direction. It
   * reads the shared cache but never writes to it, returns 0 when accid is 0, and may return null
   * when no "mainitem" is found.
   */
  @Deprecated
  public static Long loadPresetCfItemID(
      IBuildVchContext ctx, long orgid, long accid, long currencyid, long assgrpid, int dc) {
    Map<String, Long> grpCache = getPreCfItemCache(ctx);
    String key = "" + orgid + accid + currencyid + assgrpid;

    if (grpCache.containsKey(key)) {
      return grpCache.get(key);
    }
    Long cfItemID = 0L;
    if (accid != 0L) {
      // dc equal to 1 selects the debit side; any other value selects credit.
      String direction = dc == 1 ? "debitlocal" : "creditlocal";
      DynamicObject acct =
          BusinessDataServiceHelper.loadSingleFromCache(accid, "bd_accountview");
      Map<String, Long> cash =
          PresetCashItemUtil.getCashFlowItemIds(acct, assgrpid, direction, orgid);
      cfItemID = cash.get("mainitem");
    }
    return cfItemID;
  }

  /**
   * Fills the thread cache with cash flow item ids for every param that isn't cached yet, in a
   * single batch call, and returns the whole cache map.
   */
  public static Map<String, Long> batchLoadPresetCfItemID(
      IBuildVchContext ctx, long orgId, long accttabId, Set<PresetCashFlowItemParam> paramList) {
    Map<String, Long> grpCache = getPreCfItemCache(ctx);
    Iterator<PresetCashFlowItemParam> listIt = paramList.iterator();
    while (listIt.hasNext()) {
      PresetCashFlowItemParam item = listIt.next();
      // Key order is org, account, assist group, dc and item type concatenated, e.g.
      // "1"+"20"+"0"+"1"+"T" gives "12001T"; loadPresetCfItemFromCache builds the same key, so
      // both must stay in step.
      String key = "" + orgId + item.getAcctId() + item.getAssgrp() + item.getDc() + item.getItemType();
      if (grpCache.containsKey(key)) {
        // Already-cached params are removed from the caller's set through the iterator, so after
        // the call the set holds only the params that were fetched here.
        listIt.remove();
      }
    }
    if (paramList.size() > 0) {
      Map<PresetCashFlowItemParam, Long> cashFlowItems =
          PresetCashItemUtil.batchGetCashFlowItemIds(new ArrayList<>(paramList), orgId, accttabId);
      for (PresetCashFlowItemParam item : paramList) {
        String key = "" + orgId + item.getAcctId() + item.getAssgrp() + item.getDc() + item.getItemType();
        Long v = cashFlowItems.get(item);
        // Params with no result from the batch are cached as 0, so they are not fetched again.
        if (v == null) {
          v = 0L;
        }
        grpCache.put(key, v);
      }
    }
    return grpCache;
  }

  /**
   * The map lives in the thread cache under "PreCfItemCache", created empty on first use; it is
   * shared by everything on the thread rather than held by ctx.
   */
  public static Map<String, Long> getPreCfItemCache(IBuildVchContext ctx) {
    return  (Map<String, Long>) ThreadCache.get("PreCfItemCache", HashMap::new);
  }

  public static Long loadPresetCfItemFromCache(
      IBuildVchContext ctx, long orgId, long accid, long assgrpid, int dc, String type) {
    Map<String, Long> grpCache = getPreCfItemCache(ctx);
    // Reads only the cache that batchLoadPresetCfItemID fills, with the same key order; a missing
    // or null entry gives 0.
    String key = "" + orgId + accid + assgrpid + dc + type;
    return grpCache.get(key) == null ? 0L : grpCache.get(key);
  }

  // 现金流量项目缓存
  public static CashFlowItem loadCashflowItem(IBuildVchContext ctx, Long cfiID) {
    // Loads a cash flow item's direction, deal-activity flag and the flex fields of its assist
    // types, caching it per build context by id. Id 0 returns null without caching, and a missing
    // record is cached as null.
    Map<Long, CashFlowItem> cfis = ctx.getCashflowItems();
    CashFlowItem at = null;
    if (cfiID == 0) return null;
    if (cfis.containsKey(cfiID)) {
      at = cfis.get(cfiID);
    } else {
      DynamicObject cashflowItem =
          BusinessDataServiceHelper.loadSingleFromCache(
              cfiID,
              "gl_cashflowitem",
              "id,direction,assistentry.id,assistentry.asstypeid,isdealactivity");
      if (cashflowItem == null) {
        cfis.put(cfiID, null);
        return null;
      }
      at = new CashFlowItem();
      at.setId(cfiID);
      at.setDirection(cashflowItem.getString("direction"));
      at.setIsdealactivity(cashflowItem.getBoolean("isdealactivity"));
      DynamicObjectCollection checkitementry =
          cashflowItem.getDynamicObjectCollection("assistentry");
      // Assist rows with no assist type are skipped when collecting flex fields.
      for (DynamicObject assitem : checkitementry) {
        DynamicObject asstactitem = (DynamicObject) assitem.get("asstypeid");
        if (asstactitem != null) {
          String flexField = asstactitem.getString("flexfield");
          at.asstactitemFlexFields.add(flexField);
        }
      }
      cfis.put(cfiID, at);
    }
    return at;
  }

  // 现金流量项目缓存
  public static CashFlowItem loadCashflowItemByNumAndOrg(
      IBuildVchContext ctx, String number, Long orgID) {
    // Finds a cash flow item by number among those visible to the org, caching by number plus org
    // id (null misses included) and also storing found items in the id cache used by
    // loadCashflowItem.
    Map<String, CashFlowItem> cfis = ctx.getCashflowItemNumAndOrgCache();
    CashFlowItem at = null;

    String key = number + orgID;

    if (cfis.containsKey(key)) {
      at = cfis.get(key);
    } else {
      QFilter[] filters =
          new QFilter[] {
            new QFilter("number", "=", number),
            (QFilter)
                ThreadCache.get(
                    "BaseDataFiltergl_cashflowitem" + orgID,
                    () -> {
                      return BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgID);
                    })
          };
      DynamicObject cashflowItem =
          BusinessDataServiceHelper.loadSingleFromCache(
              "gl_cashflowitem",
              "id,direction,assistentry.id,assistentry.asstypeid,isdealactivity",
              filters);
      if (cashflowItem != null) {
        at = new CashFlowItem();
        at.setId(cashflowItem.getLong("id"));
        at.setDirection(cashflowItem.getString("direction"));
        at.setIsdealactivity(cashflowItem.getBoolean("isdealactivity"));
        // The object is placed in the id cache before its flex fields are filled, but both caches
        // share the same instance, so the fields collected below appear there too.
        ctx.getCashflowItems().put(cashflowItem.getLong("id"), at);
        DynamicObjectCollection checkitementry =
            cashflowItem.getDynamicObjectCollection("assistentry");
        for (DynamicObject assitem : checkitementry) {
          DynamicObject asstactitem = (DynamicObject) assitem.get("asstypeid");
          if (asstactitem != null) {
            String flexField = asstactitem.getString("flexfield");

            at.asstactitemFlexFields.add(flexField);
          }
        }
      }
      cfis.put(key, at);
    }
    return at;
  }

  /**
   * Returns the masterids of all descendants of the base data whose master is basedataID, cached
   * per entity and id. The starting records themselves are not in the list.
   */
  public static List<Object> loadBaseDataSubs(
      IBuildVchContext ctx, String entityKey, Object basedataID) {
    Map<Object, List<Object>> cfis = ctx.getBasedataSubs();
    List<Object> allNodes = null;

    String key = entityKey + basedataID;

    if (cfis.containsKey(key)) {
      allNodes = cfis.get(key);
    } else {
      allNodes = new ArrayList<>();
      // Several records can share a masterid, so all of their ids are used as the roots of the
      // descent.
      List<Object> realIds =
          QueryServiceHelper.queryPrimaryKeys(
              entityKey, new QFilter("masterid", "=", basedataID).toArray(), null, -1);

      // The descent is limited to 100 levels.
      getAllLeavesFromMasterid(entityKey, allNodes, realIds, 100);

      cfis.put(key, allNodes);
    }
    return allNodes;
  }

  /**
   * Recursively adds the ids of every record whose parent is in ids_ and then their children,
   * until a level finds none; unlike getAllLeavesFromMasterid it has no depth limit and collects
   * ids instead of masterids.
   */
  private static void getAllLeaves(String entityname, List<Object> allNodes, List<Object> ids_) {
    List<Object> ids =
        QueryServiceHelper.queryPrimaryKeys(
            entityname, new QFilter("parent", "in", ids_).toArray(), null, -1);
    if (!ids.isEmpty()) {
      allNodes.addAll(ids);
      getAllLeaves(entityname, allNodes, ids);
    }
  }

  /**
   * Walks down the parent tree one level per call: the children of parentIds add their masterids
   * to allNodes, and their ids become the parents for the next level.
   */
  private static void getAllLeavesFromMasterid(
      String entityname, List<Object> allNodes, List<Object> parentIds, int Max_run) {
    // Max_run caps the recursion depth; at 0 the walk stops even if deeper levels exist.
    if (Max_run <= 0) {
      return;
    }

    List<Object> masterids = new ArrayList<>();
    List<Object> ids = new ArrayList<>();
    DataSet ds =
        QueryServiceHelper.queryDataSet(
            "kd.fi.ai.mservice.dao.BaseDataLoader",
            entityname,
            "masterid,id",
            new QFilter("parent", "in", parentIds).toArray(),
            null);
    // The data set is closed in finally so it is released even if reading a row fails.
    try {
      ds.forEach(
          row -> {
            masterids.add(row.get("masterid"));
            ids.add(row.get("id"));
          });
    } finally {
      ds.close();
    }
    // Recursion ends on the first level with no children.
    if (!ids.isEmpty()) {
      allNodes.addAll(masterids);
      Max_run--;
      getAllLeavesFromMasterid(entityname, allNodes, ids, Max_run);
    }
  }

  /**
   * Memoizes exchange rate lookups per build context; the date must be non-null because its time
   * is part of the key, and a null rate is cached as well.
   */
  public static ExchangeRate loadExchangeRateEntity(
      IBuildVchContext ctx, long exchangeTableID, long cyFromId, long cyToId, Date date) {
    Map<String, ExchangeRate> rateCache = ctx.getExchangeRateCache();
    ExchangeRate rate = null;
    long time = date.getTime();
    StringBuilder keyBuilder = new StringBuilder();
    keyBuilder
        .append(exchangeTableID)
        .append('_')
        .append(cyFromId)
        .append('_')
        .append(cyToId)
        .append('_')
        .append(time);
    // The key is table, source currency, target currency and the date's epoch milliseconds joined
    // by underscores, e.g. table 3, from 1, to 2 gives "3_1_2_" followed by the milliseconds.
    String key = keyBuilder.toString();
    if (rateCache.containsKey(key)) {
      rate = rateCache.get(key);
    } else {
      rate = ExchangeRateUtil.getNewExchangeRateEntity(exchangeTableID, cyFromId, cyToId, date);
      rateCache.put(key, rate);
    }
    return rate;
  }

  /**
   * Returns a Currency with its amount and price precision, cached per build context by id.
   */
  public static Currency loadCurrency(IBuildVchContext ctx, Long currencyID) {

    Map<Long, Currency> currencys = ctx.getCurrencys();

    Currency at = new Currency();

    // Id 0 returns a blank Currency without querying; currencyID must be non-null because it is
    // unboxed here.
    if (currencyID == 0) {
      return at;
    }
    if (currencys.containsKey(currencyID)) {
      at = currencys.get(currencyID);
    } else {
      String select = "id,amtprecision,priceprecision";
      DynamicObject cy =
          BusinessDataServiceHelper.loadSingleFromCache(currencyID, "bd_currency", select);
      // A missing currency returns the blank object uncached, so later calls for that id query
      // again.
      if (cy != null) {
        at.setId(currencyID);
        at.setAmtprecision(cy.getInt("amtprecision"));
        at.setPriceprecision(cy.getInt("priceprecision"));
        currencys.put(currencyID, at);
      }
    }
    return at;
  }

  /**
   * 批量从数据库预先获取数据
   *
   * @param entryentity 获取规则数组
   * @param fieldMaps 映射字段集合
   * @return 结果集
   */
  private static Map<String, Map<Long, Map<String, Object>>> preQueryData(
      DynamicObjectCollection entryentity, List<AccountMapTypeFieldMapEntry> fieldMaps) {
    // Empty input gives an empty map, and no query is made.
    if (entryentity == null
        || entryentity.isEmpty()
        || fieldMaps == null
        || fieldMaps.isEmpty()) {
      return new HashMap<>(1);
    }
    Map<String, Map<Long, Map<String, Object>>> result = new HashMap<>(fieldMaps.size());

    // 根据不同的基础类型组装不同的id集合
    Map<String, Set<Long>> groupType = new HashMap<>(fieldMaps.size());
    // Ids are grouped per target entity, and field maps that point at the same entity share one
    // set, so each entity is queried once.
    for (AccountMapTypeFieldMapEntry fieldMap : fieldMaps) {

      Set<Long> gt = new HashSet<>(entryentity.size());
      // Data type "0" uses the field's own entity; any other value is looked up in the assistant
      // data details, the same rule both loaders apply.
      String billtype =
          "0".equals(fieldMap.getDataType())
              ? fieldMap.getEntityid()
              : "bos_assistantdata_detail";
      for (DynamicObject entry : entryentity) {
        Object dataId = entry.get(fieldMap.getFieldkey().replace("show", "") + "_id");
        // An entry with no value for the field contributes 0 to the id set, so the id set is never
        // empty when there are entries.
        Long cc = dataId != null ? Long.parseLong(dataId.toString()) : 0L;
        gt.add(cc);
      }
      if (groupType.get(billtype) != null) {
        groupType.get(billtype).addAll(gt);
      } else {
        groupType.put(billtype, gt);
      }
    }
    // masterid 获取映射masterid；level 表示映射时哪一个级别的映射
    List<String> params = new ArrayList<>();
    // The same params list is passed to every batchQueryData call; the first call appends "id" to
    // it, so later calls select masterid, level and id as well.
    params.add("masterid");
    params.add("level");
    // The result maps each entity key to the rows returned for its ids, keyed by record id.
    for (Entry<String, Set<Long>> gType : groupType.entrySet()) {
      Map<Long, Map<String, Object>> batchQueryData =
          batchQueryData(gType.getKey(), gType.getValue(), params);
      result.put(gType.getKey(), batchQueryData);
    }
    return result;
  }

  /**
   * Loads the given properties for a set of ids of one entity and returns a map from record id to
   * a property-name-to-value map. Ids with no record get no entry.
   */
  private static Map<Long, Map<String, Object>> batchQueryData(
      String billType, Set<Long> dataIds, List<String> params) {
    if (StringUtils.isBlank(billType) || dataIds == null || dataIds.isEmpty() ||
        params == null || params.isEmpty()) {
      return new HashMap<>(1);
    }
    // "id" is needed to key the result, so it is appended when missing; this changes the caller's
    // list.
    if (!params.contains("id")) {
      params.add("id");
    }
    Map<Long, Map<String, Object>> result = new HashMap<>(dataIds.size());
    String join = String.join(",", params);
    // All ids go into a single "in" filter, so one query per call is made regardless of the set
    // size.
    DynamicObject[] load =
        BusinessDataServiceHelper.load(billType, join, new QFilter("id", "in", dataIds).toArray());
    for (DynamicObject row : load) {
      Map<String, Object> rr = new HashMap<>(params.size());
      for (String p : params) {
        Object data=null;
        // A property the entity doesn't have (for example "level" on non-hierarchical data) throws
        // here, and that value is stored as null instead of failing the row.
        try {
          data = row.get(p);
        } catch (Exception e) {
          log.info("###");
        }
        rr.put(p, data);
      }
      // Rows are keyed by Long id, so callers must look them up with Long values.
      Long id = row.getLong("id");
      result.put(id, rr);
    }
    return result;
  }

  // 帐簿类型缓存
  public static DynamicObject loadBooktype(ISingleTaskContext ctx, Long booktypeId) {
    // Loads an account book type's id, name, number and accounting type as a fresh
    // bd_accountbookstype object cached per task context; a missing record is cached as null.
    Map<Long, DynamicObject> bookTypeCache = ctx.getBooktypeCache();
    if (bookTypeCache.containsKey(booktypeId)) {
      return bookTypeCache.get(booktypeId);
    }
    DynamicObject btDo =
        BusinessDataServiceHelper.loadSingleFromCache(
            booktypeId, "bd_accountbookstype", "id,name,number,accounttype");
    if (btDo == null) {
      bookTypeCache.put(booktypeId, null);
      return null;
    }

    // A new object is built so the cached value holds only the four copied fields.
    DynamicObject booktypeDo = ORM.create().newDynamicObject("bd_accountbookstype");

    booktypeDo.set("id", booktypeId);
    booktypeDo.set("name", btDo.getString("name"));
    booktypeDo.set("number", btDo.getString("number"));
    booktypeDo.set("accounttype", btDo.getString("accounttype"));

    bookTypeCache.put(booktypeId, booktypeDo);

    return booktypeDo;
  }

  /**
   * Creates one flex value entry attached to the given flex data, with its database type taken
   * from the property's value type.
   */
  public static FlexData createSinlgeFlexData(
      FlexEntireData flexEntireData, FlexProperty flexProperty, Object value) {
    FlexData flexData = flexEntireData.new FlexData(flexEntireData, flexProperty, value);
    // Value type "3" is stored as a string; every other value type is stored as a long.
    FlexFieldDataType flexFieldDataType =
        "3".equals(flexProperty.getValueType())
            ? FlexFieldDataType.STRING
            : FlexFieldDataType.LONG;
    flexData.setDbType(flexFieldDataType);
    return flexData;
  }

  /**
   * Looks up the flex property metadata for a flex field name through FlexEntityMetaUtils.
   */
  public static FlexProperty getFlexProperty(String flexField) {
    return FlexEntityMetaUtils.getFlexProperty(flexField);
  }

  /**
   * Rebuilds the flex value list in place, dropping null entries, entries whose property can't be
   * resolved, and null or empty-string values; each kept entry is recreated through
   * createSinlgeFlexData so its database type is set.
   */
  private static void doubleCheck(FlexEntireData flexEntireData) {
    List<FlexData> flexDatas = flexEntireData.getFlexDatas();

    List<FlexData> newFlexDatas = new ArrayList<>(flexDatas.size());
    for (FlexData fd : flexDatas) {
      if (fd == null) {
        continue;
      }
      // Property metadata is cached in the thread cache per property id, so repeated values of the
      // same property resolve it once.
      FlexProperty flexProperty =
          (FlexProperty)
              ThreadCache.get(
                  "FlexProperty" + fd.getPropId(),
                  () -> {
                    return getFlexProperty(fd.getPropId());
                  });

      if (flexProperty == null || fd.getValue() == null || fd.getValue().equals("")) {
        continue;
      }

      newFlexDatas.add(createSinlgeFlexData(flexEntireData, flexProperty, fd.getValue()));
    }
    // The list is replaced even if nothing was dropped, so every remaining entry has a freshly set
    // database type.
    flexEntireData.setFlexDatas(newFlexDatas);
  }

  /**
   * Runs the same cleaning as loadGrpID on the given object and returns that same instance, not a
   * copy.
   */
  public static FlexEntireData checkFlexEntireData(FlexEntireData flexEntireData) {
    doubleCheck(flexEntireData);

    return flexEntireData;
  }
}
