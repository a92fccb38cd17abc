/*
 * Lets registered plugins supply settings for the source bill and copies them onto it. The
 * init-bill-info event is fired through the plugin proxy, so CreatePluginAction must have set one
 * first. The currency type and the isHsCalculate flag are read from the event args after the
 * event, stored on the source bill, then both are logged.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.plugin.events.InitBillInfoEventArgs;

/**
 * 初始化变量值
 */
public class InitVariableAction extends AbstractSingleTemplateAction {

    @Override
    protected void DoAction() {
        super.DoAction();

        WriteInfoLog(ResManager.loadKDString("开始初始化源单相关变量值", "InitVariableAction_0","fi-ai-mservice"));
        InitBillInfoEventArgs initBillInfoEventArgs = new InitBillInfoEventArgs();
        initBillInfoEventArgs.setTplContext(templateContext);
        this.templateContext.getPlugProxy().FireInitBillInfo(initBillInfoEventArgs);
        this.templateContext.getSourceBill().setCyType(initBillInfoEventArgs.getBillCyType());
        this.templateContext.getSourceBill().setHsCalculate(initBillInfoEventArgs.isHsCalculate());
        
        WriteInfoLog(String.format(ResManager.loadKDString("源单币别类型：%s", "InitVariableAction_1","fi-ai-mservice"), initBillInfoEventArgs.getBillCyType().name()));
        WriteInfoLog(String.format(ResManager.loadKDString("源单是否核算单据：%s", "InitVariableAction_2","fi-ai-mservice"), Boolean.toString(initBillInfoEventArgs.isHsCalculate())));
    }
}
