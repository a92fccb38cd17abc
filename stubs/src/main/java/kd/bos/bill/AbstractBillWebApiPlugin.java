// Stand-in for the platform class kd.bos.bill.AbstractBillWebApiPlugin: the base of a bill's web API service: doCustomService answers one call.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public class AbstractBillWebApiPlugin {

	public ApiResult doCustomService(Map<String, Object> params) {
		return null;
	}
}
