/*
 * Holds the state for one source bill during voucher building. It keeps the bill id, an optional
 * historical business voucher id, and a link back to the enclosing task context, so code working
 * on one bill can reach task-wide data.
 */
package kd.fi.ai.mservice.builder.context;

import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;

public class SingleBillContext implements ISingleBillContext
{
    private Object srcBillId; // 源单Id
    /**
     * A boxed Long, so it stays null until setHistBizVchId is called.
     */
    private Long histBizVchId; // 历史业务凭证Id

    private ISingleTaskContext taskContext; // 上层上下文

    @Override
    public Object getSrcBillId()
    {
        return srcBillId;
    }

    @Override
    public void setSrcBillId(Object billId)
    {
        this.srcBillId = billId;
    }

    public Long getHistBizVchId()
    {
        return histBizVchId;
    }

    public void setHistBizVchId(Long bizVoucherId)
    {
        this.histBizVchId = bizVoucherId;
    }

    @Override
    public ISingleTaskContext getTaskContext()
    {
        return taskContext;
    }

    @Override
    public void setTaskContext(ISingleTaskContext taskContext)
    {
        this.taskContext = taskContext;
    }

}
