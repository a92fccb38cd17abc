/*
 * Provides two static helpers for voucher building. rebuildEntryGroupKey collapses a voucher's
 * entry rows by the group key the union helper computes: the first row for each key stays in the
 * voucher, and later rows with that key go to the helper's merge call.
 * rebackCurrTaskBuildVoucherData undoes a build run for a set of source bills. It reads the
 * business voucher ids, tracker ids and general-ledger voucher ids created since a start time.
 * Then, in a new transaction, it deletes the vouchers through the delete operation, force-deletes
 * any vouchers that operation left, and finally deletes the business voucher and tracker rows it
 * found.
 */
package kd.fi.ai.mservice.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.singlebillaction.UnionGLVoucherHelper;
import kd.fi.bd.service.voucher.TempVoucherService;

public class BuildVoucherUtils {

    /**
     * Returns a map from each group key to the row kept for it, and rewrites the voucher's own
     * entry list in place. Kept rows stay in order of first appearance. Example: rows A, B, C with
     * keys k1, k2, k1 leave the list as [A, B], pass C with A to MergeVchEntryRow, and return {k1:
     * A, k2: B}.
     */
    public static Map<GLVoucherEntryGroupKey, GLVoucherEntry> rebuildEntryGroupKey(GLVoucher glVoucher, UnionGLVoucherHelper unionHelper) {
        Map<GLVoucherEntryGroupKey, GLVoucherEntry> groupRows = new HashMap<GLVoucherEntryGroupKey, GLVoucherEntry>(glVoucher.getEntryRows().size());

        // The loop iterates over a snapshot because the live list is emptied next and refilled
        // inside the loop.
        List<GLVoucherEntry> entryRows = new ArrayList<GLVoucherEntry>(glVoucher.getEntryRows());
        glVoucher.getEntryRows().clear();

        for (GLVoucherEntry row : entryRows) {
            GLVoucherEntryGroupKey groupKey = unionHelper.CreateEntryGroupKey((IVoucher) glVoucher, row);
            // A repeated key does not put the row back into the voucher; only the row already kept
            // for that key stays in the list.
            if (groupRows.containsKey(groupKey)) {
                unionHelper.MergeVchEntryRow((IVoucher) glVoucher, groupRows.get(groupKey), row);
            }
            else {
                groupRows.put(groupKey, row);
                glVoucher.getEntryRows().add(row);
            }
        }
        return groupRows;
    }

    /**
     * 回滚
     *
     * @param billids
     * @param start
     * @param billtype
     */
    public static void rebackCurrTaskBuildVoucherData(Set<Long> billids, Date start, String billtype) {

        // Business vouchers are matched by source bill id, source bill type and a createtime at or
        // after start. Only records from this run or later are picked up.
        Set<Long> bizvids = new HashSet<>(16);
        // 查出bizvoucher
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(), "ai_bizvoucher", "id",
            new QFilter[]{new QFilter("sourcebillid", "in", billids), new QFilter("sourcebill", "=", billtype), new QFilter(
                "createtime", ">=", start)}, null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                bizvids.add(row.getLong("id"));
            }
        }

        // Tracker rows supply both their own ids and the general-ledger voucher ids they point to.
        // They are filtered the same way, but on createdate.
        Set<Long> vids = new HashSet<>(16);
        Set<Long> dapids = new HashSet<>(16);
        // 查出daptracker
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(), "ai_daptracker", "id,voucherid",
            new QFilter[]{new QFilter("sourcebillid", "in", billids), new QFilter("billtype", "=", billtype), new QFilter(
                "createdate", ">=", start)}, null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                dapids.add(row.getLong("id"));
                vids.add(row.getLong("voucherid"));
            }
        }
        // All deletions run in a new transaction, independent of any caller transaction. Any
        // throwable marks it for rollback, so the deletions done so far are undone before the
        // DapException is thrown.
        try (TXHandle xc = TX.requiresNew()) {
            try {

                if (!vids.isEmpty()) {
                    // 删除凭证
                    OperateOption operateOption = OperateOption.create();
                    // The vouchers are removed through the regular gl_voucher delete operation,
                    // with the isTcc variable set to true.
                    operateOption.setVariableValue("isTcc", "true");
                    OperationResult operationResult =
                        OperationServiceHelper.executeOperate("delete", "gl_voucher", vids.toArray(),
                            operateOption);
                    int size = operationResult.getSuccessPkIds().size();
                    // After a partial or total failure, the ids that were deleted are removed from
                    // vids, leaving only the vouchers the operation did not delete. Example: vids
                    // {1,2,3} with success ids {1,3} leaves {2}.
                    if (!operationResult.isSuccess()) {
                        List<Object> successPkIds = operationResult.getSuccessPkIds();
                        if (successPkIds != null && !successPkIds.isEmpty()) {
                            for (Object successPkId : successPkIds) {
                                vids.remove(successPkId);
                            }
                        }
                        if (!vids.isEmpty()) {
                            // 有应用的单据，直接强制删除
                            size = DeleteServiceHelper.delete("gl_voucher", new QFilter("id", "in", vids).toArray());
                            TempVoucherService.deleteByIds(vids.toArray(new Long[]{}));
                            String joinids = StringUtils.join(vids.toArray(), ',');
                            DB.execute(DBRoute.of("gl"),
                                "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in ("
                                    + joinids + "))");
                            DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fglvoucherid in (" + joinids + ")");
                            DB.execute(DBRoute.of("gl"),
                                "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in ("
                                    + joinids + "))");
                            DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fvoucherid in (" + joinids + ")");
                        }
                    }
                }
                // Business vouchers collected earlier are deleted by their own ids, entries first,
                // whether or not they were already removed along with a voucher above.
                if (!bizvids.isEmpty()) {
                    // 删除业务凭证
                    String joinids = StringUtils.join(bizvids.toArray(), ',');
                    DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in (" + joinids + ")");
                    DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fid in (" + joinids + ")");

                }
                // Tracker rows are deleted by their own ids in the same way, the entry table
                // before the header table.
                if (!dapids.isEmpty()) {
                    String joinids = StringUtils.join(dapids.toArray(), ',');
                    DB.execute(DBRoute.of("gl"), "delete from t_ai_daptrackerentry where fid in (" + joinids + ")");
                    DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fid in (" + joinids + ")");
                }

            }
            catch (Throwable ex) {
                xc.markRollback();
                // The wrapped message carries the bill ids, bill type and start time, so a failed
                // run can be traced.
                throw new DapException("rebackCurrTaskBuildVoucherData is error:sids:" + billids
                    + ";billtype:" + billtype + ";start:" + start, ex);
            }
        }

    }
}
