// Stand-in for the platform class kd.bos.servicehelper.OpBizRuleSetServiceHelper: registers a business rule on operations of an entity (bos_opbizruleset).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpBizRuleSetServiceHelper {

	private static final String ENTITY = "bos_opbizruleset";

	public static void saveOpBizRuleSet(String entityNumber, String bizRule, List<String> operationKeys) {
		DynamicObject ruleSet = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		ruleSet.set("objecttype", entityNumber);
		ruleSet.set("opbizrule", bizRule);
		DynamicObjectCollection entries = ruleSet.getDynamicObjectCollection("entryentity");
		for (String operationKey : operationKeys)
			entries.addNew().set("operationkey", operationKey);
		SaveServiceHelper.save(new DynamicObject[] { ruleSet });
	}

	public static void deleteOpBizRuleSet(String entityNumber, String bizRule) {
		DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("objecttype", "=", entityNumber), new QFilter("opbizrule", "=", bizRule) });
	}
}
