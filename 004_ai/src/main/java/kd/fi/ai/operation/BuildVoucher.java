/*
 * Runs voucher generation as an entity operation: it collects the selected bills' ids, calls the
 * voucher build service for their source bill type, and writes the per-bill outcome into this
 * operation's result.
 */
package kd.fi.ai.operation;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.operation.DapOperationResultHelper;
import kd.bos.service.operation.EntityOperateService;
import kd.fi.ai.mservice.service.BuildVoucherServiceImpl;
import kd.fi.ai.service.BuildVoucherService;

/**
 * @Description 生成凭证
 */
public class BuildVoucher extends EntityOperateService {

    private final static String KEY_ENTITYNUMBER = "fsourcebill";

    @Override
    protected void executeOperate(DynamicObject[] dataObjects) {
        //来源单据类型
        String entityNumber = dataObjects[0].getString(KEY_ENTITYNUMBER);
        OperationResult operationResult = this.getOperationResult();
        // Ids go into a set, so duplicate objects collapse to one bill. The source bill type above
        // comes from the first object only and applies to the whole batch, which therefore must
        // not be empty.
        Set<Long> billIds = new HashSet<>(dataObjects.length);
        for (DynamicObject dataObject : dataObjects) {
            billIds.add(dataObject.getLong("id"));
        }
        // The timestamp is taken before the build runs and moved back one second. Calendar is
        // lenient by default, so at 10:15:00, setting the second to -1 gives 10:14:59.
        Date start = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) - 1);
        BuildVoucherService service = new BuildVoucherServiceImpl();
        //生成凭证
        String error = service.iepBuildVoucher(entityNumber, billIds);
        //生成结果
        DapOperationResultHelper.buildResult(billIds.toArray(new Long[]{}), error, operationResult, calendar.getTime());
    }
}
