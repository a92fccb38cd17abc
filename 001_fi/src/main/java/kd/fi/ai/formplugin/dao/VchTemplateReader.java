/*
 * Reads ai_vchtemplate rows through the ORM with id, source bill id and book-type ids. One
 * overload reads all templates; the other reads only those whose booktype.fbasedataid equals the
 * given account book id.
 */
package kd.fi.ai.formplugin.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class VchTemplateReader {

	private static String FormId_VchTemplate="ai_vchtemplate";
	
	public  static DynamicObject[] LoadVchTemplates(){
		
		 
		return LoadVchTemplates(null);
	}
	public  static DynamicObject[] LoadVchTemplates(long acctBookId){
		 
		// For example, acctBookId 100 gives the filter booktype.fbasedataid = 100.
		QFilter filter = new QFilter("booktype.fbasedataid", "=", acctBookId);
		return LoadVchTemplates(new QFilter[]{filter});
	}
	private static DynamicObject[] LoadVchTemplates(QFilter[] filters){
		
		
		ORM orm = ORM.create();
		String selectedFields="id,fsourcebill.id,booktype.pkid,booktype.fbasedataid.id";
		
		DynamicObjectCollection objs=orm.query(FormId_VchTemplate,selectedFields,filters);
		
		return objs.toArray(new DynamicObject[objs.size()]);
		
	}
	
}
