/*
 * Adds a factor-import section to every bos_importtemplate whose business object is
 * ai_accountmaptype, for templates that do not have one yet. updateData loads the template ids and
 * drops those that already hold a 'factorimport' entry. preData then inserts one parent entry and
 * ten child field entries for each remaining template. Finally every existing entry with one of
 * those ten field keys is marked importable. All SQL runs on the sys route, and
 * beforeExecuteSqlWithResult turns any exception into a failed UpgradeResult that carries the
 * stack trace.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.ExceptionUtils;

/*
  升级：规则码(bos)导入模板中，增加要素导入，方便除了界面上要素值的导入，通过要素编码还可以修改引用规则的配置要素。
 */
public class AccountMapFactEntityUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(
            "kd.fi.ai.upgradeservice.AccountMapFactEntityUpgradeService");
    /**
     * Query key passed to every DB.queryDataSet call in this class.
     */
    private static final String algoKey = "kd.fi.ai.upgradeservice.AccountMapFactEntityUpgradeService";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // 后门DB调整导入是否进行导入操作
            updateData();
            result.setSuccess(true);
            log.info("UPGRADE_AccountMapType_SUCCESS");
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("UPGRADE_AccountMapType_ERROR");
            result.setErrorInfo(
                    "UPGRADE_AccountMapType_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    private void updateData() {
        // 规则码导入模板的id
        DynamicObject[] load =  BusinessDataServiceHelper.load("bos_importtemplate", "id", new QFilter( "bizobject","=", "ai_accountmaptype").toArray());
        // Ids of all matching templates; the next query removes the ones already upgraded, so only
        // the rest receive new entries and a rerun inserts no duplicates.
        List<Long> ids = Arrays.asList(load).stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        // 删除已经修改的模板
        String presql = "select fid from T_BAS_IMPORTTEMPLATEENTRY where fid in (select fid from T_BAS_IMPORTTEMPLATE where fbizobject = 'ai_accountmaptype') and ffieldkey = 'factorimport'";
        DataSet qd = DB.queryDataSet(algoKey, DBRoute.of("sys"), presql);
        try {
            // A template with several 'factorimport' entries yields several rows, and removing an
            // id that is already gone leaves the list unchanged.
            for (Row next : qd) {
                ids.remove(next.getLong("fid"));
            }
        } finally {
            qd.close();
        }
        // 填充旧数据混合字段
        List<String> cc = new ArrayList<>(10);
        cc.add("factornumber1");
        cc.add("factorvalue1");
        cc.add("factornumber2");
        cc.add("factorvalue2");
        cc.add("factornumber3");
        cc.add("factorvalue3");
        cc.add("factornumber4");
        cc.add("factorvalue4");
        cc.add("factornumber5");
        cc.add("factorvalue5");
        preData(ids, cc);

        String sql = "select fentryid,ffieldkey,fisimport from T_BAS_IMPORTTEMPLATEENTRY where fid in (select fid from T_BAS_IMPORTTEMPLATE where fbizobject = 'ai_accountmaptype')";
        DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("sys"), sql);
        List<Object[]> params = new ArrayList<>();
        try {
            for (Row next : queryDataSet) {
                // Collects only entries with one of the ten factor keys that are not yet
                // importable; the query scans every ai_accountmaptype template, not just the ones
                // preData touched, while the rows preData inserted already carry FISIMPORT '1'.
                if( cc.contains( next.get("ffieldkey")) && !next.getBoolean("fisimport") ) {
                    params.add(new Object[]{next.getLong("fentryid")});
                }
            }
        }finally {
            queryDataSet.close();
        }

        // The batch update runs only when at least one entry needs changing.
        if(! params.isEmpty() ){
            String updataSql = "update T_BAS_IMPORTTEMPLATEENTRY set fisimport = '1' where fentryid = ?";
            DB.executeBatch(DBRoute.of("sys"), updataSql, params);
        }
    }

    /**
     *  填充旧数据
     * @param ids 填充模板id
     * @param cc  填充的数据
     */
    private void preData(List<Long> ids , List<String> cc) {
        // Nothing is inserted when every template already has the factor entries.
        if( ids.isEmpty()) {
            return;
        }
        for (Long id : ids) {
            // Stays 0 when the template has no 'ai_accountmaptype' entry, in which case the new
            // parent entry is stored with parent id 0.
            Long fparentId = 0L;
            // 获取账表分录字段，用作父id
            String sql = "select fentryid from T_BAS_IMPORTTEMPLATEENTRY where ffieldkey = 'ai_accountmaptype' and fid = ?";
            DataSet qq = getQueryData(sql, new Object[]{id});
            try{
                Iterator<Row> iterator = qq.iterator();
                // Only the first matching entry is used as the parent.
                if (iterator.hasNext()) {
                    fparentId = iterator.next().getLong("fentryid");
                }
            }finally{
                qq.close();
            }
            //增加基础要素
            long[] idsss = DBServiceHelper.genLongIds("T_BAS_IMPORTTEMPLATEENTRY", 11);
            sql = "INSERT INTO T_BAS_IMPORTTEMPLATEENTRY(FID, FENTRYID, FPARENTENTRYID, FSEQ, FFIELDKEY, FFIELDNAME, FMUSTINPUT, FDESCRIPTION, FISIMPORT, FISFIELD, FIMPORTPROP, FEXPORTPROP)VALUES (?, ?, ?,  '67', 'factorimport' , ' ', '0', ' ', '1', '1', ' ', ' ')";
            // The parent entry gets sequence 67 and is linked under the account-map-type entry
            // found above.
            setExcete(sql, new Object[]{id, idsss[0], fparentId});

            List<Object[]> params = new ArrayList<>(cc.size());
            int i = 1;
            for (String c : cc) {
                // Child i gets id idsss[i], parent idsss[0] and sequence 67+i; for example,
                // 'factornumber1' gets 68 and 'factorvalue5' gets 77.
                params.add(new Object[]{id, idsss[i], idsss[0], 67+i, c });
                i++;
            }

            if(! params.isEmpty() ){
                String presql = "INSERT INTO T_BAS_IMPORTTEMPLATEENTRY(FID, FENTRYID, FPARENTENTRYID, FSEQ, FFIELDKEY, FFIELDNAME, FMUSTINPUT, FDESCRIPTION, FISIMPORT, FISFIELD, FIMPORTPROP, FEXPORTPROP) VALUES (?, ?, ?,  ?, ? , ' ', '0', ' ', '1', '1', ' ', ' ')";
                setExceteBat(presql, params);
            }
        }
    }

    /**
     * These helpers use the sys route, the same route as the direct DB calls in updateData.
     */
    private DataSet getQueryData(String sql, Object[] params){
        return DB.queryDataSet(algoKey, DBRoute.of("sys"), sql, params);
    }

    private void setExcete(String sql, Object[] params){
        DB.execute(DBRoute.of("sys"), sql, params);
    }

    private void setExceteBat(String sql, List<Object[]> params){
        DB.executeBatch(DBRoute.of("sys"), sql, params);
    }
}
