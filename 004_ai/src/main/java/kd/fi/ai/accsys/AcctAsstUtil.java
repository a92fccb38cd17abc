package kd.fi.ai.accsys;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Checks the assistant accounting types of accounts.
 */
public class AcctAsstUtil {

    /**
     * Returns those of asstIds that the account does not carry as an assistant accounting type;
     * all of them when the account does not exist.
     */
    public static Set<Long> filterNotExistAsstTypeInAcct(Long acctId, Set<Long> asstIds) {
        // The caller's set is copied and never changed; ids leave the copy as the account's
        // entries are found.
        Set<Long> notExistAsstIds = new HashSet<>(asstIds);
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(acctId, "bd_accountview",
                "id,checkitementry.id,checkitementry.asstactitem");
        if (acct == null) {
            return notExistAsstIds;
        }
        for (DynamicObject assitem : acct.getDynamicObjectCollection("checkitementry")) {
            DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
            // Entries without an assistant type remove nothing.
            if (asstactitem != null) {
                notExistAsstIds.remove(asstactitem.getLong("id"));
            }
        }
        return notExistAsstIds;
    }
}
