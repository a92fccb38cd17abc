/*
 * Names the ai_eventblock entity and its field keys, which tie an event class and field keyword to
 * a block name and an intelligent event ID.
 */
package kd.fi.ai.constant;

public class AiEventBlock {

    public final static String ENTITYNAME = "ai_eventblock";//事件与块对应表

    public final static String ID = "id";                  //序号

    public final static String EVENTCLASS = "eventclass";   //事件类别

    public final static String FIELDVALUE = "fieldvalue";  //字段关键字

    public final static String FIELDNAME = "fieldname";   //块名称

    public final static String EVENTID = "eventid";       //关联智能事件表 ID
}
