/*
 * Writes two info log lines, one announcing the source-bill voucher permission check; DoAction
 * does nothing beyond logging.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import kd.bos.dataentity.resource.ResManager;

public class CheckRightAction extends AbstractSingleTemplateAction {

    @Override
    protected void DoAction() {
        super.DoAction();

        WriteInfoLog(ResManager.loadKDString("开始检查源单生成凭证权限", "CheckRightAction_0","fi-ai-mservice"));
        WriteInfoLog(ResManager.loadKDString("单据类型级别网控申请结果：", "CheckRightAction_1","fi-ai-mservice"));
    }
}
