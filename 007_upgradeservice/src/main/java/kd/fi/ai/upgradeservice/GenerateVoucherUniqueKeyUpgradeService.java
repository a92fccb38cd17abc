/*
 * Gives DAP configurations without a custom unique key the literal value $uuid. The first pass
 * collects the ids of rows whose key is null, empty or a single space. One batch update then sets
 * the key for all of them, and any exception is reported as a failed result.
 */
package kd.fi.ai.upgradeservice;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class GenerateVoucherUniqueKeyUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.ai.upgradeservice.GenerateVoucherUniqueKeyUpgradeService");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result =new UpgradeResult();
        try {
            upgradeData();
            result.setSuccess(true);
            log.info("UPGRADE_VCHTEMPLATE_SUCCESS");
        }catch (Exception e){
            result.setSuccess(false);
            log.info("UPGRADE_VCHTEMPLATE_ERROR");
            result.setErrorInfo("UPGRADE_VCHTEMPLATE_ERROR"+ ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    private void upgradeData() {
        String sql = "select fid,fbillentity,fcustomuniquekey from t_ai_dapconfig";
        // Collecting into a set means each fid is updated only once even if a row comes back
        // twice.
        Set<Long> needUpgradeBillIds = new HashSet<>(128);
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.upgradeservice.GenerateVoucherUniqueKeyUpgradeService", DBRoute.of("fi"), sql)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String cuk = row.getString("fcustomuniquekey");
                // Only these three exact values count as missing. A key of two spaces, for
                // example, is left unchanged.
                if (cuk == null || "".equals(cuk) || " ".equals(cuk)) {
                    needUpgradeBillIds.add(row.getLong("fid"));
                }
            }
        }
        if (!needUpgradeBillIds.isEmpty()) {
            // Every selected row gets the same literal text $uuid. No identifier is generated
            // here.
            String updateSql = "update t_ai_dapconfig set fcustomuniquekey = '$uuid' where fid = ?";
            // Each id becomes a one-element parameter array, which is one execution of the update
            // in the batch.
            List<Object[]> params = needUpgradeBillIds.stream().map(v -> new Object[]{v}).collect(Collectors.toList());
            DB.executeBatch(DBRoute.of("fi"), updateSql, params);
        }
    }
}
