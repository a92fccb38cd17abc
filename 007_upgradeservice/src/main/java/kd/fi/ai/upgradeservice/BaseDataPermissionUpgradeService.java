/*
 * Grants permission items on four ai entities by copying from the existing view-permission item.
 * Each entity is granted once with the intelligent-entry app id and once with the "ai" app id.
 * Everything runs in one new transaction that is rolled back if any call throws.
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
 * 升级基础数据的权限
 *
 */

public class BaseDataPermissionUpgradeService implements IUpgradeService {

    private static final String viewPer = "47150e89000000ac"; //查看权限
    private static final String iepAppId = "3815fd11000209ac"; //智能分录

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The whole grant shares one new transaction, so one failure rolls back every entity and
        // app added before it.
        try (TXHandle han = TX.requiresNew()) {
            try {
                PermissionUpgradeServiceImpl perService = new PermissionUpgradeServiceImpl();
                addBaseDataPer(perService);
            } catch (Exception exc) {
                han.markRollback();
                result.setSuccess(false);
                // The failure text is this fixed prefix followed by the exception's stack trace.
                result.setErrorInfo("AcctMapTypeMultiAcctTabUpdateFailed" + ExceptionUtils.getExceptionStackTraceMessage(exc));
            }
        }
        return result;
    }

    private void addBaseDataPer(PermissionUpgradeServiceImpl perService) {
        List<String> entityLists = new ArrayList<>();
        entityLists.add("ai_asstdimmaptype");   //ai_asstdimmaptype辅助核算维度映射类型
        entityLists.add("ai_accountmaptype");   //ai_accountmaptype科目映射类型
        entityLists.add("ai_basedatamapping");  //ai_basedatamapping(基础资料映射)
        entityLists.add("ai_vchchangefield");   //ai_vchchangefield(凭证改写公式)
        List<String> newPers = new ArrayList<>();
        // These two item ids are added for each entity, based on the view-permission item viewPer.
        newPers.add("4730fc9f000003ae");
        newPers.add("4730fc9f000004ae");
        // Each entity is processed twice. The second call passes "ai" as the third argument and
        // keeps iepAppId as the fifth.
        for (String entityId : entityLists) {
            //智能分录
            perService.addPermItemsByExistPermItem(viewPer, entityId, iepAppId, entityId, iepAppId, newPers);
            //ai 应用
            perService.addPermItemsByExistPermItem(viewPer, entityId, "ai", entityId, iepAppId, newPers);
        }
    }
}
