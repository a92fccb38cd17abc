/*
 * Registers permission items for the ai_event and ai_eventclass entities in the ai app, inside a
 * new transaction that is rolled back if the permission service throws. Both registrations call
 * PermissionUpgradeServiceImpl.addPermItemsByExistPermItem with viewPer as the existing item and
 * iepAppId as the app id. On failure the result carries the stack trace.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 升级日志列表需要新增的权限
 **/
public class AiPermissionUpgradeService implements IUpgradeService {

    /**
     * This permission item id serves as the existing item for both registrations and is the only
     * new item for ai_event.
     */
    private static final String viewPer = "47150e89000000ac";
    private static final String iepAppId = "3815fd11000209ac";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle han = TX.requiresNew()){
            try {
                PermissionUpgradeServiceImpl perService = new PermissionUpgradeServiceImpl();
                addAiEventPerToIep(perService);
            } catch (Exception exc) {
                han.markRollback();
                result.setSuccess(false);
                result.setErrorInfo("AcctMapTypeMultiAcctTabUpdateFailed" + ExceptionUtils.getExceptionStackTraceMessage(exc));
            }
        }
        return result;
    }

    /**
     * 给iep控制台增加凭证日志权限
     **/
    private void addAiEventPerToIep(PermissionUpgradeServiceImpl perService){
        String newEntity = "ai_event";
        List<String> newPers = new ArrayList<>();
        newPers.add(viewPer);
        // The entity key is passed both as the entity argument and as the fourth argument.
        perService.addPermItemsByExistPermItem(viewPer, newEntity, "ai", newEntity, iepAppId, newPers);

        // ai_eventclass
        newEntity = "ai_eventclass";
        // Twelve permission item ids for ai_eventclass; the first has the same value as viewPer.
        List<String> classNewPers = new ArrayList<>();
        classNewPers.add("47150e89000000ac");
        classNewPers.add("47156aff000000ac");
        classNewPers.add("4715a0df000000ac");
        classNewPers.add("4715e1f1000000ac");
        classNewPers.add("47160c2b000000ac");
        classNewPers.add("47162f66000000ac");
        classNewPers.add("47165e8e000000ac");
        classNewPers.add("4730fc5d000000ac");
        classNewPers.add("4730fc9f000003ae");
        classNewPers.add("4730fc9f000004ae");
        classNewPers.add("804f6478000000ac");
        classNewPers.add("80513207000000ac");
        perService.addPermItemsByExistPermItem(viewPer, newEntity, "ai", newEntity, iepAppId, classNewPers);
    }
}
