/*
 * Moves legacy business rules in the ai database from a single account table to the
 * multi-account-table layout, all inside one transaction that is rolled back on any exception. It
 * first renames basefactor and asstfactor field keys to their 'show' forms. It then finds rules
 * with no row in t_ai_acctmaptype_accttab and rebuilds each one's account-table link and single
 * table entry from the old faccttableid column. Finally it copies fseq into frowindex wherever the
 * row index is still 0.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 处理升级历史业务规则，用于多账表支持
 * 1、数据升级
 */
public class AcctMapTypeMultiAcctTabUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(AcctMapTypeMultiAcctTabUpgradeService.class.getName());

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 数据升级，旧版业务规则只存在单个账表，需要插入到多账表
        try(TXHandle tx = TX.required()) {
            try {
                // 升级分类辅助资料字段
                String baseSql ="update t_ai_acctfieldmapentry set  ffieldkey = replace (ffieldkey,  'basefactor', 'basefactorshow') where ffieldkey not like 'basefactorshow%' and ffieldkey not like 'asstfactorshow%';";
                String asstSql ="update t_ai_acctfieldmapentry set  ffieldkey = replace (ffieldkey,  'asstfactor', 'asstfactorshow') where ffieldkey not like 'basefactorshow%' and ffieldkey not like 'asstfactorshow%';";
                DB.execute(DBRoute.of("ai"), baseSql + asstSql);

                // The left join with a null FBasedataId keeps only rules that have no
                // account-table row yet, so rules already upgraded are not selected again.
                String querySql = "SELECT A.FId fid, A.faccttableid faccttableid, B.Fpkid pkid"
                        +"	FROM t_ai_accountmaptype A"
                        +"	LEFT JOIN t_ai_acctmaptype_accttab B ON B.FId=A.FId"
                        +"	WHERE B.FBasedataId is null";
                String idKey = "fid";
                String acctTabkey = "faccttableid";

                List<Map<String, Long>> coll = DB.query(DBRoute.of("ai"), querySql, rs -> {
                    List<Map<String, Long>> collResult = new ArrayList<>(10);
                    while (rs.next()){
                        Map<String, Long> mapType = new HashMap<>(16);
                        mapType.put(idKey, rs.getLong(idKey));
                        mapType.put(acctTabkey, rs.getLong(acctTabkey));
                        collResult.add(mapType);
                    }
                    return collResult;
                });

                // One id per selected rule for each target table; mulIds[i] and mapIds[i] belong
                // to the i-th rule in coll.
                long[] mulIds = DB.genLongIds("t_ai_acctmaptype_accttab", coll.size());
                long[] mapIds = DB.genLongIds("t_ai_acctmaptableentry", coll.size());
                int i = 0;
                StringBuilder sqlBuilder = new StringBuilder();
                for(Map<String, Long> obj : coll){
                    // 先删除旧数据
                    sqlBuilder.append("delete from t_ai_acctmaptype_accttab where fid = ").append(obj.get(idKey))
                            .append(";");
                    sqlBuilder.append("delete from t_ai_acctmaptableentry where fid = ").append(obj.get(idKey))
                            .append(";");
                    // 根据流程修复数据
                    sqlBuilder.append("insert into t_ai_acctmaptype_accttab(fpkid,fid,fbasedataid) values (")
                            .append(mulIds[i]).append(",").append(obj.get(idKey)).append(",").append(obj.get(acctTabkey)).append(");");
                    // The single table entry gets sequence 1 and field key 'accfieldshow0', and
                    // points at the rule's old account table.
                    sqlBuilder.append("insert into t_ai_acctmaptableentry(fentryid,fid,fseq,fentryaccttable,ffieldkey) values (")
                            .append(mapIds[i]).append(",").append(obj.get(idKey)).append(",").append((1)).append(",").append(obj.get(acctTabkey))
                            .append(",").append("'").append("accfieldshow0").append("'").append(");");
                    i++;
                }

                // Skipped when no rule needs upgrading, because the builder would then be empty.
                if( coll.size() > 0 ){
                    DB.execute(DBRoute.of("ai"), sqlBuilder.toString());
                }
                // 需要更新分录序号
                String updateEntrySql = "update t_ai_accountmapentry set frowindex = fseq where frowindex = 0";
                DB.execute(DBRoute.of("ai"), updateEntrySql);

                result.setSuccess(true);
            } catch (Exception e) {
                // Marking rollback undoes the key renames, inserts and row-index update together
                // when any step throws.
                tx.markRollback();
                result.setSuccess(false);
                log.info("AcctMapTypeMultiAcctTabUpdateFailed");
                result.setErrorInfo("AcctMapTypeMultiAcctTabUpdateFailed" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return result;
    }
}
