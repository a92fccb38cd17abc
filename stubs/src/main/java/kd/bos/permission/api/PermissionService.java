// Stand-in for the platform class kd.bos.permission.api.PermissionService: the permission service reached through kd.bos.service.ServiceFactory.
package kd.bos.permission.api;

public interface PermissionService {

	/** 1 when the user holds the permission item on the entity in the dimension (an org), else 0. */
	int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId);
}
