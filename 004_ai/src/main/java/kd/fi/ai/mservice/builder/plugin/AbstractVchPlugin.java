/*
 * Provides the base voucher plugin that the voucher-building steps call to number, save, query,
 * operate on and delete general-ledger vouchers and their entry rows. Voucher and entry ids are
 * drawn through VchPluginUtil or SequenceReader. Queries and operations go through the platform
 * query and operation helpers. Row maintenance runs batched SQL on the gl route against table
 * names passed in by the caller. Several hooks (bill numbering, saving, DynamicObject conversion)
 * do nothing or return null here and are filled in by subclasses such as DefaultVchPlugin.
 * deleteVoucher first tries the platform delete operation, then deletes directly and clears
 * business-voucher and DAP tracker rows for ids that operation could not remove.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.service.helper.VchPluginUtil;
import kd.fi.bd.service.voucher.TempVoucherService;

public class AbstractVchPlugin implements IVchPlugin {
    private static Log logger = LogFactory.getLog(AbstractVchPlugin.class);
    @Override
    public void setVoucherId(String entity, String tableName ,String entryTableName, List<IVoucher<?>> glVouchers, ISingleTaskContext taskContext ,SingleTaskResult taskResult) {
        // The DB route key comes from the entity's main type, so header and entry ids are drawn
        // from that entity's database. Headers are numbered first, then entry rows, and last the
        // task result gathers all general-ledger voucher ids.
        MainEntityType glMainEntityType = SourceBillHelper.getMainEntityType(entity);
        String dbRouteKey = glMainEntityType.getDBRouteKey();
        VchPluginUtil.setVoucherId(dbRouteKey, glVouchers, tableName, taskContext);
        VchPluginUtil.setVoucherEntryId(dbRouteKey, glVouchers, entryTableName, taskContext);
        VchPluginUtil.setAllGLVoucherId(taskResult);
    }
    /**
     * 设置总账凭证单据号
     *
     * @param noMergeVouchers
     * @param mergeVouchers
     * @param taskContext
     */
    @Override
    public void setGlvoucherBillNo(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers, ISingleTaskContext taskContext) {

    }

    /**
     * 保存未合并的总账凭证
     *
     * @param taskContext
     * @param noMergeVouchers
     */
    @Override
    public Object[] saveGlvoucher(ISingleTaskContext taskContext, List<IVoucher<?>> noMergeVouchers) {
        // The base version saves nothing and returns null; DefaultVchPlugin overrides it to save
        // the vouchers through SaveServiceHelper.
        return null;
    }

    /**
     * 保存合并后的总账凭证
     *
     * @param taskContext
     * @param mergeVouchers
     */
    @Override
    public Object[] saveMergeVouchers(ISingleTaskContext taskContext, List<GLVoucher> mergeVouchers) {
        // Also returns null here, so callers get a save result only from a subclass override.
        return null;
    }

    /**
     * 获取单据状态为B的凭证DataSet
     *
     * @param entity
     * @param voucherIds
     * @param taskContext
     * @return
     */
    @Override
    public DataSet getSubmitVoucherDataset(String entity, List<Object> voucherIds, ISingleTaskContext taskContext) {
        // Selects id and billno for the given ids, keeping only rows with billstatus B. The first
        // argument is the algorithm key that labels this query in the DataSet engine.
        return QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult",
                entity,    "id,billno", new QFilter[] { new QFilter("id", "in", voucherIds),
                new QFilter("billstatus", "=", "B") }, null);
    }

    /**
     * 获取凭证的DataSet
     *
     * @param entity
     * @param join
     * @param voucherids
     * @param taskContext
     * @return
     */
    @Override
    public DataSet getVoucherDataset(String entity, String join ,List<Long> voucherids, ISingleTaskContext taskContext) {
        // join is passed as the selected-field string, so it names the columns the DataSet returns
        // for the matched voucher ids.
        return QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult", entity ,
                join , new QFilter("id", "in", voucherids).toArray(), null);
    }

    /**
     * 根据总账凭证Fid删除分录
     *
     * @param entryTableName
     * @param params
     */
    @Override
    public void deleteVchEntryByFid(String entryTableName, List<Object[]> params) {
        // Each Object[] in params carries one fid value and becomes one statement in the batch.
        // The route is fixed to gl rather than taken from the entity.
        DB.executeBatch(DBRoute.of("gl"), "delete from " + entryTableName + " where fid = ?", params);
    }

    /**
     * 根据总账凭证Fid和分录ID删除分录
     *
     * @param entryTableName
     * @param paramLists
     */
    @Override
    public void deleteVoucherEntry(String entryTableName, List<List<Object[]>> paramLists,
                                   ISingleTaskContext taskContext) {
        // Each Object[] must hold the voucher fid followed by the entry fentryid, matching the
        // placeholder order.
        String sql = "delete from " + entryTableName + " where fid=? and fentryid = ?";
        // Every inner list is sent as its own batch, so an empty outer list runs no SQL.
        paramLists.forEach(e -> {
            DB.executeBatch(DBRoute.of("gl"), sql, e);
        });
    }

    /**
     * 对凭证执行指定操作
     *
     * @param operationCode
     * @param entity
     * @param glVoucherIdsList
     * @param option
     */
    @Override
    public OperationResult executeOperate(String operationCode, String entity, List<Object> glVoucherIdsList,
                                          OperateOption option, ISingleTaskContext taskContext) {
        // Converts the id list to an array for the operation service; the returned result reports
        // which ids succeeded.
        return OperationServiceHelper.executeOperate(operationCode, entity, glVoucherIdsList.toArray(), option);
    }

    /**
     * 根据凭证ID删除总账凭证
     *
     * @param tableName
     * @param voucherIds
     * @param taskContext
     */
    @Override
    public void deleteVchBySql(String tableName, List<Object[]> voucherIds, ISingleTaskContext taskContext) {
        // Each Object[] in voucherIds holds a single fid. Only rows of tableName are removed, so
        // entry rows need their own delete, such as deleteVchEntryByFid.
        String sql = "delete from " + tableName + " where fid = ?";
        DB.executeBatch(DBRoute.of("gl"), sql, voucherIds);
    }

    /**
     * 更新分录所属的凭证ID
     *
     * @param entryTableName
     * @param params
     */
    @Override
    public void updateVoucherentry(String entryTableName, List<Object[]> params, ISingleTaskContext taskContext) {
        // Each Object[] is {new fid, old fid}: the first value is written and the second selects
        // the rows, which moves entries from one voucher to another.
        String sql = "update " + entryTableName + " set fid=? where fid=?";
        DB.executeBatch(DBRoute.of("gl"), sql, params);
    }

    /**
     * 合并凭证保存
     *
     * @param result
     * @param taskContext
     */
    @Override
    public void saveVouchers(Map<GLVoucherGroupKey, GLVoucher> result, ISingleTaskContext taskContext) {

    }

    /**
     * 保存总账凭证分录
     *
     * @param v
     */
    @Override
    public void saveGlvoucherEntry(GLVoucher v, ISingleTaskContext taskContext) {
    }

    /**
     * 生成指定长度的GL凭证ID
     *
     * @param tableName
     * @param size
     * @param newGlvoucheSize
     * @param taskContext
     * @return
     */
    @Override
    public Long[] genarateGlVoucherId(String tableName, int size, int newGlvoucheSize, ISingleTaskContext taskContext) {
        // size fixes the length of the array handed to the reader, and newGlvoucheSize is how many
        // ids are requested from tableName's sequence on the gl route. For example, size 3 with
        // count 3 yields three new ids.
        SequenceReader glReader = new SequenceReader(new DBRoute("gl"));
        return glReader.getSequences(new Long[size], tableName, newGlvoucheSize);
    }

    /**
     * 设置凭证分录ID
     *
     * @param dbRouteKey
     * @param voucher
     * @param entryTableName
     * @param voucherID
     * @param seqStart
     * @param taskContext
     */
    @Override
    public void setVoucherEntryId(String dbRouteKey, IVoucher<?> voucher, String entryTableName, Long voucherID,
                                  int seqStart, ISingleTaskContext taskContext) {
        // Copies the entry list so that the same row order is used when entry ids are matched to
        // the sequence batch below.
        List<IVoucherEntry> allRows = new ArrayList<>(voucher.getEntryRows());
        int seq = seqStart;
        // Rows are numbered consecutively from seqStart and linked to voucherID; with seqStart 1
        // and three rows, seq becomes 1, 2 and 3.
        for (IVoucherEntry row : voucher.getEntryRows()) {
            row.setSeq(seq);
            row.setId(voucherID);
            seq++;
        }
        // Checked after numbering, so a voucher with no rows asks the sequence reader for nothing.
        if (allRows.isEmpty())
            return;
        SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
        // One batch of allRows.size() ids is drawn from the entry table's sequence on the given
        // route and assigned in list order.
        Long[] entryIds = sReader.getSequences(new Long[allRows.size()], entryTableName, allRows.size());
        for (int i = 0; i < entryIds.length; i++) {
            allRows.get(i).setEntryId(entryIds[i]);
        }
    }

    /**
     * 主键回填
     *
     * @param entryTableName
     * @param id
     * @param oldID
     * @param taskContext
     */
    @Override
    public void updateVoucherEntryId(String entryTableName, long id, Long oldID, ISingleTaskContext taskContext) {
        // Single-statement form of updateVoucherentry: every entry row under oldID is moved to id.
        DB.update(DBRoute.of("gl"), "update " + entryTableName + " set fid = ? where fid = ?", new Object[] { id, oldID });
    }

    @Override
    public DynamicObjectCollection getGlVoucherEntry(GLVoucher glVoucher, ISingleTaskContext taskContext) {
        // Returns null in the base class; DefaultVchPlugin returns the converted voucher's entries
        // collection.
        return null;
    }

    @Override
    public DynamicObject getGlvoucherDynamicObject(GLVoucher glVoucher, ISingleTaskContext taskContext) {
        return null;
    }

    @Override
    public SqlBuilder getSqlBuilder(String tableName, Set<Long> allGLVoucherIds) {
        // appendIn adds the ids as an IN list over fid, so the query returns which of the given
        // voucher ids exist in tableName.
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select fid from ").append(tableName).append(" where ").appendIn("fid",
                new ArrayList<>(allGLVoucherIds));
        return sbd;
    }

    @Override
    public DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext) {
        // The base returns null; a subclass must override this to supply the DynamicObject form of
        // a voucher.
        return null;
    }

    /**
     * 执行操作，删除，暂存，提交，审核
     *
     * @param operationKey
     * @param entity
     * @param ids
     * @param option
     * @return
     */
    @Override
    public OperationResult excuteOperationResult(String operationKey, String entity, Object[] ids, OperateOption option,
                                                 ISingleTaskContext taskContext) {
        // Same call as executeOperate, but takes the ids already as an array.
        return OperationServiceHelper.executeOperate(operationKey, entity, ids, option);
    }

    /**
     * 删除凭证；删除操作未成功的凭证直接从数据库删除，并清理对应的业务凭证和DAP关系
     *
     * @param entity
     * @param ids
     */
    @Override
    public void deleteVoucher(String entity,Set<Object> ids, ISingleTaskContext taskContext) {
        OperateOption operateOption = OperateOption.create();
        // Sets the isTcc variable to true on the option before the delete operation runs.
        operateOption.setVariableValue("isTcc", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", entity ,
                ids.toArray(), operateOption);
        // Counts the ids the delete operation removed; this count is logged even when some ids
        // failed.
        int size= operationResult.getSuccessPkIds().size();
        logger.info(String.format("通过删除操作删除的记录有---%s---条", size));
        if (!operationResult.isSuccess()) {
            // Successful ids are removed from the caller's set, so afterwards ids holds only the
            // failures. With ids {1,2,3} and success for 1, the set becomes {2,3}.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                for (Object successPkId : successPkIds) {
                    ids.remove(successPkId);
                }
            }
            if (!ids.isEmpty()) {
                // The remaining ids are deleted directly through DeleteServiceHelper, and
                // temporary voucher records with the same ids are removed next. The set's elements
                // must be Long for that array conversion.
                size = DeleteServiceHelper.delete(entity,
                        new QFilter("id", "in", ids).toArray());
                TempVoucherService.deleteByIds(ids.toArray(new Long[0]));
                logger.info(String.format("通过数据库删除的记录有---%s---条", size));
                // The remaining ids are joined with commas to form the IN lists of the cleanup
                // statements, e.g. 2,3.
                String joinids = StringUtils.join(ids.toArray(), ',');
                logger.info("开始删除失败的业务凭证");
                // Business voucher entries are deleted before their headers because the subquery
                // finds them through t_ai_bizvoucher. Reversing the order would leave those
                // entries unreachable. The DAP tracker pair below follows the same order.
                DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in ("+joinids+"))");
                DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fglvoucherid in ("+joinids+")");
                logger.info("开始删除失败的DAP关系");
                DB.execute(DBRoute.of("gl"), "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in ("+joinids+"))");
                DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fvoucherid in ("+joinids+")");
                // At this point ids.size() is the number of ids left after the operation's
                // successes were removed, not the number passed in.
                logger.info(String.format("总记录有---%s---条", ids.size()));
            }
        }
    }


    @Override
    public void reyGLVoucherBillNo(List<IVoucher<?> > vouchers , ISingleTaskContext taskContext , String entity) {
        logger.info("二次合并回收断号");
        Map<Long, IVoucher> dyVoucherMap = new HashMap<>();
        // Converts the vouchers into DynamicObjects of the given entity, filling dyVoucherMap
        // along the way. If nothing is converted, there are no numbers to recycle.
        List<DynamicObject> glVouchers = DapBillnoUtil.convertToDynamicObject(entity, vouchers, taskContext, dyVoucherMap);
        if (glVouchers == null || glVouchers.isEmpty()) {
            return;
        }
        ICodeRuleService crservice = ServiceFactory.getService(ICodeRuleService.class);
        glVouchers.stream().forEach(v -> {
            // Each voucher's billno is handed back to the code rule service under its org_id so
            // that the number can be issued again.
            crservice.recycleNumber(entity, v, v.getString("org_id"), v.getString("billno"));
        });
    }

    @Override
    public String getVoucherEntity(Long voucherid) {
        // Returns gl_voucher for every id; the argument is not consulted.
        return "gl_voucher" ;
    }

    @Override
    public String getPreviewVoucherEntity(Long orgId , Long booktypeId){
        // Returns the same preview entity for every org and book type.
        return "ai_previewvoucher";
    }

}
