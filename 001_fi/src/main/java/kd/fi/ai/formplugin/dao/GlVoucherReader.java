/*
 * Accesses gl_voucher records by id. loadVoucherById fetches the full object via loadSingle, while
 * isExist only checks presence through QueryServiceHelper.exists without loading the record.
 */
package kd.fi.ai.formplugin.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class GlVoucherReader {

	private static String FormKey_glvoucher="gl_voucher";	
	public static DynamicObject loadVoucherById(Long billID){

		return BusinessDataServiceHelper.loadSingle(billID, FormKey_glvoucher);
	}
    public static boolean isExist(Long billID) {
    	 
    	return QueryServiceHelper.exists(FormKey_glvoucher, billID);
    }

}
