/*
 * After the operation's transaction, reloads the ai_event records whose ids match the processed
 * entities, loading only id and status. It then sets each to status 3 and saves them in one batch.
 */
package kd.fi.ai.datamapping.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChangeAiEventStatus extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<Object> idList = new ArrayList<>(e.getDataEntities().length);
        for(DynamicObject dyn: e.getDataEntities()){
            idList.add(dyn.get("id"));
        }
        // Ids that no longer exist are simply missing from the loaded array, so only records that
        // were found get the new status.
        DynamicObject[] dyns = BusinessDataServiceHelper.load("ai_event", "id,status",  new QFilter("id", "in", idList).toArray());
        for(DynamicObject dyo : dyns){
            dyo.set("status", 3);
        }
        SaveServiceHelper.save(dyns);
    }
}
