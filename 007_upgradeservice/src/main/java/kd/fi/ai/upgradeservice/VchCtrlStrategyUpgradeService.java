/*
 * Adds missing control-strategy rows for voucher templates during an upgrade. upgrade reads the
 * template's basedata view id and default strategy from the sys database, then gathers the
 * organizations that already have strategy rows. It subtracts those from the create-org ids found
 * in t_ai_vchtemplate in the ai database. Remaining ids are kept only if they still exist in
 * t_org_org. buildStrategyData then turns each one into a header row and a detail row, and
 * insertVchStrategy writes both batches in a new transaction. Any exception reaches
 * beforeExecuteSqlWithResult, which reports it as a failed UpgradeResult instead of throwing it.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 凭证模板控制策略升级：为未配置控制策略的模板存量组织补充控制策略
 */
public class VchCtrlStrategyUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog("kd.fi.ai.upgradeservice.VchCtrlStrategyUpgradeService");

    // 查询控制策略
    private static final String CTRL_STRATEGY = "select a.fid, b.fdefaultctrlstrategy from t_bd_basedataview a, " +
            "t_bd_defaultctrlstrategy b where a.fbasedataid = b.fbasedataid and a.fbasedataid = 'ai_vchtemplate' ";
    // 查询控制策略分录
    private static final String CTRL_STRATEGYROW = "select fid,fcuid from T_BD_CtrlStrategy t where fbasedataviewid = ? ";
    // 查询模板中的组织
    private static final String VCH_TEMPLATESQL = "select fcreateorgid from t_ai_vchtemplate t group by fcreateorgid ";
    /**
     * The SQL ends at the where keyword; SqlBuilder.appendIn supplies the fid condition with the
     * org ids.
     */
    private static final String ORG_TEMPLATESQL = "select fid from t_org_org t where ";
    // 插入主表
    private static final String INSERTSTRATEGYS = "insert into t_bd_ctrlstrategy(fmodifierid,fcreatorid," +
            "fbasedataviewid,fcuid,fdisablerid,fmasterid,fmodifytime,fcreatetime,fenable,fstatus,fdisabledate," +
            "fnumber,fid) values (?,?,?,?,?,?,?,?,?,?,?,?,?) ";
    // 插入子表
    private static final String INSERTDETAILS = "insert into t_bd_ctrlstrategydetail(fid,fcreateorgid,fmanagestrategy," +
            "fctrlstrategy,fctrltype,fseq,fentryid) values (?,?,?,?,?,?,?)";

    /**
     * 为模板存量组织中未配置控制策略的组织补充控制策略
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        log.info("class VchCtrlStrategyUpgradeService Execute starting...");
        UpgradeResult result = new UpgradeResult();
        try {
            upgrade();
            result.setSuccess(true);
        } catch (Exception e) {
            // Only the exception message is kept in the result; the stack trace is not logged
            // here.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        log.info("class VchCtrlStrategyUpgradeService Execute end...");
        return result;
    }

    /**
     * Returns without writing anything at any of several points: no view id or default strategy,
     * no existing strategy rows, no template orgs, or no orgs left after filtering.
     */
    private void upgrade() throws Exception {
        DataSet defaultData = getSrategyData();
        String viewId = null;
        String defaultStrategy = null;
        // If the query returns several rows, only the values of the last row remain.
        for (Row row : defaultData) {
            viewId = row.getString("fid");
            defaultStrategy = row.getString("fdefaultctrlstrategy");
        }
        if(StringUtils.isBlank(viewId) || StringUtils.isBlank(defaultStrategy)){
            log.info("VchCtrlStrategyUpgradeService no data to upgrade:{},{}", viewId, defaultStrategy);
            return;
        }
        log.info("VchCtrlStrategyUpgradeService viewId:{}, defaultData:{}", viewId, defaultStrategy);

        // 1.获取控制策略分录中的组织
        DataSet rowData = getSrategyRowData(viewId);
        List<Long> rowList = new ArrayList<>(10);
        for (Row row : rowData) {
            rowList.add(row.getLong("fcuid"));
        }
        // When no organization has a strategy row yet, the upgrade stops here and inserts nothing.
        if(rowList.isEmpty()){
            log.info("VchCtrlStrategyUpgradeService no rowData to upgrade:{}", rowList);
            return;
        }
        log.info("VchCtrlStrategyUpgradeService rowMap to upgrade:{}", rowList);
        // 2.模板存量组织
        DataSet vchOrgData = getVchTemplateOrgData();
        List<Long> vchOrgId = new ArrayList<>(10);
        for (Row row : vchOrgData) {
            vchOrgId.add(row.getLong("fcreateorgid"));
        }
        if(vchOrgId.isEmpty()){
            return;
        }
        log.info("VchCtrlStrategyUpgradeService vchOrgId to upgrade:{}", vchOrgId);
        // 3. 获取存量组织中没配置控制策略的组织信息
        vchOrgId.removeAll(rowList);
        log.info("VchCtrlStrategyUpgradeService vchOrgId remove end:{}", vchOrgId);
        if(vchOrgId.isEmpty()){
            return;
        }
        // The ids are copied into a List of Object for the appendIn call below.
        List<Object> orgList = new ArrayList<>(vchOrgId.size());
        for (Long orgId : vchOrgId) {
            orgList.add(orgId);
        }
        // 3.1获取未配置控制策略中仍存在的组织
        List<Long> vchQueryOrgId = new ArrayList<>(vchOrgId.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        // 查询组织表中的组织
        sqlBuilder.append(ORG_TEMPLATESQL).appendIn("fid",orgList);
        // Template org ids whose row in t_org_org is gone are dropped, so no strategy is created
        // for a deleted organization.
        try (DataSet qd = DB.queryDataSet(VchCtrlStrategyUpgradeService.class.getName(), DBRoute.of("sys"), sqlBuilder)) {
            for (Row row : qd) {
                vchQueryOrgId.add(row.getLong("fid"));
            }
        }
        log.info("VchCtrlStrategyUpgradeService vchQueryOrgId query end:{}", vchQueryOrgId);
        if(vchQueryOrgId.isEmpty()){
            return;
        }
        // 4.构造控制策略
        buildStrategyData(viewId, defaultStrategy, vchQueryOrgId);
    }

    /**
     * 查询凭证控制策略
     * @return fid,fdefaultctrlstrategy
     */
    private DataSet getSrategyData(){
        // sys中
        DBRoute route = DBRoute.of("sys");
        return DB.queryDataSet(VchCtrlStrategyUpgradeService.class.getName(), route, CTRL_STRATEGY );
    }

    /**
     * 查询凭证控制策略分录
     * @return fid,fcuid
     */
    private DataSet getSrategyRowData(String baseDataViewId){
        // sys中
        DBRoute route = DBRoute.of("sys");
        return DB.queryDataSet(VchCtrlStrategyUpgradeService.class.getName(), route, CTRL_STRATEGYROW,new Object[]{baseDataViewId});
    }

    /**
     * 查询凭证模板中存量组织
     * @return fcreateorgid
     */
    private DataSet getVchTemplateOrgData(){
        // 获取ai中模板存量组织
        DBRoute route = DBRoute.of("ai");
        return DB.queryDataSet(VchCtrlStrategyUpgradeService.class.getName(), route, VCH_TEMPLATESQL );
    }

    /**
     * 构造插入的数据
     * @param viewId 基础资料视图id
     * @param defaultStrategy 控制策略类型
     * @param vchOrgIds 配置控制策略组织
     * @throws Exception 异常
     */
    private void buildStrategyData(String viewId, String defaultStrategy, List<Long> vchOrgIds) throws Exception {
        int size = vchOrgIds.size();
        List<Object[]> strategys = new ArrayList<>(size);
        List<Object[]> strategyDetails = new ArrayList<>(size);
        // Both id arrays have one id per organization, and index i pairs the org with its header
        // id and its detail id.
        Long[] strategyIds = DBServiceHelper.genLongIds("sys", "t_bd_ctrlstrategy", size);
        Long[] detailIds = DBServiceHelper.genLongIds("sys", "t_bd_ctrlstrategydetail", size);
        for (int i = 0; i < size; i++) {
            Long createOrgId = vchOrgIds.get(i);
            Long strategyId = strategyIds[i];
            Long detailId = detailIds[i];
            Date date = new Date();
            // Positions follow the column order of INSERTSTRATEGYS: modifier, creator, view id,
            // org id as fcuid, disabler, master, modify and create time, enable, status, disable
            // date, number and finally fid.
            Object [] strategy = new Object[13];
            strategy[0] = 1;
            strategy[1] = 1;
            strategy[2] = viewId;
            strategy[3] = createOrgId;
            strategy[4] = 0;
            strategy[5] = 0;
            strategy[6] = date;
            strategy[7] = date;
            strategy[8] = " ";
            strategy[9] = " ";
            strategy[10] = null;
            strategy[11] = " ";
            strategy[12] = strategyId;
            strategys.add(strategy);
            // detail[0] repeats the header's fid, linking this detail row to its header; the
            // default strategy from the view goes to fctrlstrategy.
            Object [] detail = new Object[7];
            detail[0] = strategyId;
            detail[1] = createOrgId;
            detail[2] = "2";
            detail[3] = defaultStrategy;
            detail[4] = "S";
            detail[5] = 0;
            detail[6] = detailId;
            strategyDetails.add(detail);
        }
        insertVchStrategy(strategys, strategyDetails);
    }

    /**
     * 事务插入
     * @param strategys 主表数据
     * @param strategyDetails 子表数据
     * @throws Exception 异常
     */
    private void insertVchStrategy(List<Object[]> strategys, List<Object[]>  strategyDetails) throws Exception {
        // 事务控制
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DBRoute route = DBRoute.of("sys");
                // 批量插入主表数据
                if (!strategys.isEmpty()){
                    DB.executeBatch(route, INSERTSTRATEGYS, strategys);
                }
                // 批量插入子表数据
                if(!strategyDetails.isEmpty()){
                    DB.executeBatch(route, INSERTDETAILS, strategyDetails);
                }
            }catch (Exception error){
                // Rollback is marked before rethrowing so that upgrade's caller records the
                // failure.
                txHandle.markRollback();
                log.error(error);
                throw error;
            }
        }
    }
}
