/*
 * Prepares writeback handling for bills during upgrade. First it collects the distinct bill
 * entities whose DAP configuration is flagged on and registers the writeback and
 * blacklist-operation service for each. Then it reads the distinct business types in the GL
 * business-task table and, for those not already collected, only creates the DAP table on the
 * bill. beforeExecuteSqlWithResult reports any exception as a failed result.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;

public class DapWriteBillUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.ai.upgradeservice.DapWriteBillUpgradeService");
    private static final String algoKey = "kd.fi.ai.upgradeservice.DapWriteBillUpgradeService";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result =new UpgradeResult();
        try {
            updateData();
            result.setSuccess(true);
            log.info("UPGRADE_VCHTEMPLATE_SUCCESS");
        }catch (Exception e){
            result.setSuccess(false);
            log.info("UPGRADE_VCHTEMPLATE_ERROR");
            result.setErrorInfo("UPGRADE_VCHTEMPLATE_ERROR"+ ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }


    private void updateData() {
        List<String> billtypes = new ArrayList<>(16);
        // Only configurations with fisdap = '1' count, and distinct keeps each bill entity once.
        String sql = "select distinct fbillentity from t_ai_dapconfig where fisdap = '1'";
        try (DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql)) {
            for (Row row : queryDataSet) {
                String billtype = row.getString("fbillentity");
                billtypes.add(billtype);
            }
        }
        // The first query's list is filled before the second query runs because it is used there
        // to filter the second query's results.
        billtypes.stream().forEach(v -> DapWriteAndBlackOpSetUtil.registerDapWriteAndBlackOpService(true, v));
        
        // 为业务任务中尚未处理的单据生成回写表
        List<String> billtypesbat = new ArrayList<>(16);
        String businessSql = "select distinct fbusiness from t_gl_businesstask ";
        try (DataSet businessDataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), businessSql)) {
            for (Row row : businessDataSet) {
                String billtype = row.getString("fbusiness");
                // Bills already registered above are skipped, so each bill entity gets either
                // registration or table creation, not both. A billtype that is null in both lists
                // is also skipped.
                if (!billtypes.contains(billtype)) {
                    billtypesbat.add(billtype);
                }
            }
        }
        billtypesbat.stream().forEach(v -> DapWriteAndBlackOpSetUtil.createDapTableToBill(v));
    }
}
