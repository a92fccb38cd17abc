/*
 * Links one source bill id to its task context, plus a HistBizVchId that, being a boxed Long, may
 * be null.
 */
package kd.fi.ai.builder;

public interface ISingleBillContext
{
     ISingleTaskContext getTaskContext();
     void setTaskContext(ISingleTaskContext taskContext);

     Object getSrcBillId();
     void setSrcBillId(Object srcBillId);
     
     Long getHistBizVchId();
     void setHistBizVchId(Long histBizVchId);


}
