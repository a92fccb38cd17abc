/*
 * Records on the bill result the first source row of the current source bill, together with the
 * field property map of the first selected source entity. Do stores the bill context and result in
 * the inherited fields before running DoAction, which reads them. If that entity has no rows under
 * this bill's id, nothing is recorded.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;

public class InitBillContext extends AbstractSingleBillAction{

    public InitBillContext(ISingleTaskContext taskContext, SingleTaskResult taskResult){
        super(taskContext, taskResult);
    }

    @Override
    public void Do(ISingleBillContext billContext, SingleBillResult billResult) {
        this.billContext = billContext;
        this.billResult = billResult;
        DoAction();
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        //原业务单据首行数据
        SelectedSourceEntity firstSelectedEnttiy = billResult.getTaskResult().getSelectedEntities().entrySet().iterator().next().getValue();
        //数据类型任意，只要能取到值就行。
        Object srcBillId = billContext.getSrcBillId();
        // The entity comes from the first entry of the selected-entities map, so which entity is
        // used depends on that map's iteration order.
        List<DynamicObject> rows = firstSelectedEnttiy.getSourceRows().get(srcBillId);
        if(rows == null){
            return;
        }
        DynamicObject firstRow = rows.get(0);
        Map<String, DynamicProperty> firstfldProperties = firstSelectedEnttiy.getFldProperties();

        billResult.setFirstRow(firstRow);
        billResult.getFirstRowProps().putAll(firstfldProperties);
    }
}
