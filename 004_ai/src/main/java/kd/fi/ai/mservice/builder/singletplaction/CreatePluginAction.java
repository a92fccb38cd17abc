/*
 * Creates a fresh plugin proxy and stores it on the template context. It then instantiates plugins
 * from the source bill's plugin definitions and registers them on that proxy. Later actions that
 * fire plugin events through getPlugProxy rely on this step having run.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;
import kd.fi.ai.builder.plugin.IBuildVchPlugin;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

public class CreatePluginAction extends AbstractSingleTemplateAction {

    @Override
    protected void DoAction() {
        super.DoAction();

        WriteInfoLog(ResManager.loadKDString("开始构建来源单据的凭证生成定制插件", "CreatePluginAction_0","fi-ai-mservice"));
        BuildVchPlugProxy plugProxy = new BuildVchPlugProxy();
        this.templateContext.setPlugProxy(plugProxy);
        List<IBuildVchPlugin> plugins = BuildHelper.CreatePlugins(this.templateContext.getSourceBill().getPluginDefines());
        this.templateContext.getPlugProxy().registerPlugins(plugins);
    }


}
