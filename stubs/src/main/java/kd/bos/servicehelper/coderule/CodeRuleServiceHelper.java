// Stand-in for the platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper: new bill numbers from the entity's code rule.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.CodeRuleServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

	public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
		return new CodeRuleServiceImpl().getBatchNumber(entityNumber, dataEntity, orgId, count);
	}
}
