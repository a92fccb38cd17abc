/*
 * Compiles the source-bill rules, plus the second source-bill filter and the related-bill columns
 * when the template defines them, and stores each compiler on the task result. It then compiles
 * the template itself. Either failure sets the skip flag, so later steps do nothing, and saves a
 * warning report.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.ReSourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.SecondSourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.SourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;

/**
 * 编译模板
 */
public class CompileTemplateAction extends AbstractSingleTaskAction {


    public CompileTemplateAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("编译凭证模板", "CompileTemplateAction_0", "fi-ai-mservice"));
        // Any exception in this block is caught here, and the template compile below still runs,
        // so one task can produce two reports.
        try {
            //先编译源单
            SourceBillCompiler sourceBillCompiler = new SourceBillCompiler(taskContext);
            sourceBillCompiler.Compolier();
            taskResult.setSourceBillCompiler(sourceBillCompiler);

            //源单关联关系不为空才创建第二原单过滤条件
            if (StringUtils.isNotBlank(taskContext.getTemplate().getRelationshipSourcebill())) {
                //编译二原单过滤条件
                SecondSourceBillCompiler seBillCompiler = new SecondSourceBillCompiler(taskContext);
                seBillCompiler.Compolier();
                taskResult.setSecondBillCompiler(seBillCompiler);
            }
            
            // 关联单据列，校验关联单据列
            if (!taskContext.getTemplate().getRelationshipSourcebillcol().isEmpty()) {
            	ReSourceBillCompiler reSourceBillCompiler = new ReSourceBillCompiler(taskContext);
            	reSourceBillCompiler.Compolier();
            	taskResult.setReSourcebillCompiler(reSourceBillCompiler);
            }

        } catch (Exception ex) {
            taskResult.setSkipNextAction(true);
            WriteWarnLog(ResManager.loadKDString("源单数据规则编译失败", "CompileTemplateAction_1", "fi-ai-mservice"));
            //写报告
            addAndSaveErrorReport(VoucherCheckItem.Bill, String.format(ResManager.loadKDString("源单数据规则编译失败%1$s;%2$s", "CompileTemplateAction_3", "fi-ai-mservice"), ex, ex.getStackTrace()[0]));
        }
        //再编译模板
        if (taskContext.getTemplate() != null) {
            TplCompiler tplCompiler = new TplCompiler(taskContext, taskContext.getTemplate());
            tplCompiler.Compolier();
            taskResult.setTplCompiler(tplCompiler);

            // Template compile problems are reported through isCompileSuccess rather than by
            // throwing; the compiler is stored even when it fails.
            if (!tplCompiler.isCompileSuccess()) {
                taskResult.setSkipNextAction(true);
                WriteWarnLog(ResManager.loadKDString("凭证模板编译失败", "CompileTemplateAction_2", "fi-ai-mservice"));
                //写报告
                addAndSaveErrorReport(VoucherCheckItem.Template, ResManager.loadKDString("凭证模板编译失败", "CompileTemplateAction_2", "fi-ai-mservice"));
            }
        }
    }
}
