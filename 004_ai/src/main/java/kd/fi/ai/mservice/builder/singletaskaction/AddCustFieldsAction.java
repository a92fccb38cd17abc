/*
 * Asks the task's plugins, through one event, to supply custom entities and fields. It merges them
 * into the task context's maps, keyed by entity key and by field key, and logs the captions and
 * names it added. It relies on the plugin proxy that CreateTaskPluginAction installs.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.events.AddCustFieldEventArgs;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.builder.plugin.events.PlugCustField;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 添加自定义字段
 */
public class AddCustFieldsAction extends AbstractSingleTaskAction {
    public AddCustFieldsAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        StringBuilder sbEntity = new StringBuilder();
        StringBuilder sbField = new StringBuilder();
        sbEntity.append(ResManager.loadKDString("插件添加了自定义实体：", "AddCustFieldsAction_0", "fi-ai-mservice"));
        sbField.append(ResManager.loadKDString("插件添加了自定义字段：", "AddCustFieldsAction_1", "fi-ai-mservice"));
        AddCustFieldEventArgs args = new AddCustFieldEventArgs();
        // Plugins fill args during this call; the entity and field lists are read only afterwards.
        taskContext.getPlugProxy().FireAddCustFields(args);
        for (PlugCustEntity custEntity : args.getEntities()) {
            // The first registration for a key wins; later duplicates are ignored and not logged.
            if (!taskContext.getCustEntities().containsKey(custEntity.getEntityKey())) {
                taskContext.getCustEntities().put(custEntity.getEntityKey(), custEntity);
                sbEntity.append(custEntity.getEntityCaption()).append(";");
            }
            // Nested fields are still checked even when their entity was already registered.
            for (PlugCustField custField : custEntity.getCustFields()) {
                if (!taskContext.getCustFields().containsKey(custField.getKey())) {
                    taskContext.getCustFields().put(custField.getKey(), custField);
                    sbField.append(custField.getFieldName()).append(";");
                }
            }
        }
        // Standalone fields share the same field map, so a key given both nested and standalone
        // keeps the nested one, because entities are processed first.
        for (PlugCustField custField : args.getFields()) {
            if (!taskContext.getCustFields().containsKey(custField.getKey())) {
                taskContext.getCustFields().put(custField.getKey(), custField);
                sbField.append(custField.getFieldName()).append(";");
            }
        }
        // Both lines are logged even when nothing was added, leaving only the prefix text.
        WriteInfoLog(sbEntity.toString());
        WriteInfoLog(sbField.toString());
    }
}
