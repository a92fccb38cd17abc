/*
 * Base class for a per-bill step in building a business voucher. The constructor captures the
 * build context, task context and task result. Do then binds the current bill's context and result
 * and calls the DoAction hook, unless that bill is marked to skip building. The Write* helpers
 * report and log against whichever bill Do bound last, so they only work once Do has set
 * billContext and billResult.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 单据的业务动作
 */
public abstract class AbstractSingleBillAction {

    protected IBuildVchContext context;
    protected ISingleTaskContext taskContext;
    protected ISingleBillContext billContext;
    protected SingleTaskResult taskResult;
    protected SingleBillResult billResult;

    public AbstractSingleBillAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        this.context = taskContext.getBuildVchContext();
        this.taskContext = taskContext;
        this.taskResult = taskResult;
    }

    /**
     * Do replaces billContext and billResult on every call, so the same instance can be run bill
     * after bill. Calls for different bills must not overlap, because they would overwrite each
     * other's fields.
     */
    public void Do(ISingleBillContext billContext, SingleBillResult billResult) {
        this.billContext = billContext;
        this.billResult = billResult;
        if (!this.billResult.isSkipBuildBizVch()) {
            DoAction();
        }
    }

    /**
     * Empty hook that subclasses override. It only runs from Do, after the bill fields are set.
     */
    protected void DoAction() {
    }

    /**
     * Works out a bill number for the report. For the "ai_event" entity it queries that entity's
     * "number" field by the source bill id. For any other entity it reads the configured
     * bill-number field from the bill's first row through the selected entity's field properties.
     * Otherwise the number stays an empty string.
     */
    protected void WriteReportDetail(VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message) {
        String billNo = "";
        String entity = taskContext.getSourceBill().getEntityNumber();
        String billNoFormBill = DapBuildVoucherCommonUtil.getBillNoFormBill(entity);
        if ("ai_event".equals(entity)) {
            Object srcBillId = billContext.getSrcBillId();
            if (srcBillId != null) {
                Long sid = Long.parseLong(srcBillId.toString());
                DynamicObject queryOne = QueryServiceHelper.queryOne(entity, "number",
                        new QFilter("id", "=", sid).toArray());
                billNo = queryOne.getString("number");
            }
        } else if (billNoFormBill != null && billResult.getTaskResult() != null) {
            final SelectedSourceEntity selectedEntity = billResult.getTaskResult().getSelectedEntities().get(entity);
            Map<String, DynamicProperty> fldProperties = selectedEntity.getFldProperties();
            DynamicProperty prop = fldProperties.get(billNoFormBill);
            if (prop != null) {
                billNo = (String) prop.getValueFast(billResult.getFirstRow());
            }
        }
        // The build voucher type is sent as its value in text form, or as "0" when the book has
        // none set.
        String buildVoucherTypeValue = taskContext.getBookInfo().getBuildVoucherType() != null
                ? taskContext.getBookInfo().getBuildVoucherType().getValue() + "" : "0";
        context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
                billContext.getSrcBillId(), billNo, taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(),
                checkItem, errLevel, message, taskContext.getBuildType(), buildVoucherTypeValue);
    }

    /**
     * Info messages are discarded on purpose, so calls to this method have no effect.
     */
    protected void WriteInfoLog(String message) {
        // 不打印日志
    }

    /**
     * Warnings are keyed by task id, book id, source entity number, template name and source bill
     * id. The source bill id is dereferenced, so a bill context with a null id fails here.
     */
    protected void WriteWarnLog(String message) {
        context.getLogger().warn(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(),
                billContext.getSrcBillId().toString(), message);
    }

    protected void WriteErrorLog(String message) {
        context.getLogger().error(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(),
                billContext.getSrcBillId().toString(), message);
    }

    protected void WriteErrorLog(Throwable exp) {
        context.getLogger().error(taskContext.getTaskId(), taskContext.getBookInfo().getBookId(),
                taskContext.getSourceBill().getEntityNumber(), taskContext.getTemplateName(),
                billContext.getSrcBillId().toString(), exp);
    }
}
