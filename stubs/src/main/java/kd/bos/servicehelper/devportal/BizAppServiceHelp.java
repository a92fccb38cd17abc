// Stand-in for the platform class kd.bos.servicehelper.devportal.BizAppServiceHelp: the deployed apps with the id of their cloud.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

	public static DynamicObjectCollection getAllBizApps() {
		return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,bizcloud.id bizcloud", null);
	}
}
