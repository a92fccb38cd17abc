// Stand-in for the platform class kd.bos.permission.PermissionServiceImpl: answers permission checks from the grants of perm_userperm.
package kd.bos.permission;

import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionServiceImpl implements PermissionService {

	@Override
	public int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
		return PermissionServiceHelper.checkPermission(userId, dimType, dimId, appId, entityNum, permItemId);
	}
}
