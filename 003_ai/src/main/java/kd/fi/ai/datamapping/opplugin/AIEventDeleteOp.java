/*
 * Delete plugin for events that, when the delete transaction ends, removes the ai_event_en and
 * ai_event_index rows whose eventid is the primary key of any deleted event.
 */
package kd.fi.ai.datamapping.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;

public class AIEventDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The set is sized to the batch, and repeated primary keys are kept once.
        Set<Object> evtPkSet = new HashSet<>(e.getDataEntities().length);
        for(DynamicObject evt: e.getDataEntities()){
            evtPkSet.add(evt.getPkValue());
        }
        // Both deletes use the same key set, so each removes rows for exactly the deleted events.
        BusinessDataWriter.delete("ai_event_en", new QFilter("eventid", "in",evtPkSet).toArray());
        BusinessDataWriter.delete("ai_event_index", new QFilter("eventid", "in",evtPkSet).toArray());
    }

}
