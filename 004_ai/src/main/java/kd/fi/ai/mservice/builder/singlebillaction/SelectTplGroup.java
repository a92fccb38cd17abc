/*
 * Chooses the template business group for a bill by testing each compiled group's filter against
 * the bill's first row and keeping the first match. When no group matches, the bill is flagged to
 * skip business voucher building and an Error-level template report detail is written. Otherwise
 * the chosen group compiler is stored on the bill result for later actions.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

public class SelectTplGroup extends AbstractSingleBillAction {



    public SelectTplGroup(ISingleTaskContext taskContext,
                          SingleTaskResult taskResult) {
        super(taskContext, taskResult);

    }

    @Override
    protected void DoAction() {
        super.DoAction();
        TplCompiler tplCompiler =  billResult.getTaskResult().getTplCompiler();
        TplGroupCompiler tplGroupCompiler = null;
        DynamicObject firstRow = billResult.getFirstRow();
        Map<String, DynamicProperty> fldProperties = billResult.getFirstRowProps();
        // Pick the first group whose filter matches the first bill row
        for(TplGroupCompiler current: tplCompiler.getTplGroupCompilers()){
            // When several filters match, the order of getTplGroupCompilers decides which group
            // wins.
            if(current.getCheckGroupFilterHandle().GetVchFldValue(fldProperties, firstRow,null)){
                tplGroupCompiler = current;
                break;
            }
        }
        if(tplGroupCompiler == null){
            // Later actions read this flag; MergeToGLVoucher, for one, then falls back to the
            // bill's historical business voucher.
            billResult.setSkipBuildBizVch(true);
            String message = ResManager.loadKDString("选择业务分组失败：没有符合条件的业务分组", "SelectTplGroup_0",
                    "fi-ai-mservice", new Object[0]);
        	WriteWarnLog(message);
            WriteReportDetail(VoucherCheckItem.Template,VoucherErrLevel.Error,
            		message );
        }
        else {
            billResult.setTplGroupCompiler(tplGroupCompiler);
            WriteInfoLog(ResManager.loadKDString("成功选择业务分组", "SelectTplGroup_1",
                    "fi-ai-mservice", new Object[0]));
        }

    }

}
