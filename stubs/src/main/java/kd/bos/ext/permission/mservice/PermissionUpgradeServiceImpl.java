// Stand-in for the platform class kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl: adds permission items to an entity, granted (in perm_userperm) to whoever holds an existing item.
package kd.bos.ext.permission.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionUpgradeServiceImpl {

	/**
	 * Each grant of the existing item on the existing entity and app gives, for the same user and
	 * organisation, a grant of each new item on the new entity and app, unless the user has it.
	 */
	public void addPermItemsByExistPermItem(String existPermItem, String existEntity, String existAppId, String newEntity,
			String newAppId, List<String> newPermItems) {
		QFilter filter = new QFilter("permitem", "=", existPermItem).and(new QFilter("entity", "=", existEntity))
				.and(new QFilter("app", "=", existAppId));
		List<DynamicObject> added = new ArrayList<>();
		for (DynamicObject grant : QueryServiceHelper.query("perm_userperm", "user,org", filter.toArray())) {
			for (String item : newPermItems) {
				QFilter has = new QFilter("user", "=", grant.getLong("user")).and(new QFilter("org", "=", grant.getLong("org")))
						.and(new QFilter("app", "=", newAppId)).and(new QFilter("entity", "=", newEntity))
						.and(new QFilter("permitem", "=", item));
				if (QueryServiceHelper.exists("perm_userperm", has.toArray()))
					continue;
				DynamicObject newGrant = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
				newGrant.set("user", grant.getLong("user"));
				newGrant.set("org", grant.getLong("org"));
				newGrant.set("app", newAppId);
				newGrant.set("entity", newEntity);
				newGrant.set("permitem", item);
				added.add(newGrant);
			}
		}
		if (!added.isEmpty())
			SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
	}
}
