/*
 * Checks a delete of business vouchers and, for records that pass, deletes their linked
 * general-ledger vouchers. It reads each record's linked voucher id directly from T_AI_BIZVOUCHER
 * on the ai route and rejects records with no linked voucher. It then reads each voucher's
 * billstatus and rejects records whose voucher has status C. The remaining vouchers are deleted
 * through the gl_voucher delete operation, and each failure that operation reports is written back
 * onto the business voucher that owns that voucher id.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BizGlVoucherDeleteValidator extends AbstractValidator {

    /**
     * Used as a prefix; getBizVoucherBill appends the FID IN clause after WHERE.
     */
    private static final String QUERY_SQL = "SELECT FID,FGLVOUCHERID FROM T_AI_BIZVOUCHER WHERE ";

    private static final String FI_AI_OPPLUGIN = "fi-ai-opplugin";

    @Override
    public void validate() {
        List<Long> bizVoucherIdList = getBizVoucherId(this.dataEntities);
        // 获取业务凭证ID 和凭证ID映射
        Map<Long, Long> voucherMap = getBizVoucherBill(bizVoucherIdList);
        // 需要业务联删凭证的ID
        List<Long> glIdList = new ArrayList<>(this.dataEntities.length);
        // Keyed by voucher id rather than business voucher id, because errors returned by the
        // voucher delete carry the voucher's primary key and must be traced back to a record.
        Map<Long, ExtendedDataEntity> entityMap = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject dynamic = entity.getDataEntity();
            Long bizId = dynamic.getLong("id");
            Long glvoucherId = voucherMap.get(bizId);
            // A missing row and a stored 0 both mean no voucher was generated; e.g. records 1 and
            // 2, where only 1 maps to voucher 500, leave glIdList as [500] and flag record 2.
            if (glvoucherId == null || 0 == glvoucherId) {
                addErrorMessage(entity, ResManager.loadKDString
                        ("凭证未生成，删除失败。", "BizGlVoucherDeleteValidator_0", FI_AI_OPPLUGIN));
            } else {
                glIdList.add(glvoucherId);
                // 存储凭证和业务凭证的对应关系
                entityMap.put(glvoucherId, entity);
            }
        }

        if (!glIdList.isEmpty()) {
            // 凭证状态为审核状态的直接提示删除失败
            Map<Long, String> map = getVoucherStatus(glIdList);
            // An explicit iterator is used because vouchers with status C are removed from
            // glIdList while looping.
            Iterator<Long> iterator = glIdList.iterator();
            while (iterator.hasNext()) {
                Long glId = iterator.next();
                // The comparison ignores case; a voucher id absent from the status map yields
                // null, which does not match, so that voucher stays in the list.
                if ("C".equalsIgnoreCase(map.get(glId))) {
                    addErrorMessage(entityMap.get(glId), ResManager.loadKDString("凭证已审核，删除失败。",
                            "BizGlVoucherDeleteValidator_1", FI_AI_OPPLUGIN));
                    // 从列表中移除
                    iterator.remove();
                }
            }
        }

        // 将凭证ID集合交给凭证删除（业务联删）操作
        if (!glIdList.isEmpty()) {
            // Only reached with at least one voucher left, so the delete operation is never run
            // with an empty id array.
            bizDeleteGlVoucher(glIdList, entityMap);
        }
    }

    /**
     * 删除凭证(业务联删)
     *
     * @param glIdList 凭证ID集合
     * @param entityMap 凭证ID与业务凭证映射
     */
    private void bizDeleteGlVoucher(List<Long> glIdList, Map<Long, ExtendedDataEntity> entityMap) {
        // 凭证删除业务联删
        OperateOption operateOption = OperateOption.create();
        // 注入变量,删除凭证用
        operateOption.setVariableValue("isBizDeleteVoucher", "true");

        // Deletes all remaining vouchers in one call to the gl_voucher delete operation, with the
        // isBizDeleteVoucher variable set on the option passed along.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_voucher",
                glIdList.toArray(), operateOption);

        if (!result.isSuccess()) {
            List<IOperateInfo> allInfo = result.getAllErrorOrValidateInfo();
            for (IOperateInfo info : allInfo) {
                // Each reported error carries the voucher's primary key, which entityMap turns
                // back into the business voucher that receives the message.
                Long glvoucherId = (Long) info.getPkValue();
                addErrorMessage(entityMap.get(glvoucherId), info.getMessage());
            }
        }
    }

    /**
     * 获取凭证当前状态
     *
     * @param ids 凭证id
     * @return 凭证id 和 状态 映射关系
     */
    private Map<Long, String> getVoucherStatus(List<Long> ids) {
        // The record count bounds the number of ids passed in, so it serves as the initial
        // capacity.
        Map<Long, String> map = new HashMap<>(this.dataEntities.length);
        if (!ids.isEmpty()) {
            QFilter fid = new QFilter("id", "in", ids);
            try (DataSet ds = QueryServiceHelper.queryDataSet(BizVoucherDeleteValidator.class.getName(),
                    "gl_voucher", "id,billstatus", new QFilter[]{fid}, null)) {
                for (Row row : ds) {
                    map.put(row.getLong("id"), row.getString("billstatus"));
                }
            }
        }
        return map;
    }

    /**
     * Maps each business voucher id to the FGLVOUCHERID stored on its row; ids with no row in the
     * table are simply absent from the map.
     */
    private Map<Long, Long> getBizVoucherBill(List<Long> billIds) {
        Map<Long, Long> map = new HashMap<>(billIds.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(QUERY_SQL);
        sqlBuilder.appendIn("FID", new ArrayList<>(billIds));
        try (DataSet qd = DB.queryDataSet(BizVoucherDeleteValidator.class.getName(),
                DBRoute.of("ai"), sqlBuilder);) {
            for (Row row : qd) {
                map.put(row.getLong("FID"), row.getLong("FGLVOUCHERID"));
            }
        }
        return map;
    }

    /**
     * Collects the id of every record in array order, keeping duplicates.
     */
    private List<Long> getBizVoucherId(ExtendedDataEntity[] dataEntities) {
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bizObject = entity.getDataEntity();
            ids.add(bizObject.getLong("id"));
        }
        return ids;
    }
}
