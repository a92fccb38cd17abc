/*
 * DoCompolier builds the get-handles for the source row's primary key, the bill number and the
 * voucher union key, then logs the union mode. DoParseFields then adds the variables those handles
 * need, plus the optional bill book and book-type fields, to the inherited selectedFields.
 * DoParseFields dereferences handles that DoCompolier creates, so DoCompolier must run first;
 * otherwise the handles are still null and the call throws. Each override calls its super method
 * before doing its own work.
 */
package kd.fi.ai.mservice.builder.compiler;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.mservice.builder.getvaluehandle.SourceFieldGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.UnionKeyGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

/**
 * 
 * @description 源单描述信息编译器
 */
public class SourceBillCompiler extends AbstractCompiler {

	// ################源单描述

	private SourceBillInfo sourceBillInfo;

	/**
	 * 获取源单数据行主键ID值的GetHandle
	 */
	private SourceFieldGetHandle<String> pkGetHandle;
	/**
	 * 获取源单单据号的GetHandle
	 */
	private SourceFieldGetHandle<String> sourceBillNoGetHandle;

	/**
	 * Built from the source bill's union fields. Stays null until DoCompolier runs.
	 */
	private UnionKeyGetHandle unionKeyGetHandle;

	public SourceBillCompiler(ISingleTaskContext taskContext) {
		super(taskContext);
		// Captured once here. DoParseFields, by contrast, calls taskContext.getSourceBill() again
		// for the book fields.
		this.sourceBillInfo = taskContext.getSourceBill();
	}

	public SourceFieldGetHandle<String> getPkGetHandle() {
		return pkGetHandle;
	}

	public SourceFieldGetHandle<String> getSourceBillNoGetHandle() {
		return sourceBillNoGetHandle;
	}

	public UnionKeyGetHandle getUnionKeyGetHandle() {
		return unionKeyGetHandle;
	}

	@Override
	protected void DoCompolier() {
		super.DoCompolier();
		// 主实体类型
		MainEntityType mainEntityType = taskContext.getSrcEntityType();
		// 源单数据行主键GetHandle
		pkGetHandle = new SourceFieldGetHandle<String>(taskContext, mainEntityType.getPrimaryKey().getName(), "");

		// 源单单据号GetHandle
		if (taskContext.getTemplate().getEventClassId() != 0) {
			// A non-zero event class id reads the bill number from the "number" field. An id of 0
			// uses "billno" instead.
			sourceBillNoGetHandle = new SourceFieldGetHandle<String>(taskContext, "number", "");
		} else {
			sourceBillNoGetHandle = new SourceFieldGetHandle<String>(taskContext, "billno", "");
		}

		// 凭证合并方式
		unionKeyGetHandle = new UnionKeyGetHandle(taskContext, sourceBillInfo.getUnionFields());
		// The %s placeholder is filled with the union handle's own description before the message
		// is logged as info.
		String logMessage = String.format(ResManager.loadKDString("凭证合并方式：%s", "SourceBillCompiler_0", "fi-ai-mservice"), unionKeyGetHandle.getDescription());
		WriteInfoLog(logMessage);
	}

	@Override
	protected void DoParseFields() {
		super.DoParseFields();
		// 主键字段
		BuildHelper.AddVarsToFldList(selectedFields, pkGetHandle.getVars());

		// 源单单据号
		BuildHelper.AddVarsToFldList(selectedFields, sourceBillNoGetHandle.getVars());

		// Adds the union key variables to the same selectedFields, after the primary-key and
		// bill-number variables.
		BuildHelper.AddVarsToFldList(selectedFields, unionKeyGetHandle.getVars());

		MainEntityType mainEntityType = taskContext.getSrcEntityType();
		// 业务核算账簿
		String bizBookField = taskContext.getSourceBill().getBillBookField();
		// The book field is optional. When it is null, nothing is added.
		if (bizBookField != null) {
			// The path is split on "." and only the first segment is looked up on the main entity.
			// For example, "org.number" gives keyItems ["org","number"], and the property looked
			// up is "org".
			String[] keyItems = StringUtils.split(bizBookField, ".");
			IDataEntityProperty property = mainEntityType.findProperty(keyItems[0]);
			IVariableMode bizBookVar = new SourceBillFieldMode(bizBookField, keyItems, property);
			BuildHelper.AddVarToFldList(selectedFields, bizBookVar);
		}
		// 核算账簿类型
		String bizBookTypeField = taskContext.getSourceBill().getBillBookTypeField();
		// Follows the same steps as the book field above. The local name bizBookVar is reused here
		// for the book-type variable.
		if (bizBookTypeField != null) {
			String[] keyItems = StringUtils.split(bizBookTypeField, ".");
			IDataEntityProperty property = mainEntityType.findProperty(keyItems[0]);
			IVariableMode bizBookVar = new SourceBillFieldMode(bizBookTypeField, keyItems, property);
			BuildHelper.AddVarToFldList(selectedFields, bizBookVar);
		}
	}

}
