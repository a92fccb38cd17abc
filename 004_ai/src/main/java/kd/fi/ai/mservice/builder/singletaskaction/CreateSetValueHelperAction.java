/*
 * Builds the helper that assigns business voucher field values from the task context, task result
 * and compiled template, and stores it on the task result for later steps.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SetValueHelper;

/**
 * 创建赋值帮助类
 */
public class CreateSetValueHelperAction extends AbstractSingleTaskAction {

    public CreateSetValueHelperAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("构建业务凭证字段赋值帮助类", "CreateSetValueHelperAction_0", "fi-ai-mservice"));
        // Depends on the template compiler stored by CompileTemplateAction; if that compile fails,
        // the skip flag stops this action from running.
        SetValueHelper setValueHelper = new SetValueHelper(taskContext, taskResult, taskResult.getTplCompiler());
        taskResult.setSetValueHelper(setValueHelper);

    }
}
