/*
 * Removes duplicate DAP configurations so that one row is left per bill entity, ai_eventclass
 * excepted. Rows are read ordered by bill entity. The first row of each entity is marked as kept,
 * and a later row replaces it only when the kept row has a blank writeback plugin and the later
 * one does not. Every replaced or rejected row id goes into a batch delete that runs after the
 * read.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

 public class DeleteMultiDapConfigUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(DeleteMultiDapConfigUpgradeService.class.getName());
    private static final String algoKey = "kd.fi.ai.upgradeservice.DeleteMultiDapConfigUpgradeService";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result =new UpgradeResult();
        try {
            deleteData();
            result.setSuccess(true);
            log.info("UPGRADE_VCHTEMPLATE_SUCCESS");
        }catch (Exception e){
            result.setSuccess(false);
            log.info("UPGRADE_VCHTEMPLATE_ERROR");
            result.setErrorInfo("UPGRADE_VCHTEMPLATE_ERROR"+ ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    private void deleteData() {
        // The ordering keeps all rows of one bill entity consecutive. That is what allows the
        // single reused cc map to always describe the kept row of the current entity.
        String sql = "select fid as id,fbillentity as billtype,fwritebackplugin as wp from t_ai_dapconfig where fbillentity != 'ai_eventclass' order by fbillentity";
        List<Object[]> params = new ArrayList<>(16);
        Map<String, Map<String, String>> checkDataCol = new HashMap<>();
        Map<String, String> cc = new HashMap<>(3);
        try (DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                Object id = next.get("id");
                Object billtype = next.get("billtype");
                Object wp = next.get("wp");
                if (checkDataCol.containsKey(billtype)) {
                    Map<String, String> map = checkDataCol.get(billtype);
                    String wpc = map.get("wp");
                    // Example for one bill entity with rows A (blank plugin), B (plugin p) and C
                    // (plugin q). A is kept first. B replaces it and A is queued for deletion. C
                    // is queued because B's plugin is not blank. B survives.
                    if (StringUtils.isBlank(wpc) && StringUtils.isNotBlank(wp)) {
                        // 已标记为要保存的，为空
                        params.add(new Long[]{Long.parseLong(map.get("id"))});
                        // 重新标记
                        cc.clear();
                        cc.put("id", id.toString());
                        cc.put("billtype", billtype.toString());
                        // A null plugin is stored as an empty string so that the later isBlank
                        // check treats it as blank.
                        cc.put("wp", wp != null ? wp.toString() : "");
                        checkDataCol.put(billtype.toString(), cc);
                    } else {
                        params.add(new Long[]{Long.parseLong(id.toString())});
                    }
                } else {
                    // 标记要保存
                    cc.clear();
                    cc.put("id", id.toString());
                    cc.put("billtype", billtype.toString());
                    cc.put("wp", wp != null ? wp.toString() : "");
                    checkDataCol.put(billtype.toString(), cc);
                }
            }
        }
        // The delete runs only when at least one duplicate was found. All deletes go in one batch
        // keyed by fid.
        if(!params.isEmpty()) {
            String delSql = "delete from t_ai_dapconfig where fid = ?";
            DB.executeBatch(DBRoute.of("fi"), delSql, params);
        }
    }
}
