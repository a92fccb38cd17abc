/*
 * Writes two info log lines for the start of bill-type-level network control and its result;
 * DoAction does nothing else.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import kd.bos.dataentity.resource.ResManager;

public class BeginNetControlAction extends AbstractSingleTemplateAction {

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始申请单据类型级别网控", "BeginNetControlAction_0","fi-ai-mservice"));
        WriteInfoLog(ResManager.loadKDString("单据类型级别网控申请结果：", "BeginNetControlAction_1","fi-ai-mservice"));
    }
}
