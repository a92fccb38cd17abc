/*
 * Groups bill ids by the operation that builds their vouchers, drops bills already tracked for a
 * re-run operation, and stamps that operation on vouchers. Several methods only pass through to
 * DapBuildVoucherCommonUtil. splitReloperAndBilltype reads the bill type's write table when one
 * exists, and every id not found there goes under the bill's main operation.
 */
package kd.fi.ai.dap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 单据生成凭证的操作设置工具，部分方法委托给DapBuildVoucherCommonUtil
 */
public class DapWriteAndBlackOpSetUtil {
    private static Log logger = LogFactory.getLog(DapWriteAndBlackOpSetUtil.class);
    //需要走buildvoucher方法的单据的操作集合
    public static final String NEEDBUILDOPS = "needbuildops";
    //要过滤掉的操作集合
    public static final String NOTBUILDOPS = "notbuildops";

    /**
     * 注册写入/过滤操作的服务
     *
     * @param isopen
     * @param billtype
     * @return
     */
    public static Boolean registerDapWriteAndBlackOpService(Boolean isopen, String billtype) {
        return DapBuildVoucherCommonUtil.registerDapWriteAndBlackOpService(isopen, billtype);
    }

    /**
     * 构建单据与 自订表的关系
     *
     * @param billtype
     * @return
     */
    public static Boolean createDapTableToBill(String billtype) {
        return DapBuildVoucherCommonUtil.createDapTableToBill(billtype);
    }

    public static Map<String, String> getBuildVoucherOptFromBill(String billtype) {
        return DapBuildVoucherCommonUtil.getBuildVoucherOptFromBill(billtype);
    }

    /**
     * 根据 单据编码和源数据id，按操作对源数据id分组
     *
     * @param billtype
     * @param billIds
     * @return 操作和源数据id的映射
     */
    public static Map<String, Set<Long>> splitReloperAndBilltype(String billtype, Set<Long> billIds) {
        // Missing or empty inputs return an empty map with no main operation key.
        Map<String, Set<Long>> result = new HashMap<>(16);
        if (billtype == null || billIds == null || billIds.isEmpty()) {
            return result;
        }
        // A copy, so ids can be removed here without changing the caller's set.
        Set<Long> billids = new HashSet<>(billIds);
        Map<String, String> buildVoucherOptFromBill = getBuildVoucherOptFromBill(billtype);
        // The main operation is the single key when exactly one build operation is configured. A
        // map {"submit": …} gives "submit", while zero or several entries give "audit".
        String mainoper = buildVoucherOptFromBill.size() == 1 ? buildVoucherOptFromBill.entrySet().iterator().next().getKey() : "audit";
        if (DapBuildVoucherCommonUtil.getDistributeHasDapWBill(billtype)) {

            String tableName = DapBuildVoucherCommonUtil.getWriteTableName(billtype);

            SqlBuilder sbd = new SqlBuilder();
            // Reads the recorded operation of each requested id for this bill type.
            sbd.append("select foper,fsourcebillid from ").append(tableName).append(" where fbilltype = ?", billtype).append(" and ").appendIn("fsourcebillid", new ArrayList<>(billids));
            String dbRouteKey = DapBuildVoucherCommonUtil.getDBRouteKey(billtype);
            try (DataSet queryDataSet = DB.queryDataSet(DapWriteAndBlackOpSetUtil.class.getName(), DBRoute.of(dbRouteKey), sbd)) {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    String oper = row.getString("foper");
                    // Rows with a blank operation are skipped, so their ids stay in billids and
                    // end under the main operation.
                    if (oper == null || StringUtils.isBlank(oper)) {
                        continue;
                    }
                    Long sid = row.getLong("fsourcebillid");
                    Set<Long> ids = result.computeIfAbsent(oper, v -> new HashSet<>(16));
                    ids.add(sid);
                    // An id recorded with two operations appears under both.
                    billids.remove(sid);
                }
            }

        }
        // The main operation key is always present, with an empty set when every id was matched
        // above.
        Set<Long> ids = result.computeIfAbsent(mainoper, v -> new HashSet<>(16));
        ids.addAll(billids);
        return result;
    }

    /**
     * 从 sourcebillIds 中移除 ai_daptracker 中已记录该重算操作的单据
     *
     * @param sourcebillIds
     * @param reoper
     * @param billtype
     * @param booktype
     */
    public static void preCheckBillidsToReoper(Set<Long> sourcebillIds, String reoper, String billtype, Long booktype) {
        // When no build operation is configured for the bill type, nothing is filtered.
        Map<String, String> buildVoucherOptFromBill = getBuildVoucherOptFromBill(billtype);
        if (buildVoucherOptFromBill.isEmpty()) {
            return;
        }
        QFilter Fi = new QFilter("sourcebillid", "in", sourcebillIds);
        QFilter Ft = new QFilter("billtype", "=", billtype);
        QFilter Fb = new QFilter("booktype", "=", booktype);
        QFilter Fr = new QFilter("reoper", "=", reoper);
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.service.GenerateVoucherProcess", "ai_daptracker", "sourcebillid", new QFilter[]{Fi, Ft, Fb, Fr}, null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // Changes the caller's set in place, so it must be mutable.
                sourcebillIds.remove(row.getLong("sourcebillid"));
            }
        }
    }

    /**
     * 给生成的凭证设置操作属性
     *
     * @param needInCol
     * @param reoper
     */
    public static void insertReOperToMap(Map<Long, Voucher> needInCol, String reoper) {
        // Sets reoper on every voucher in place. The map keys are not used.
        for (Map.Entry<Long, Voucher> ni : needInCol.entrySet()) {
            ni.getValue().setReoper(reoper);
        }
    }
}
