/*
 * Adds two permission items to the gl_intellexecschema entity under the intelligent-entry app,
 * based on its existing view-permission item. The work runs in one new transaction, and any
 * exception marks it for rollback and is recorded in the result's error info.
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
 * 智能执行目录增加权限
 *
 */

public class IntellSchemaPermissionUpgradeService implements IUpgradeService {

	private static final String viewPer = "47150e89000000ac"; // 查看权限
    private static final String iepAppId = "3815fd11000209ac"; // 智能分录
	
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Rolling back on any exception means neither of the two new items is kept when the call
        // fails.
        try (TXHandle han = TX.requiresNew()) {
            try {
                PermissionUpgradeServiceImpl perService = new PermissionUpgradeServiceImpl();
                addIntellexecSchemaPer(perService);
            } catch (Exception exc) {
                han.markRollback();
                result.setSuccess(false);
                result.setErrorInfo("AcctMapTypeMultiAcctTabUpdateFailed" + ExceptionUtils.getExceptionStackTraceMessage(exc));
            }
        }
        return result;
    }

    private void addIntellexecSchemaPer(PermissionUpgradeServiceImpl perService) {
    	String entityId = "gl_intellexecschema";
        List<String> newPer = new ArrayList<>();    //这里写在下面了2个权限点
        newPer.add("4715e1f1000000ac");
        newPer.add("KT5ME2G3V98");
        // The entity id is passed both as source and target, with iepAppId in both app positions.
        perService.addPermItemsByExistPermItem(viewPer, entityId, iepAppId, entityId, iepAppId, newPer);
    }

}
