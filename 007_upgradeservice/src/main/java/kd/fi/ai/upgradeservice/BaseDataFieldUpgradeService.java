/*
 * Upgrades base-data mapping rules in the ai database whose ffactorvalue is still a single space.
 * updateData groups the selected rows by rule id, keeping each rule's source entity and the source
 * ids of its entries; rows with a blank source entity are skipped. For each rule, insertBaseData
 * adds one dynamic field row and writes the entity key and display name into the rule head. When
 * the rule has entries, it also fills each entry's source id and an 'entity:code' string, reading
 * the codes with getBaseNumberMap from the entity's own table. Writing the head changes
 * ffactorvalue, so an upgraded rule no longer matches the selection.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ExceptionUtils;

public class BaseDataFieldUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.ai.upgradeservice.BaseDataMappingUpgradeService");

    private static final String ALGOKEY = "kd.fi.ai.upgradeservice.BaseDataMappingUpgradeService";

    private static final String AI = "ai";

    private static final String T_AI_BASEFIELDMAPENTRY = "t_ai_basefieldmapentry";

    /**
     * The left join returns a rule that has no entries as one row whose entry columns are null.
     */
    private static final String SELECTSQL = "select a.fid,a.fsourcebasedata,b.fentryid,b.fsrcdatamapping from t_ai_basedatamapping a left join t_ai_basedatamappingentry b on (a.fid = b.fid ) where a.ffactorvalue = ' '";

    /**
     * Parameters are the entity key, the display name, the entity key again and the rule id.
     */
    private static final String UPDATESQL = "update t_ai_basedatamapping set ffactorvalue = ?, ffactorname = ?, ffactorvalue_base = ? where fid = ?";

    /**
     * Parameters are the source id, the 'entity:code' string and the entry id.
     */
    private static final String UPDATEENTRYSQL = "update t_ai_basedatamappingentry set fsrcdatamapping0 = ?, fbdinfoimport = ? where fentryid = ?";

    /**
     * Parameters are the rule id, the new entry id, the sequence, the data type, the entity key,
     * the display name and the field key.
     */
    private static final String INSERT_FIELD_SQL = "insert into t_ai_basefieldmapentry(fid,fentryid,fseq,fdatatype,fentityid ,ffieldname,ffieldkey)"
            + " values(?,?,?,?,?,?,?)";
    private static final String SELECT_FIELDS = "fid,fnumber";
    // 实体标志与编码的分隔符
    private static final char COMMON = ':';

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            updateData();
            result.setSuccess(true);
            log.info("upgrade_baseDataFieldMapping_success");
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("upgrade_baseDataFieldMapping_error:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setErrorInfo("upgrade_baseDataFieldMapping_error："+ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    public void updateData(){
        //把需要升级的数据取出来
        DataSet qd;
        // 缓存id对应的基础资料标志
        Map<Long, String> entityNameMap = new HashMap<>(16);
        // Maps each rule id to a map from entry id to source id; an empty inner map marks a rule
        // that has no entries.
        Map<Long, Map<Long, Long>> entryIdMap = new HashMap<Long, Map<Long, Long>>(16);

        qd = DB.queryDataSet(ALGOKEY,DBRoute.of(AI),SELECTSQL);
        try {
            for(Row row : qd) {
                Long fid = row.getLong("fid");
                String sourcebasedata = row.getString("fsourcebasedata");
                if (StringUtils.isBlank(sourcebasedata)) {
                    continue;
                }
                //缓存到map
                entityNameMap.putIfAbsent(fid, sourcebasedata);
                // The inner map is created before the entry check, so a rule without entries is
                // still registered and upgraded.
                Map<Long, Long> fentryIdMap = entryIdMap.computeIfAbsent(fid, K -> new HashMap<>());
                Long entryId = row.getLong("fentryid");
                // A null or zero entry id comes from a rule with no entries and adds nothing to
                // the map.
                if(null == entryId || 0L == entryId){
                    continue;
                }
                fentryIdMap.put(entryId, row.getLong("fsrcdatamapping"));
            }
        }finally {
            qd.close();
        }

        //更新数据及动态字段
        for (Map.Entry<Long, Map<Long, Long>> entry : entryIdMap.entrySet()) {
            Long fid = entry.getKey();
            String entityNumber = entityNameMap.get(fid);

            Map<Long, Long> fentryIdMap = entry.getValue();
            // Rules without entries get only the dynamic field and the head update, so
            // getBaseNumberMap is never called with an empty id set.
            if(fentryIdMap.isEmpty()){
                insertBaseData(fid, entityNumber, null, null);
                continue;
            }
            //set集合去重，获取源id
            Set<Long> souceIdSet = new HashSet<>(fentryIdMap.size());
            fentryIdMap.forEach((k, v) -> souceIdSet.add(v));

            //source基础资料编码
            Map<Long, String> numberMap = getBaseNumberMap(entityNumber, souceIdSet);
            insertBaseData(fid, entityNumber, fentryIdMap, numberMap);
        }
    }

    /**
     * 更新基础资料映射表
     * @param fid             规则id
     * @param entityNumber    实体标志
     * @param fentryIdMap     fentryId和源id集合
     * @param numberMap       源id和编码
     */
    public void insertBaseData(Long fid, String entityNumber, Map<Long, Long> fentryIdMap, Map<Long, String> numberMap){
        // If the metadata lookup fails, for example for an unknown entity, the entity key is used
        // as the name instead.
        String baseDataName = " ";
        try {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            baseDataName = dataEntityType.getDisplayName().toString();
        } catch (Exception e) {
            //实体不存在时使用实体标志作为名称
            log.info("{} in BaseDataFieldUpgradeService not exist ", entityNumber);
            baseDataName = entityNumber;
        }

        // updateData passes null for both maps only for rules with no entries; the dynamic field
        // and the head are written in both branches.
        if(null == fentryIdMap || null == numberMap){
            //增加动态字段及更新头属性字段
            insertField(fid, entityNumber, baseDataName);
            updateHead(fid, entityNumber, baseDataName);
        }else {
            //增加动态字段及更新头属性字段
            insertField(fid, entityNumber, baseDataName);
            updateHead(fid, entityNumber, baseDataName);
            //更新分录属性字段
            updateEntry(fid, entityNumber, fentryIdMap, numberMap);
        }
    }

    private void updateEntry(Long fid, String entityNumber, Map<Long, Long> fentryIdMap, Map<Long, String> numberMap) {
        List<Object[]> paramList = new ArrayList<>(fentryIdMap.size());
        Long souceId = 0L;
        StringBuilder builder = null;
        for (Map.Entry<Long, Long> entry : fentryIdMap.entrySet()) {
            souceId = entry.getValue();
            builder = new StringBuilder();
            // A source id missing from numberMap, for example one not found in the entity table,
            // gets an empty code, so the string ends with the separator.
            String number = StringUtils.isNotBlank(numberMap.get(souceId)) ? numberMap.get(souceId) : "";
            builder.append(entityNumber).append(COMMON).append(number);
            Object[] params = new Object[]{souceId, builder.toString(), entry.getKey()};
            paramList.add(params);
        }

        // All entries of the rule are updated in a single batch.
        if(!CollectionUtils.isEmpty(paramList)){
            DB.executeBatch(DBRoute.of(AI), UPDATEENTRYSQL, paramList);
        }
    }

    private void updateHead(Long fid, String entityNumber, String baseDataName) {
        Object[] params = new Object[]{entityNumber, baseDataName, entityNumber, fid};
        DB.execute(DBRoute.of(AI), UPDATESQL, params);
    }

    private void insertField(Long fid, String entityNumber, String baseDataName) {
        //生成fentryId
        long[] entiesIds = DBServiceHelper.genLongIds(T_AI_BASEFIELDMAPENTRY, 1);
        Object[] params =new Object[] {fid, entiesIds[0], 0, 0, entityNumber, baseDataName, "srcdatamapping0"};
        DB.execute(DBRoute.of(AI), INSERT_FIELD_SQL, params);
    }

    /**
     * 获取fid与基础资料编码映射集合
     * */
    public Map<Long,String> getBaseNumberMap(String entityNumber, Set<Long> souceIdSet){
        Map<Long,String> map = new HashMap<>();

        // As in insertBaseData, a failed metadata lookup is caught, so an unknown entity yields no
        // codes. The query reads the entity's own table through its own route.
        String alias;
        String dbRouteKey;
        try {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            alias = dataEntityType.getAlias();
            dbRouteKey = dataEntityType.getDBRouteKey();
        } catch (Exception e) {
            log.info("{} in BaseDataFieldUpgradeService not exist ", entityNumber);
            return map;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();

        // Selects fid and fnumber from the entity's table alias with an IN list of the source ids;
        // when called from updateData, souceIdSet always has at least one id.
        sqlBuilder.append("SELECT ", new Object[0])
                .append(SELECT_FIELDS, new Object[0])
                .append(" FROM ", new Object[0])
                .append(alias, new Object[0])
                .append(" WHERE ", new Object[0])
                .appendIn("FID", new ArrayList<>(souceIdSet));
        DataSet qd = DB.queryDataSet(ALGOKEY,DBRoute.of(dbRouteKey),sqlBuilder);
        try {
            for(Row row : qd){
                // Ids not found in the table are left out of the map, and updateEntry turns them
                // into an empty code.
                map.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }finally {
            qd.close();
        }
        return map;
    }
}
