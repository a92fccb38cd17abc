/*
 * Checks a voucher-generation request for business vouchers and then starts generation on their
 * source bills. It loads each record's source bill type, source bill id and linked voucher id from
 * T_AI_BIZVOUCHER on the ai route, and flags records that already have a voucher. It also requires
 * every loaded record to share one source bill type. If they do, the source bill ids of records
 * still without a voucher are sent to that bill type's generatevoucher operation, and each error
 * it returns is mapped back to a business voucher through the source bill id.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.BusVoucher;

/**
 * 生成凭证校验
 */
public class BizGlVoucherGenerateValidator extends AbstractValidator {

    private static final String QUERY_SQL = "SELECT FID,FSOURCEBILL,FSOURCEBILLID,FGLVOUCHERID FROM T_AI_BIZVOUCHER WHERE ";

    private static final String FI_AI_OPPLUGIN = "fi-ai-opplugin";

    @Override
    public void validate() {
        int length = this.dataEntities.length;
        // 业务凭证id
        List<Long> bizVoucherIdList = new ArrayList<>(length);
        // 业务凭证id与业务凭证映射
        Map<Long, ExtendedDataEntity> entityMap = new HashMap<>(length);
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject bizObject = entity.getDataEntity();
            long bizId = bizObject.getLong("id");
            bizVoucherIdList.add(bizId);
            entityMap.put(bizId, entity);
        }
        List<BusVoucher> bizVoucherList = getBizVoucherBill(bizVoucherIdList);
        int size = bizVoucherList.size();
        List<String> bills = new ArrayList<>(size);
        List<Long> sourcebillIds = new ArrayList<>(size);
        Map<Long, ExtendedDataEntity> sourcebillMap = new HashMap<>(length);
        for (BusVoucher busVoucher : bizVoucherList) {
            bills.add(busVoucher.getSourcebill());
            Long glvoucherid = busVoucher.getGlvoucherid();
            // A non-zero stored voucher id means a voucher already exists, so the record is
            // flagged and its source bill is left out of generation; its bill type is still added
            // to bills and still counts in the type check below.
            if (glvoucherid.compareTo(0L) != 0) {
                addErrorMessage(entityMap.get(busVoucher.getId()), ResManager.loadKDString
                        ("已存在对应的凭证，操作失败。", "BizGlVoucherGenerateValidator_0", FI_AI_OPPLUGIN));
            } else {
                sourcebillIds.add(busVoucher.getSourcebillid());
                // 源单ID与业务凭证映射关系
                sourcebillMap.put(busVoucher.getSourcebillid(), entityMap.get(busVoucher.getId()));
            }
        }

        // 获取单据名称，是否存在多张单据类型
        Set<String> strings = new HashSet<>(bills);
        // Example: three records whose source bill types are A, A and B give a set of size 2, so
        // all three records are flagged and nothing is generated, including records that would
        // otherwise pass.
        if (strings.size() > 1) {
            // 存在多种单据类型时，所有单据都提示错误
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                addErrorMessage(dataEntity, ResManager.loadKDString("生成凭证不允许存在多种单据类型。",
                        "BizGlVoucherGenerateValidator_1", FI_AI_OPPLUGIN));
            }
        } else {
            // With a single type every entry in bills is the same, so the first one names the
            // entity the operation runs on.
            generateVoucher(sourcebillIds, bills.get(0), sourcebillMap);
        }
    }

    // 生成凭证，调用源单的生成凭证逻辑
    private void generateVoucher(List<Long> sourcebillIds, String entityName,
                                 Map<Long, ExtendedDataEntity> sourcebillMap) {
        // Returns early when every record already had a voucher, so no operation is run.
        if (sourcebillIds.isEmpty()) {
            return;
        }
        OperateOption operateOption = OperateOption.create();
        // The isBizGenerateVoucher variable is carried on the option into the source bill's
        // generatevoucher operation.
        operateOption.setVariableValue("isBizGenerateVoucher", "true");
        OperationResult result = OperationServiceHelper.executeOperate("generatevoucher",
                entityName, sourcebillIds.toArray(), operateOption);
        if (!result.isSuccess()) {
            List<IOperateInfo> allInfo = result.getAllErrorOrValidateInfo();
            for (IOperateInfo info : allInfo) {
                // The primary key reported with each error is a source bill id, which is looked up
                // in sourcebillMap to find the record to flag.
                Long sourceId = (Long) info.getPkValue();
                addErrorMessage(sourcebillMap.get(sourceId), info.getMessage());
            }
        }
    }

    /**
     * 获取业务凭证单据
     *
     * @param billIds 业务凭证ID集合
     * @return 业务凭证单据
     */
    private List<BusVoucher> getBizVoucherBill(List<Long> billIds) {
        // Builds one BusVoucher per row found; ids without a row produce nothing, so the list can
        // be shorter than billIds.
        List<BusVoucher> busVoucherList = new ArrayList<>(billIds.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(QUERY_SQL);
        sqlBuilder.appendIn("FID", new ArrayList<>(billIds));
        try (DataSet qd = DB.queryDataSet(BizGlVoucherGenerateValidator.class.getName(),
                DBRoute.of("ai"), sqlBuilder);) {
            for (Row row : qd) {
                BusVoucher busVoucher = new BusVoucher();
                busVoucher.setId(row.getLong("FID"));
                busVoucher.setGlvoucherid(row.getLong("FGLVOUCHERID"));
                busVoucher.setSourcebill(row.getString("FSOURCEBILL"));
                busVoucher.setSourcebillid(row.getLong("FSOURCEBILLID"));
                busVoucherList.add(busVoucher);
            }
        }
        return busVoucherList;
    }
}
