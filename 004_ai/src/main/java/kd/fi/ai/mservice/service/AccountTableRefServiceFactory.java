/*
 * Maps a field name to the service that enables or disables account table references for it. Only
 * "reconplanacct" and "reconplan" are registered, once, in the static block. Any other name,
 * including null, raises IllegalArgumentException with the name in its message.
 */
package kd.fi.ai.mservice.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.ext.fi.accountref.impl.AiReconciliationSchemeImpl;

public class AccountTableRefServiceFactory {
	
	/**
	 * Written only by the static block; after class loading it is only read.
	 */
	private static Map<String, IAccountTableRefService> serviceMap = new HashMap<>(2);

	static {
		serviceMap.put("reconplanacct", new AiReconciliationSchemeImpl());
		serviceMap.put("reconplan", new AccountTableRefReconPlanService());
	}


	public static IAccountTableRefService getAccountTableRefService(String fieldName) {
		IAccountTableRefService service = serviceMap.get(fieldName);
		if (service == null) {
			throw new IllegalArgumentException(String.format(ResManager
					.loadKDString("智能核算科目版本化启用服务不存在, fieldName：%s", "AccountTableRefServiceFactory_0", "fi-ai-mservice"),
					fieldName));
		}
		return service;
	}
	
	
}
