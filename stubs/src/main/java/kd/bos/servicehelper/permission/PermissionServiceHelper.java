// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper: what a user may do, from the grants of perm_userperm (org 0 and blank app, entity or item grant every one).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

	public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItemId) {
		return checkPermission(userId, orgId, appId, entityNum, permItemId);
	}

	public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
		for (DynamicObject grant : grants(userId, appId, entityNum, permItemId)) {
			long org = grant.getLong("org");
			if (org == 0L || org == orgId)
				return 1;
		}
		return 0;
	}

	public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
		return orgs(grants(userId, appId, entityNum, permItemId));
	}

	public static HasPermOrgResult getUserHasPermOrgs(long userId) {
		return orgs(grants(userId, null, null, null));
	}

	private static HasPermOrgResult orgs(List<DynamicObject> grants) {
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject grant : grants) {
			long org = grant.getLong("org");
			if (org == 0L)
				return new HasPermOrgResult(true, new ArrayList<>());
			if (!orgIds.contains(org))
				orgIds.add(org);
		}
		return new HasPermOrgResult(false, orgIds);
	}

	/** The user's grants that cover the app, entity and item; a null argument matches any grant. */
	private static List<DynamicObject> grants(long userId, String appId, String entityNum, String permItemId) {
		DynamicObjectCollection rows = QueryServiceHelper.query("perm_userperm", "org,app,entity,permitem",
				new QFilter[] { new QFilter("user", "=", userId) });
		List<DynamicObject> grants = new ArrayList<>();
		for (DynamicObject row : rows) {
			if (covers(row.getString("app"), appId) && covers(row.getString("entity"), entityNum)
					&& covers(row.getString("permitem"), permItemId))
				grants.add(row);
		}
		return grants;
	}

	private static boolean covers(String granted, String asked) {
		return asked == null || granted == null || granted.trim().isEmpty() || granted.equals(asked);
	}
}
