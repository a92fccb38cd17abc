/*
 * Reads every gl_accountbook record's id and curperiod.id through the ORM. The public no-arg
 * method passes null filters to the private overload, so no rows are excluded, and the array holds
 * exactly the queried rows.
 */
package kd.fi.ai.formplugin.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class AcctBookReader {

	private static String FormId_AccountBooks="gl_accountbook";
	
	public  static DynamicObject[] LoadAcctBooks(){
		
		 
		return LoadAcctBooks(null);
	}
	private static DynamicObject[] LoadAcctBooks(QFilter[] filters){
		
		
		ORM orm = ORM.create();
		String selectedFields="id,curperiod.id";
		
		DynamicObjectCollection objs=orm.query(FormId_AccountBooks,selectedFields,filters);
		
		return objs.toArray(new DynamicObject[objs.size()]);
		
	}
	
}
