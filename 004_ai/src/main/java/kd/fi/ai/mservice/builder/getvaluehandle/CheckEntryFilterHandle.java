/*
 * Decides whether a source row may produce voucher entries: the row must first pass the configured
 * condition, and then its book fields must point to the book currently being built. The book type
 * and book values are read from the row through the field property map and combined with the
 * template's accounting org into a BizBook. DapBookHelper4BizBook, using the context's cache,
 * resolves that BizBook to accounting book ids. A row with no applicable book, or with books that
 * do not match, is recorded as an error through writeReportDetail and rejected.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.BizBook;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapBookHelper4BizBook;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 取值条件过滤处理器<br/>
 *     1.需要对单据行与模板进行适用会计账簿的校验<br/>
 *     2.单据未配置账簿字段，不过滤，直接生成<br/>
 *     3.单据分录上账簿类型与会计账簿均为空，不过滤，直接生成<br/>
 *     4.单据分录上有会计账簿，且会计账簿不与模板当前会计账簿一致，此分录不生成凭证
 */
public class CheckEntryFilterHandle extends ConditionGetHandle {

	private Log log = LogFactory.getLog(CheckEntryFilterHandle.class);
    public CheckEntryFilterHandle(ISingleTaskContext taskContext, String condition, String oriExp){
        super(taskContext,condition,oriExp,true);
    }

    @Override
    public void Compile() {
        super.Compile();
    }

    @Override
    public List<IVariableMode> getVars() {
        return super.getVars();
    }

    @Override
    public Boolean GetVchFldValue(Map<String, DynamicProperty> fldPropert, DynamicObject sourceRow, DynamicObject extRow) {
        // A false condition ends the check at once, without writing a report.
        Boolean superCheck = super.GetVchFldValue(fldPropert, sourceRow, extRow);
        if (!superCheck) {
            return superCheck;
        }

        //1.获取单据适用会计账簿
        SourceBillInfo sourceBill = this.taskContext.getSourceBill();
        String billTypeKey = sourceBill.getEntityNumber();
        String billBookTypeField = sourceBill.getBillBookTypeField();
        String billBookField = sourceBill.getBillBookField();
        // Passes only when the bill declares neither book field; if one of them is declared, the
        // row is still inspected.
        if (billBookField == null && billBookTypeField == null) {
            //不需要取会计账簿，直接生成，不需要过滤
            return Boolean.TRUE;
        }
        DapBookHelper4BizBook bookHelper = new DapBookHelper4BizBook(this.taskContext.getBuildVchContext().getBizBook2AcctBookCache());

        Object billBookType = getPropValue(fldPropert, sourceRow, billBookTypeField);
        Object billBook = getPropValue(fldPropert, sourceRow, billBookField);
        // A row with both book values empty is not filtered.
        if (billBookType == null && billBook == null) {
            //如果会计账簿没有值，不过滤，直接生成
            return Boolean.TRUE;
        } else {
            // Missing book values become 0; the org is read from the row field named by the
            // template's accounting org setting, and that name is passed on as well.
            BizBook bizBook = new BizBook(
                (Long)getPropValue(fldPropert, sourceRow, this.taskContext.getTemplate().getAcctOrgSet()),
                billBookType == null ? 0L : (Long)billBookType,
                billBook == null ? 0L : (Long)billBook,
                this.taskContext.getTemplate().getAcctOrgSet()
            );
            
            List<Object> srcids = this.taskContext.getSrcBillIds();
            long billid = 0;
            // With a single source bill, that bill's id is used; otherwise the row's own id field
            // is used, so rows of different bills are looked up separately.
            if (srcids.size() == 1) {
            	billid = (Long)srcids.get(0);
            }
            else {
            	billid = sourceRow.getLong("id");
            }

            //查询单据当前记录适用的会计账簿
            Set<Long> acctBookIds = bookHelper.getSingleBillAcctBook(
                billTypeKey,
                billid,
                (String)getPropValue(fldPropert, sourceRow, "billno"),
                bizBook,
                this.taskContext.getTemplate().getAcctOrgSet()
            );
            // Empty result is an error; a set containing the current book id passes; a set holding
            // only 0 passes; any other set is an error that names the current book. Example: {5,
            // 7} passes when the current book is 7 and fails when it is 9.
            if (acctBookIds == null || acctBookIds.size() == 0) {
                writeReportDetail(billid, VoucherCheckItem.AcctBook, VoucherErrLevel.Error,
                		ResManager.loadKDString("当前明细数据行没有适用的会计账簿，请检查账簿委托关系","CheckEntryFilterHandle_0","fi-ai-mservice",new Object[0]));
                return false;
            } else if (acctBookIds.contains(this.taskContext.getBookInfo().getBookId())) {
                return Boolean.TRUE;
            } else if (acctBookIds.size() == 1 && acctBookIds.contains(0L)) {
                return Boolean.TRUE;
            } else {
                writeReportDetail(billid, VoucherCheckItem.AcctBook, VoucherErrLevel.Error, String.format(ResManager.loadKDString(
                        "当前明细数据行不匹配会计账簿[%s]","CheckEntryFilterHandle_1","fi-ai-mservice",new Object[0]), this.taskContext.getBookInfo().getBookName()));
                return false;
            }
        }
    }

    /**
     * Returns null when the name has no property in the map, which also covers a bill without that
     * book field.
     */
    private Object getPropValue(Map<String, DynamicProperty> fldPropert, DynamicObject sourceRow, String propName) {
        DynamicProperty prop = fldPropert.get(propName);
        if (prop != null) {
            return prop.getValueFast(sourceRow);
        } else {
            return null;
        }
    }
}
