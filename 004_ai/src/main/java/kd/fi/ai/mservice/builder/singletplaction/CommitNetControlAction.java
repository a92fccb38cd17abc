/*
 * Writes a single info log line about releasing bill-type-level network control; DoAction has no
 * other effect.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import kd.bos.dataentity.resource.ResManager;

public class CommitNetControlAction extends AbstractSingleTemplateAction {

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("释放单据类型级别网络控制", "CommitNetControlAction_0","fi-ai-mservice"));
    }
}
