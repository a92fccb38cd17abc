// Stand-in for the platform class kd.bos.entity.AppMetadataCache: finds a deployed app of bos_devportal_bizapp by its number; null when none is deployed.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

	public static AppInfo getAppInfo(String appNumber) {
		DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name",
				new QFilter[] { new QFilter("number", "=", appNumber) });
		if (apps.isEmpty())
			return null;
		DynamicObject app = apps.get(0);
		return new AppInfo(app.getString("id"), app.getString("number"), app.getString("name"));
	}
}
