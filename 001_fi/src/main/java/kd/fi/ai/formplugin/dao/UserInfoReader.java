/*
 * Queries bos_user with caller-chosen fields and filters and no ordering, returning plain rows
 * under the fixed algo key UserInfoReader.loadUserInfos.
 */
package kd.fi.ai.formplugin.dao;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserInfoReader {

	private static String FormId_User = "bos_user";
	
	public static DynamicObjectCollection loadUserInfos(String selectField, QFilter[] qFilterArr) {
		return QueryServiceHelper.query("UserInfoReader.loadUserInfos", FormId_User, selectField, qFilterArr, null);
	}
}
