// Stand-in for the platform class kd.bos.servicehelper.license.LicenseServiceHelper: licence checks; no licence is installed here, so every check answers "no licence".
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

	public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, Long userId) {
		return new LicenseCheckResult(false);
	}
}
