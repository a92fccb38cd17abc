/*
 * Fills in database ids for generated vouchers and their entry rows, links business vouchers to
 * the GL vouchers they produced, and removes GL vouchers together with their business voucher and
 * DAP tracking rows. setVoucherId and setVoucherEntryId draw ids in bulk from the sequence service
 * of the given database route. setAllGLVoucherId copies each GL voucher's current id onto its
 * business vouchers, so it carries real ids only after setVoucherId has run on the GL vouchers.
 * deleteVoucher first tries the standard delete operation and then deletes directly whatever ids
 * the operation did not remove.
 */
package kd.fi.ai.mservice.service.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.bd.service.voucher.TempVoucherService;

/**
 * 凭证插件一些工具方法
 */
public class VchPluginUtil {
    
    private static Log logger = LogFactory.getLog(VchPluginUtil.class);
    
    /**
     * 为凭证填写内码。
     */
    public static void setVoucherId(String dbRouteKey, List<IVoucher<?>> vouchers, String vchTabName, ISingleTaskContext taskContext) {
        
        // This line always logs; the copy with the --DAP-- prefix is added only when the task
        // context asks for detailed output.
        logger.info(ResManager.loadKDString("为凭证填写内码", "SaveBookTasksResult_7", "fi-ai-mservice"));

        if (taskContext.getShowInfo()) {
            logger.info("--DAP--"+ResManager.loadKDString("为凭证填写内码", "SaveBookTasksResult_7", "fi-ai-mservice"));
        }

        if (vouchers.size() == 0) {
            return;
        }

        // 获取每张凭证内码，注意流水号服务是按分库的。
        SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
        // One value is drawn per voucher even if some vouchers already have ids; those values go
        // unused.
        Long[] ids = sReader.getSequences(new Long[vouchers.size()], vchTabName, vouchers.size());
        
        for(int i = 0; i < ids.length; i++) {
            IVoucher<?> iVoucher = vouchers.get(i);
            // Only vouchers still holding 0 receive a new id, so ids set earlier are kept. ids[i]
            // is paired by position with vouchers.get(i).
            if (iVoucher.getId() == 0L) {
                iVoucher.setId(ids[i]);
            }
        }
    }
    
    
    /**
     * 为总账凭证分录填写内码、序号。
     */
    public static void setVoucherEntryId(String dbRouteKey, List<IVoucher<?>> vouchers, String entryTableName, ISingleTaskContext taskContext) {
        logger.info(ResManager.loadKDString("为总账凭证分录填写内码、序号", "SaveBookTasksResult_9", "fi-ai-mservice"));
        if (taskContext.getShowInfo()) {
            logger.info("--DAP--"+ResManager.loadKDString("为总账凭证分录填写内码、序号", "SaveBookTasksResult_9", "fi-ai-mservice"));
        } 

        List<IVoucherEntry> allRows = new ArrayList<>();
        // 从全量凭证中获取分录，并填写序号。
        for(IVoucher<?> voucher : vouchers) {
            allRows.addAll(voucher.getEntryRows());
            // 从1开始
            int seq = 1;
            // Sequence numbers restart at 1 for each voucher: a voucher with three rows gets 1, 2,
            // 3, and the next voucher starts again at 1.
            for(IVoucherEntry row : voucher.getEntryRows()) {
                // 填写分录的序号
                row.setSeq(seq);
                seq++;
            }
        }
        
        // If no voucher has rows, no ids are requested from the sequence service.
        if (allRows.size() == 0) {
            return;
        }

        // 获取每个分录内码
        SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
        Long[] entryIds = sReader.getSequences(new Long[allRows.size()], entryTableName, allRows.size());
        
        for(int i = 0; i < entryIds.length; i++) {
            // Rows get ids in voucher order and then in row order. Unlike voucher ids, an existing
            // entry id is overwritten.
            allRows.get(i).setEntryId(entryIds[i]);
        }
    }
    
    
    /**
     * 用关联的tmpGuid，通过键值关系，保持多个GL凭证的业务凭证BizVoucher与GL凭证的关联关系。
     * @param taskResult
     */
    public static void setAllGLVoucherId(SingleTaskResult taskResult) {
        // 建立TmpGuid与GLVoucher的map关联。
        Map<String, GLVoucher> glVoucherMap = new HashMap<>(taskResult.getBookResult().getGlVouchers().size());
        for(GLVoucher glVoucher : taskResult.getBookResult().getGlVouchers().values()) {
            String glTmpGuid = glVoucher.getTmpGuid();
            // If two GL vouchers share a tmpGuid, the one iterated last wins.
            glVoucherMap.put(glTmpGuid, glVoucher);
        }
        
        // 为每个新生成单据关联内码。
        for(BizVoucher bizVoucher : taskResult.getBookResult().getNewBizVouchers().values()) {
            setOneGLVoucherId(glVoucherMap, bizVoucher, taskResult);
        }
        // 为历史单据关联内码。
        for(BizVoucher histBizVoucher : taskResult.getBookResult().getHistBizVouchers().values()) {
            setOneGLVoucherId(glVoucherMap, histBizVoucher, taskResult);
        }
        
    }
    public static void deleteVoucher(Set<Object> ids) {
        OperateOption operateOption = OperateOption.create();
        // isTcc is passed to the delete operation as a variable set to "true"; what it does is up
        // to that operation.
        operateOption.setVariableValue("isTcc", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "gl_voucher", ids.toArray(), operateOption);
        int size = operationResult.getSuccessPkIds().size();
        logger.info(String.format("通过删除操作删除的记录有---%s---条",size));
        if (!operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                for (Object successPkId : successPkIds) {
                    // The caller's set is changed in place: ids that were deleted are removed,
                    // leaving only those the operation failed to delete.
                    ids.remove(successPkId);
                }
            }
            if (!ids.isEmpty()) {
                // Remaining ids are deleted straight from gl_voucher and from the temporary
                // voucher table. ids must hold Long values for toArray(new Long[0]).
                size = DeleteServiceHelper.delete("gl_voucher", new QFilter("id", "in", ids).toArray());
                // 删除中间表数据
                TempVoucherService.deleteByIds(ids.toArray(new Long[0]));
                logger.info(String.format("通过数据库删除的记录有---%s---条",size));
                String joinids = StringUtils.join(ids.toArray(), ',');
                // 删除业务凭证分录
                logger.info("开始删除失败的业务凭证");
                // Entry rows are found through their header's fglvoucherid, so entries must be
                // deleted before the header rows below, or they could no longer be located. The
                // DAP tracker entries and headers follow the same order.
                DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in (" + joinids + "))");
                // 删除业务凭证头
                DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fglvoucherid in (" + joinids + ")");
                // 删除dap
                logger.info("开始删除失败的DAP关系");
                DB.execute(DBRoute.of("gl"), "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in (" + joinids + "))");
                DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fvoucherid in (" + joinids + ")");
                // Logs how many ids were left for the direct delete, not how many were passed in.
                logger.info(String.format("总记录有---%s---条",ids.size()));
            }
        }
        
    }
    
    private static void setOneGLVoucherId(Map<String, GLVoucher> glVoucherMap, BizVoucher bizVoucher, SingleTaskResult taskResult) {

        Map<String, String> bizGroupToGlMap = taskResult.getBookResult().getBizGroupToGlMap();
        Map<String, String> glGroupToGlMap = taskResult.getBookResult().getGlGroupToGlMap();

        String bizTmpGuid = bizVoucher.getTmpGuid();
        // A business voucher reaches its GL voucher in two steps: business tmpGuid to a GL group
        // guid, then GL group guid to a GL tmpGuid. If either key is missing, the business voucher
        // is left unlinked. The final GL tmpGuid is expected to be in glVoucherMap.
        if (bizGroupToGlMap.containsKey(bizTmpGuid)) {
            String glTmpGuid1 = bizGroupToGlMap.get(bizTmpGuid);
            if (glGroupToGlMap.containsKey(glTmpGuid1)) {
                String glTmgGuid2 = glGroupToGlMap.get(glTmpGuid1);

                GLVoucher glVoucher = glVoucherMap.get(glTmgGuid2);

                bizVoucher.setBuildGlVoucher(true);
                bizVoucher.setGlVoucherId(glVoucher.getId());
            }
        }
    }
}
