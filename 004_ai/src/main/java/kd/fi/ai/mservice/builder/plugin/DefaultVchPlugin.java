/*
 * Default voucher plugin for the gl_voucher entity, filling in the hooks AbstractVchPlugin leaves
 * empty. It sets bill numbers through DapBillnoUtil, saves through SaveServiceHelper and converts
 * vouchers to DynamicObjects via toDynamicObjectVoucher. Most other methods only delegate to the
 * base class, so its SQL, sequence and delete behaviour applies unchanged. A numbering failure of
 * any kind is reported as a DapException with a localized message.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.util.VoucherSaveHelper;

public class DefaultVchPlugin extends AbstractVchPlugin {
    /**
     * Entity number passed to DapBillnoUtil when numbering; it matches the value the base class's
     * getVoucherEntity returns.
     */
    public static final String ENTITY_NAME = "gl_voucher" ;
    @Override
    public void setVoucherId(String entity, String tableName ,String entryTableName, List<IVoucher<?>> glVouchers, ISingleTaskContext taskContext ,SingleTaskResult taskResult) {
        // Delegates unchanged, so ids are still drawn on the route of the entity passed in, not on
        // ENTITY_NAME.
        super.setVoucherId(entity, tableName, entryTableName, glVouchers, taskContext, taskResult);
    }

    @Override
    public void setGlvoucherBillNo(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers, ISingleTaskContext taskContext) {
        try {
            // Each list is numbered only when it is non-empty, in separate calls, unmerged
            // vouchers first.
            if (noMergeVouchers.size() > 0) {
                DapBillnoUtil.setGLVoucherBillNo(ENTITY_NAME, noMergeVouchers, taskContext);
            }
            if (mergeVouchers.size() > 0) {
                // Each GLVoucher is cast to IVoucher<?> so the list fits the shared numbering API.
                DapBillnoUtil.setGLVoucherBillNo(ENTITY_NAME, mergeVouchers.stream().map(e -> (IVoucher<?>) e).collect(Collectors.toList()), taskContext);
            }
        } catch (Exception e) {
            // Any exception from either numbering call, including exhausted code rules, is
            // replaced by a DapException carrying this localized message.
            String errorMessage = ResManager.loadKDString("会计平台设置暂存凭证编码出错,可能编码规则已经使用完毕。", "SaveBookTasksResult_10", "fi-ai-mservice");
            throw new DapException(errorMessage);
        }
    }

    @Override
    public Object[] saveGlvoucher(ISingleTaskContext taskContext, List<IVoucher<?>> noMergeVouchers) {
        // The ORM type comes from the GLVoucher class, so the unmerged vouchers are saved as
        // objects of that type and the saved results are returned.
        IDataEntityType glVoucherType = OrmUtils.getDataEntityType(GLVoucher.class);
        return SaveServiceHelper.save(glVoucherType, noMergeVouchers.toArray());
    }

    @Override
    public Object[] saveMergeVouchers(ISingleTaskContext taskContext, List<GLVoucher> mergeVouchers) {
        // Merged vouchers are first converted to DynamicObjects with the task context, then saved
        // in one call; the returned array is the save result.
        return SaveServiceHelper.save(mergeVouchers.stream().
                map(gv->gv.toDynamicObjectVoucher(taskContext)).
                collect(Collectors.toList()).toArray(new DynamicObject[0]));
    }

    @Override
    public DataSet getVoucherDataset(String entity, String join ,List<Long> voucherids, ISingleTaskContext taskContext) {
        return super.getVoucherDataset(entity, join , voucherids, taskContext);

    }

    @Override
    public SqlBuilder getSqlBuilder(String tableName, Set<Long> allGLVoucherIds){
        return super.getSqlBuilder(tableName, allGLVoucherIds);
    }

    @Override
    public void deleteVchEntryByFid(String entryTableName, List<Object[]> params) {
        super.deleteVchEntryByFid(entryTableName, params);
    }

    @Override
    public void deleteVoucherEntry(String entryTableName, List<List<Object[]>> paramLists, ISingleTaskContext taskContext) {
        super.deleteVoucherEntry(entryTableName, paramLists, taskContext);
    }

    @Override
    public OperationResult executeOperate(String operationCode, String entity, List<Object> glVoucherIdsList, OperateOption option, ISingleTaskContext taskContext) {
        return super.executeOperate(operationCode , entity, glVoucherIdsList, option, taskContext);
    }

    @Override
    public void deleteVchBySql(String tableName, List<Object[]> voucherIds, ISingleTaskContext taskContext) {
        super.deleteVchBySql(tableName, voucherIds, taskContext);
    }

    @Override
    public void updateVoucherentry(String entryTableName, List<Object[]> params, ISingleTaskContext taskContext) {
        super.updateVoucherentry(entryTableName, params, taskContext);
    }

    @Override
    public void saveVouchers(Map<GLVoucherGroupKey, GLVoucher> result, ISingleTaskContext taskContext) {
        DynamicObject[] mergeGlVouchers=
                result.values().stream().
                map(e->e.toDynamicObjectVoucher(taskContext)).
                collect(Collectors.toList()).toArray(new DynamicObject[0]);
    }

    @Override
    public void saveGlvoucherEntry(GLVoucher v, ISingleTaskContext taskContext) {
        // 保存凭证分录
        DynamicObject glD = v.toDynamicObjectVoucher(taskContext);
        // Converts the voucher and saves only its entries collection, keyed by the voucher's org
        // and period; the header itself is not saved here.
        VoucherSaveHelper.saveGLVoucherEntries(v.getOrgId(), v.getPeriodId(), glD.getDynamicObjectCollection("entries"));
    }

    @Override
    public Long[] genarateGlVoucherId(String tableName, int size, int newGlvoucheSize, ISingleTaskContext taskContext) {
        return super.genarateGlVoucherId(tableName, size, newGlvoucheSize, taskContext);
    }

    @Override
    public void setVoucherEntryId(String dbRouteKey, IVoucher<?> voucher, String entryTableName, Long voucherID, int seqStart, ISingleTaskContext taskContext) {
        super.setVoucherEntryId(dbRouteKey, voucher, entryTableName, voucherID, seqStart, taskContext);
    }

    @Override
    public void updateVoucherEntryId(String entryTableName, long id, Long oldID, ISingleTaskContext taskContext) {
        super.updateVoucherEntryId(entryTableName, id, oldID, taskContext);
    }

    @Override
    public DynamicObjectCollection getGlVoucherEntry(GLVoucher glVoucher, ISingleTaskContext taskContext) {
        // Reads the entries property of the converted voucher, the same collection that
        // saveGlvoucherEntry stores.
        return glVoucher.toDynamicObjectVoucher(taskContext).getDynamicObjectCollection("entries");
    }
    @Override
    public DynamicObject getGlvoucherDynamicObject(GLVoucher glVoucher, ISingleTaskContext taskContext) {
        // Returns the whole converted voucher, header and entries.
        return glVoucher.toDynamicObjectVoucher(taskContext);
    }

    @Override
    public DataSet getSubmitVoucherDataset(String entity, List<Object> voucherIds, ISingleTaskContext taskContext) {
        return super.getSubmitVoucherDataset(entity, voucherIds, taskContext);
    }

    @Override
    public DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext) {
        // Works for any IVoucher, not only GLVoucher, because the conversion is called through the
        // interface.
        return voucher.toDynamicObjectVoucher(taskContext);
    }

    @Override
    public OperationResult excuteOperationResult(String operationKey, String entity, Object[] ids, OperateOption option , ISingleTaskContext taskContext) {
        return super.excuteOperationResult(operationKey,entity, ids,option,taskContext);
    }

    @Override
    public void deleteVoucher(String entity,Set<Object> ids, ISingleTaskContext taskContext) {
        // Delegates to the base delete. For ids the operation could not remove, it deletes
        // directly and clears business vouchers and DAP tracker rows. It also trims the caller's
        // set to those ids.
        super.deleteVoucher(entity, ids, taskContext);
    }

    @Override
    public void reyGLVoucherBillNo(List<IVoucher<?> > vouchers , ISingleTaskContext taskContext , String entity) {
        // Delegates to the base method, which recycles bill numbers through the code rule service.
        super.reyGLVoucherBillNo(vouchers, taskContext, entity);
    }
}
