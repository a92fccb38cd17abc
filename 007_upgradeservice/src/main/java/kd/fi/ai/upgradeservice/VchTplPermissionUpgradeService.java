/*
 * Adds a fixed set of permission items to the voucher template entity inside a new transaction.
 * One method builds the list of permission ids and hands it, together with the view permission,
 * the entity ai_accountmaptype, the application id and the target entity ai_vchtemplate, to
 * PermissionUpgradeServiceImpl.addPermItemsByExistPermItem. Any exception rolls the transaction
 * back and is reported through the upgrade result.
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
 *
 * @Description 为iep提供权限码
 *
 */
public class VchTplPermissionUpgradeService implements IUpgradeService {
    /**
     * 凭证模板的基本功能的view权限点
     */
    private static final String viewPer = "47150e89000000ac";
    /**
     * Used as both the source and the target application id in the call below.
     */
    private static final String iepAppId = "3815fd11000209ac";//凭证模板所在的应用id

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The work runs in its own new transaction. On an exception it is marked for rollback
        // before the handle closes, so none of the permission additions are kept. Success is set
        // only on this failure path.
        try (TXHandle han = TX.requiresNew()){
            try {
                PermissionUpgradeServiceImpl perService = new PermissionUpgradeServiceImpl();
                addVchTempPer(perService);
            } catch (Exception exc) {
                han.markRollback();
                result.setSuccess(false);
                result.setErrorInfo("AcctMapTypeMultiAcctTabUpdateFailed" + ExceptionUtils.getExceptionStackTraceMessage(exc));
            }
        }
        return result;
    }



    /**
     * The view permission goes into the list and is also passed on its own as the first argument.
     * The list holds eleven ids in total.
     */
    private  void addVchTempPer(PermissionUpgradeServiceImpl perService ){
        List<String> newPers = new ArrayList<>();
        //这些权限点新加到凭证模板实体ai_vchtemplate上
        newPers.add(viewPer);
        final String editPer = "47156aff000000ac";
        newPers.add(editPer);

        final String sel = "4715a0df000000ac";
        newPers.add(sel);

        final String export = "4715e1f1000000ac";
        newPers.add(export);

        final String disablePer = "4730fc9f000003ae"; // 禁用作废
        newPers.add(disablePer);

        final String enablePer = "4730fc9f000004ae"; //启用作废
        newPers.add(enablePer);

        final String vchPer = "4730fc9f000020ae"; //凭证模板凭证查询
        newPers.add(vchPer);

        final String prevPer = "80513208000000ac";//凭证模板凭证预览
        newPers.add(prevPer);

        final String prevExc = "80513209000000ac";//凭证模板凭证预览导出
        newPers.add(prevExc);

        final String vchTempCalc = "47160c2b000000ac";//凭证模板凭证查询计算
        newPers.add(vchTempCalc);
        final String imp = "4730fc5d000000ac";
        newPers.add(imp);
        final String newEntity = "ai_vchtemplate";
        // All ids are added in one call after the list is complete.
        perService.addPermItemsByExistPermItem(viewPer, "ai_accountmaptype", iepAppId, newEntity, iepAppId, newPers);
    }

}
