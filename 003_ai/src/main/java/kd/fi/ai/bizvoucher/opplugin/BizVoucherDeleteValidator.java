/*
 * Checks business vouchers before deletion and deletes the general-ledger vouchers they link to.
 * validate gathers each entity's glvoucherid and looks up the billstatus of those gl_voucher
 * records. It rejects entities whose voucher has status C, then runs the platform delete operation
 * on the other linked vouchers. Any delete error is mapped back to the entity that owns that
 * voucher id.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @desc: 业务凭证删除校验器
 */
public class BizVoucherDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        // One id per entity, in entity order, with duplicates kept; the status query below
        // collapses them.
        List<Long> glVoucherIdList = getglVoucherId(dataEntities);
        Map<Long,String> map = getVoucherStatus(glVoucherIdList);
        List<Long> glIdList = new ArrayList<>(map.size());
        Map<Long,ExtendedDataEntity> entityMap = new HashMap<>(map.size());
        for (ExtendedDataEntity entity : dataEntities){
            DynamicObject dynamic = entity.getDataEntity();
            Long glVoucherId =  dynamic.getLong("glvoucherid");
            // map.get returns null for an id with no gl_voucher row, so that id fails this check
            // and falls into the else branch.
            if ("C".equalsIgnoreCase(map.get(glVoucherId))){
                this.addErrorMessage(entity, ResManager.loadKDString("事件对应的凭证已审核。若需删除事件，请先反审核对应的凭证！", "BizVoucherDeleteValidator_0", "fi-ai-opplugin", new Object[0]));
            }else {
                // Only ids found by the query are deleted, so an entity whose voucher does not
                // exist passes without error. If two entities share an id, the id is listed twice
                // and entityMap keeps the later entity.
                if (map.containsKey(glVoucherId)) {
                    glIdList.add(glVoucherId); // add glid
                    entityMap.put(glVoucherId, entity); //record index glid
                }
            }
        }

        //delete the linked gl vouchers; skip when there are none
        if (!glIdList.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            OperationResult result = OperationServiceHelper.executeOperate(
                    "delete",
                    "gl_voucher",
                    glIdList.toArray(),
                    operateOption);

            // Each error's pk is a gl_voucher id, so entityMap turns it back into the business
            // voucher entity that receives the message.
            if (!result.isSuccess()) {
                List<IOperateInfo> allInfo =  result.getAllErrorOrValidateInfo();
                for (IOperateInfo info : allInfo){
                    Long sourceId = (Long) info.getPkValue();
                    this.addErrorMessage(entityMap.get(sourceId),info.getMessage());
                }
            }
        }
    }

    private Map<Long,String> getVoucherStatus(List<Long> ids){

            Map<Long,String> map = new HashMap<>(dataEntities.length);
            // With no ids the query is skipped and an empty map is returned.
            if(!ids.isEmpty() ) {
                QFilter idFilter = new QFilter("id","in",ids);
                DataSet dataSet = QueryServiceHelper.queryDataSet(BizVoucherDeleteValidator.class.getName(),
                        "gl_voucher",
                        "id,billstatus",
                        new QFilter[]{idFilter}, null);
                try {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        map.put(row.getLong("id"), row.getString("billstatus"));
                    }
                } finally {
                    if (dataSet != null){
                        dataSet.close();
                    }
                }
            }
            return map;

    }

    private List<Long> getglVoucherId(ExtendedDataEntity[] dataEntities){
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for(ExtendedDataEntity entity: dataEntities){
            DynamicObject voucher = entity.getDataEntity();
            ids.add(voucher.getLong("glvoucherid"));
        }
        return ids;
    }
}
