/*
 * Enables and disables account table references by calling three steps for the same org, date and
 * reference: the reconplanacct service, the reconplan service, and then AccountVersionUtil. Both
 * services are looked up from AccountTableRefServiceFactory once, when the class loads. Both check
 * methods consult only the reconplan service.
 */
package kd.fi.ai.mservice.service;

import java.util.Date;

import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.fi.ai.accountversion.AccountVersionUtil;

public class AccountTableRefServiceImp implements IAccountTableRefService{

	static IAccountTableRefService reconPlanAcctService = null;
	static IAccountTableRefService reconPlanService = null;

	static{
		reconPlanAcctService = AccountTableRefServiceFactory.getAccountTableRefService("reconplanacct");
		reconPlanService = AccountTableRefServiceFactory.getAccountTableRefService("reconplan");
	}

	@Override
	public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
		// Order matters: if an earlier step throws, the later ones, including the base versioning
		// step, do not run.
		reconPlanAcctService.enable(orgId,enableDate,accountIdRef);
		reconPlanService.enable(orgId,enableDate,accountIdRef);
		AccountVersionUtil.enable(orgId,enableDate,accountIdRef);  // base科目版本化启用
	}

	@Override
	public CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef) {
		return reconPlanService.enableCheck(orgId, enableDate, accountIdRef);
	}

	@Override
	public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		reconPlanAcctService.disable(orgId, disableDate,accountIdRef);
		reconPlanService.disable(orgId,disableDate,accountIdRef);
		AccountVersionUtil.disable(orgId,disableDate,accountIdRef);  // base科目版本化的停用
	}

	@Override
	public CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		return reconPlanService.disableCheck(orgId, disableDate, accountIdRef);
	}

}
