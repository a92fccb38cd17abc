/*
 * Resolves a short service name to an implementation object. A static table maps each name to a
 * fully qualified class name, and getService looks the name up and passes that class name to
 * TypesContainer.getOrRegisterSingletonInstance, returning what it yields. The table is filled in
 * the static initializer and only read afterward. An unknown name fails with a RuntimeException
 * instead of returning null.
 */
package kd.fi.ai.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * AI Service Factory
 * 
 */
public class ServiceFactory {

	/**
	 * Keys are exact, case-sensitive names; values are class names held as strings, so a misspelt
	 * class is not caught at compile time and only shows up when getService resolves it.
	 */
	private static Map<String, String> serviceMap = new HashMap<String, String>();

	static {
		serviceMap.put("BuildVoucherService", "kd.fi.ai.mservice.service.BuildVoucherServiceImpl");
		serviceMap.put("ReconciliationService", "kd.fi.ai.mservice.service.ReconciliationServiceImpl");
		serviceMap.put("SelectTemplteService", "kd.fi.ai.mservice.service.SelectTemplteServiceImp");
		serviceMap.put("VchTemplateDateFieldUpgradeService",
				"kd.fi.ai.upgradeservice.VchTemplateDateFieldUpgradeService");
		serviceMap.put("AcctMapTypeMultiAcctTabUpgradeService",
				"kd.fi.ai.upgradeservice.AcctMapTypeMultiAcctTabUpgradeService");
		serviceMap.put("VchTemplateBooktypeUpgradeService",
				"kd.fi.ai.upgradeservice.VchTemplateBooktypeUpgradeService");
		serviceMap.put("IAccountTableRefService", // 对照表引用服务接口
				"kd.fi.ai.mservice.service.AccountTableRefServiceImp");
		serviceMap.put("VchTempAsstnumUpgradeService",
				"kd.fi.ai.upgradeservice.VchTempAsstnumUpgradeService");
		serviceMap.put("AiPermissionUpgradeService",
				"kd.fi.ai.upgradeservice.AiPermissionUpgradeService");
		serviceMap.put("VchTplDateConditionFieldUpgradeService",
				"kd.fi.ai.upgradeservice.VchTplDateConditionFieldUpgradeService");
		serviceMap.put("BaseDataPermissionUpgradeService",
				"kd.fi.ai.upgradeservice.BaseDataPermissionUpgradeService");
		serviceMap.put("IntellSchemaPermissionUpgradeService",
				"kd.fi.ai.upgradeservice.IntellSchemaPermissionUpgradeService");
		serviceMap.put("VchTplPermissionUpgradeService",
				"kd.fi.ai.upgradeservice.VchTplPermissionUpgradeService");
		serviceMap.put("VchTemplateXmlUpgradeService",
				"kd.fi.ai.upgradeservice.VchTemplateXmlUpgradeService");
		// This key maps to the same class as the previous entry, so both names resolve to one
		// class name.
		serviceMap.put("VchTemplateXmlUpgradeService1",
				"kd.fi.ai.upgradeservice.VchTemplateXmlUpgradeService");
		serviceMap.put("VchTemplateXmlUpgradeService2",
				"kd.fi.ai.upgradeservice.VchTemplateXmlUpgradeService2");
		serviceMap.put("VchTemplateMultiRelationbillsUpgradeService",
				"kd.fi.ai.upgradeservice.VchTemplateMultiRelationbillsUpgradeService");
		serviceMap.put("VchTemplateBuildWayUpgradeService",
				"kd.fi.ai.upgradeservice.VchTemplateBuildWayUpgradeService");
		serviceMap.put("AccountMapFactEntityUpgradeService",
				"kd.fi.ai.upgradeservice.AccountMapFactEntityUpgradeService");
		serviceMap.put("DapService",
				"kd.fi.ai.mservice.dtxservice.DapService");
		serviceMap.put("DtxVoucherDeleteService4AI",
				"kd.fi.ai.mservice.dtxservice.DtxVoucherDeleteService");
		serviceMap.put("DeleteMultiDapConfigUpgradeService",
				"kd.fi.ai.upgradeservice.DeleteMultiDapConfigUpgradeService");
		serviceMap.put("DapWriteBillUpgradeService",
				"kd.fi.ai.upgradeservice.DapWriteBillUpgradeService");
		serviceMap.put("BaseDataMappingUpgradeService",
				"kd.fi.ai.upgradeservice.BaseDataMappingUpgradeService");
		serviceMap.put("BaseDataFieldUpgradeService",
				"kd.fi.ai.upgradeservice.BaseDataFieldUpgradeService");
		// The key and the class name differ here; callers must use the key.
		serviceMap.put("PreDataKmAndVchUpgradeService",
				"kd.fi.ai.upgradeservice.PreAiDataUpgradeService");
		serviceMap.put("VchTemplateDisPlayFieldUpgradeService",
				"kd.fi.ai.upgradeservice.VchTemplateDisPlayFieldUpgradeService");
		serviceMap.put("TransbookdateUtilService",
				"kd.fi.ai.upgradeservice.TransbookdateUtilService");
		serviceMap.put("VchCtrlStrategyUpgradeService",
				"kd.fi.ai.upgradeservice.VchCtrlStrategyUpgradeService");
		serviceMap.put("GenerateVoucherUniqueKeyUpgradeService",
				"kd.fi.ai.upgradeservice.GenerateVoucherUniqueKeyUpgradeService");
	}

	/**
	 * Example: "DapService" finds "kd.fi.ai.mservice.dtxservice.DapService" and passes it on,
	 * while "dapservice" finds nothing and throws. The result is Object, so callers cast it to the
	 * type they expect.
	 */
	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		// A null serviceName also lands here, since HashMap.get(null) returns null when no null
		// key is stored, and the message then shows "null".
		if (className == null)
			throw new RuntimeException(String.format(
					ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "fi-ai-servicehelper"), serviceName));
		// Creating the instance is left entirely to TypesContainer; this class keeps no instance,
		// so any reuse across calls depends on that call.
		Object instance = TypesContainer.getOrRegisterSingletonInstance(className);
		return instance;
	}

}
