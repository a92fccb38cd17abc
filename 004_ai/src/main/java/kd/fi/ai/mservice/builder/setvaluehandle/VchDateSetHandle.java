/*
 * Sets the business date and booked date on the voucher header. Both raw dates come from the
 * template compiler's get-value handles. When a date is missing, the current date replaces it only
 * if the build scheme has a non-empty page id. Otherwise an error goes to the bill's report and
 * the bill is marked to skip voucher building, before any header field is written. The booked date
 * is then capped at the book's selected end date by SelectBookedDate.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.context.BuildVchContext;

/**
 * set vchDate and bizDate into BizVoucher object's head field
 *
 */
public class VchDateSetHandle extends SetHeaderValueHandle {

	public VchDateSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
		super(taskContext, taskResult, tplCompiler);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult,
								  TplGroupCompiler tplGroupCompiler, BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		Date vchDate = this.tplCompiler.getVchDateGetHandle().GetVchFldValue(fldProperties, sourceRow, null);
		Date bizDate = this.tplCompiler.getBizDateGetHandle().GetVchFldValue(fldProperties, sourceRow, null);
		BuildVchContext context = (BuildVchContext)taskContext.getBuildVchContext();
		String pageId = context.getScheme().getPageId();
		// A non-null business date is rebuilt as a plain java.util.Date from its millisecond
		// value, so no Date subclass returned by the handle reaches the header.
		if (bizDate != null) {
			bizDate = new Date(bizDate.getTime());
		} else if(bizDate == null && StringUtils.isNotEmpty(pageId)) {
			bizDate = new Date();
		} else {
			// Reached only when the business date is null and the page id is empty. Returning here
			// leaves both header dates unset.
			String errMsg = ResManager.loadKDString("获取业务日期为空，请检查凭证模板上的业务日期配置。 ", "VchDateSetHandle_0", "fi-ai-mservice"
					);
			this.writeReportDetail(billContext, billResult, VoucherCheckItem.Other, VoucherErrLevel.Error, errMsg);
			billResult.setSkipBuildBizVch(true);
			return;
		}
		
		// select valid date for booked date
		if (vchDate == null) {
			// Same rule as for the business date: with a page id the current date is used, and
			// without one the bill is reported and skipped.
			if (StringUtils.isEmpty(pageId)) {
				String errMsg = ResManager.loadKDString("获取记账日期为空，请检查凭证模板上的记账日期配置。 ", "VchDateSetHandle_1", "fi-ai-mservice"
						);
				this.writeReportDetail(billContext, billResult, VoucherCheckItem.Other, VoucherErrLevel.Error, errMsg);
				billResult.setSkipBuildBizVch(true);
				return;
			} else {
				vchDate = new Date();
			}
		}
		// The booked date is derived from vchDate, not from the business date, even though the
		// helper's parameter is named bizDate.
		Date bookedDate = SelectBookedDate(vchDate);
		
		voucherHeader.setBizDate(bizDate);
		voucherHeader.setBookedDate(bookedDate);
	}

	/**
	 * Returns the given date, or TimeServiceHelper.now() when it is null, capped at the book's
	 * selected end date. For example, the 20th with an end date of the 15th yields the 15th, while
	 * the 10th is kept. Since compareTo must exceed zero, an equal date is kept as well.
	 */
	private Date SelectBookedDate(Date bizDate) {
		boolean isSysDate = false;
		if (taskContext.getTemplate() != null);
		Date maxDate = this.taskContext.getBookInfo().getSelectDateEnd();
		
		Date bookedDate = bizDate;
		if (isSysDate || bizDate == null) {
			Date todayDate = TimeServiceHelper.now();
			bookedDate = todayDate;
		}
		if (bookedDate.compareTo(maxDate) > 0) {
			bookedDate = maxDate;
		}
		return bookedDate;
	}

}
