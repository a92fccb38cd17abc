/*
 * Loads one ai_buildreport record by primary key through BusinessDataServiceHelper.loadSingle and
 * returns the full business object.
 */
package kd.fi.ai.formplugin.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BuildReportReader {
	private static String FormKey_buildreport="ai_buildreport";	
	
	public static DynamicObject loadBuildReportById(Long billID){
 
		return BusinessDataServiceHelper.loadSingle(billID, FormKey_buildreport);
	}
	
}
