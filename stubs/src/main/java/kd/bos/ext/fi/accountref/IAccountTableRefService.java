// Stand-in for the platform class kd.bos.ext.fi.accountref.IAccountTableRefService: what an app does when an organisation moves to a new account table on a date, or moves back.
package kd.bos.ext.fi.accountref;

import java.util.Date;

public interface IAccountTableRefService {

	void enable(long orgId, Date enableDate, AccountTableRef accountIdRef);

	CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef);

	void disable(long orgId, Date disableDate, AccountTableRef accountIdRef);

	CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef);
}
