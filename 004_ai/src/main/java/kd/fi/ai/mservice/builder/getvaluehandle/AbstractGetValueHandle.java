/*
 * Base class for handles that compute one voucher field value from a source row and its factor
 * data. Subclasses build their value logic in Compile, expose the variables that logic reads
 * through getVars and fill the description. The task context passed to the constructor supplies
 * what evaluation needs and the reporter used by writeReportDetail.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public abstract class AbstractGetValueHandle<T> implements IGetValueHandle<T> {
    protected String description;

    protected ISingleTaskContext taskContext;

    public AbstractGetValueHandle(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    abstract public List<IVariableMode> getVars();

    abstract public void Compile();

    public String getDescription() {
        return description;
    }

    abstract public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject factorData);


    /**
     * Adds one error entry to the build context's reporter, tagged with the book, the source bill,
     * the given bill ID, an empty string, the template ID (null when no template is set) and the
     * book's build voucher type as a string; getBookInfo() is dereferenced, so it must not be
     * null.
     */
    protected void writeReportDetail(long billID, VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message) {

                taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
                        billID, "",
                        taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(),
                        checkItem,
                        errLevel,
                        message,
                        taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + ""
                );

    }
}
