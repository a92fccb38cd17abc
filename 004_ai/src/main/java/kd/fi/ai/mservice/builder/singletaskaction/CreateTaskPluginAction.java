/*
 * Creates a new plugin proxy, installs it on the task context, creates plugins from the source
 * bill's plugin definitions, registers them and logs their class names. Later actions such as
 * AddCustFieldsAction fire their events through this proxy.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;
import kd.fi.ai.builder.plugin.IBuildVchPlugin;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

/**
 * 创建任务插件
 */
public class CreateTaskPluginAction extends AbstractSingleTaskAction {

    public CreateTaskPluginAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("构建来源单据生成凭证插件", "CreateTaskPluginAction_0", "fi-ai-mservice"));
        // A new proxy replaces any proxy set earlier on the same task context.
        BuildVchPlugProxy plugProxy = new BuildVchPlugProxy();
        taskContext.setPlugProxy(plugProxy);
        List<IBuildVchPlugin> plugins = BuildHelper.CreatePlugins(taskContext.getSourceBill().getPluginDefines());
        taskContext.getPlugProxy().registerPlugins(plugins);
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(ResManager.loadKDString("已经添加插件：", "CreateTaskPluginAction_1", "fi-ai-mservice"));
        // Class names are joined with ";"; when there are no plugins, only the prefix is logged.
        for (IBuildVchPlugin plugin : plugins) {
            sBuilder.append(plugin.getClass().getName()).append(";");
        }
        WriteInfoLog(sBuilder.toString());
    }
}
