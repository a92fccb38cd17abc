// Stand-in for the platform class kd.bos.servicehelper.devportal.BizCloudServiceHelp: the business clouds.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudServiceHelp {

	public static DynamicObjectCollection getAllBizClouds() {
		return QueryServiceHelper.query("bos_devportal_bizcloud", "id,number,name", null);
	}
}
