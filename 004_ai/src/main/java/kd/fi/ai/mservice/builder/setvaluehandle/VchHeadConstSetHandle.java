/*
 * Fills the fixed voucher header fields that are not read through template formulas. These are the
 * template and group ids, the source system, bill type, number and id, the book, period,
 * organisation and currencies, the creator, modifier and their times, and the submit flag. The
 * constructor chooses once per task how the source bill id is stored, based on whether the source
 * entity's primary key is a varchar. Two private helpers derive a cashier check status by looking
 * for postings of the bill in the bank and cash journals.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.util.ContextUtil;

/**
 * 设置凭证的固定信息
 *
 */
public class VchHeadConstSetHandle extends SetHeaderValueHandle
{
	/**
	 * Chosen once in the constructor and reused for every bill, so the primary-key type is not
	 * examined per row.
	 */
	private ISetSourceBillId setBillIdHandle;

    public VchHeadConstSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
        MainEntityType mainEntityType = this.taskContext.getSrcEntityType();
        IDataEntityProperty pkProperty = mainEntityType.getPrimaryKey();
        // A varchar key is stored as a String through setStrSourceBillId. Any other key type is
        // cast to Long for setSourceBillId, so an id of another class would throw
        // ClassCastException there.
        if(pkProperty instanceof VarcharProp){
            setBillIdHandle = new ISetSourceBillId() {
                @Override
                public void SetValue(BizVoucher vchHeader, Object billId) {
                    vchHeader.setStrSourceBillId((String) billId);
                }
            };
        }else{
            setBillIdHandle = new ISetSourceBillId() {
                @Override
                public void SetValue(BizVoucher vchHeader, Object billId) {
                    vchHeader.setSourceBillId((Long) billId);
                }
            };
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult,
                                  TplGroupCompiler tplGroupCompiler, BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        voucherHeader.setTemplateId(this.tplCompiler.getVchTemplate().getId());
        voucherHeader.setTplGroupId(tplGroupCompiler.getVchTempBizGroup().getId());
        voucherHeader.setSourceType("0");
        voucherHeader.setSourceSys(taskContext.getSourceBill().getBizAppId());
        voucherHeader.setSourceBill(taskContext.getSourceBill().getEntityNumber());
        // The bill number comes from the source-bill compiler held by the task result, not from
        // the template compiler.
        voucherHeader.setSourceBillNo(this.taskResult.getSourceBillCompiler().getSourceBillNoGetHandle().GetVchFldValue(fldProperties, sourceRow, null));
        setBillIdHandle.SetValue(voucherHeader,billContext.getSrcBillId());
        // Book, period, organisation and currency all come from the task's book info. The same
        // getCyId() value later fills both the local currency and the book currency.
        voucherHeader.setBookId(taskContext.getBookInfo().getBookId());
        voucherHeader.setPeriodId(taskContext.getBookInfo().getSelectPeriodId());
        voucherHeader.setOrgId(taskContext.getBookInfo().getAcctOrgId());
        voucherHeader.setLocalCurrencyId(taskContext.getBookInfo().getCyId());
        voucherHeader.setCreatorId(ContextUtil.getUserId());
        voucherHeader.setModifierId(ContextUtil.getUserId());
        // A single now() value is shared, so the creation and modification times are identical.
        Date now = TimeServiceHelper.now();
        voucherHeader.setCreateTime(now);
        voucherHeader.setModifyTime(now);
        voucherHeader.setIssubmit(taskContext.getTemplate().isSubmit());
        voucherHeader.setBookCyId(taskContext.getBookInfo().getCyId());
    }
    
    /**
     * The cashier handle's first variable names the status field and its second names the cashier
     * field. The check status becomes "c" with the cashier id when the status is "D", or "F" for
     * cas_exchangebill, and a journal posting exists; otherwise it is "b". With no variables,
     * nothing is set.
     */
    private void getPayMentInfo(BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
    	List<IVariableMode> vars = this.tplCompiler.getCashierGetHandle().getVars();
    	if ( vars.isEmpty())
    		return;
    	DynamicProperty statusP = fldProperties.get(vars.get(0).getFldKey()); 
    	//仅出纳或付款、收款单审核后生成判断
		boolean statusB = "D".equals( sourceRow.get(statusP)) || ( "cas_exchangebill".equals(taskContext.getSourceBill().getEntityNumber()) && "F".equals(sourceRow.get(statusP) ) );
		// Because && short-circuits, the journal queries in isPosting run only for rows that
		// already passed the status tests.
		if( statusP != null && statusB && isPosting(sourceRow.get("id"),fldProperties,sourceRow ) ) {
			DynamicProperty cashierP = fldProperties.get(vars.get(1).getFldKey());
			voucherHeader.setCheckstatus("c");
			voucherHeader.setCashier(sourceRow.getLong(cashierP));
		}else {
			voucherHeader.setCheckstatus("b");
		}
    }
    
    /**
     * Matches journal rows whose sourcebillid equals the id, widened with an OR on
     * sourcebillnumber when a billno property exists. It returns true if cas_bankjournal or
     * cas_cashjournal has any match, and the cash journal is queried only when the bank journal
     * has none.
     */
    private boolean isPosting(Object id,Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
    	QFilter source = new QFilter("sourcebillid", "=", id);
    	if(fldProperties.containsKey("billno") )
    		source.or(new QFilter("sourcebillnumber","=",sourceRow.getString(fldProperties.get("billno"))));
    	
    	return QueryServiceHelper.exists("cas_bankjournal",source.toArray())
    			|| QueryServiceHelper.exists("cas_cashjournal",source.toArray());
    }
	
}
