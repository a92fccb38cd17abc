package kd.fi.ai.formplugin.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class GlVoucherReader {

	private static String FormKey_glvoucher="gl_voucher";	
	/**
	 * Loads the full voucher object by primary key.
	 */
	public static DynamicObject loadVoucherById(Long billID){

		DynamicObject billInfo=BusinessDataServiceHelper.loadSingle(billID, FormKey_glvoucher);
		return billInfo;
	}
    public static boolean isExist(Long billID) {
    	 
    	// Checks existence without loading the voucher.
    	boolean existFlag=QueryServiceHelper.exists(FormKey_glvoucher, billID); 
    	return existFlag;
    }

}
