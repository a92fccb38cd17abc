package kd.fi.ai.accountversion;

import java.util.Date;

import kd.bos.ext.fi.accountref.AccountTableRef;

/**
 * Versioning of the app's base data that refers to accounts, run when a new account table version
 * is enabled or disabled for an org: the account mapping types are moved to the new accounts and
 * back.
 */
public class AccountVersionUtil {

    /**
     * Only passes its arguments on to AccountMappingVersion; disable below does the same for the
     * disabling date.
     */
    public static void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        AccountMappingVersion.enable(orgId, enableDate, accountIdRef);
    }

    public static void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        AccountMappingVersion.disable(orgId, disableDate, accountIdRef);
    }
}
