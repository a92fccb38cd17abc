// Stand-in for the platform class kd.bos.coderule.api.ICodeRuleService: the code rule service reached through kd.bos.service.ServiceFactory.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

	/** The enabled rule of the entity, or null. */
	CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId);

	/** count new numbers for bills like dataEntity; empty when the entity has no enabled rule. */
	String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count);

	/** Hands a number back so the next bill with the same parts gets it again. */
	boolean recycleNumber(String entityNumber, DynamicObject dataEntity, String orgId, String number);
}
