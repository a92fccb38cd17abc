/*
 * Compiles the template's single related source bill into a primary-key handle and a bill-number
 * handle, and adds the fields both read to selectedFields.
 */
package kd.fi.ai.mservice.builder.compiler;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.SourceFieldGetHandle;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

/**
 * 关联源单据取数编译器，编译模板关联源单的主键与单据编号取值.
 * 
 *
 */
public class SecondSourceBillCompiler extends AbstractCompiler {

	private SourceFieldGetHandle<String> pkGetHandle;

	private SourceFieldGetHandle<String> sourceBillNoGetHandle;

	public SecondSourceBillCompiler(ISingleTaskContext taskContext) {
		super(taskContext);
	}

	public SourceFieldGetHandle<String> getPkGetHandle() {
		return pkGetHandle;
	}

	public SourceFieldGetHandle<String> getSourceBillNoGetHandle() {
		return sourceBillNoGetHandle;
	}

	@Override
	protected void DoCompolier() {
		super.DoCompolier();
		String secondBill = taskContext.getTemplate().getRelationshipSourcebill();
		// The bill's metadata supplies the primary key field name.
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(secondBill);
		this.pkGetHandle = new SourceFieldGetHandle<>(this.taskContext,
				mainEntityType.getPrimaryKey().getName(), "");
		// Base-data entities keep their code in number, and other bills keep it in billno.
		if (mainEntityType instanceof BasedataEntityType) {
			this.sourceBillNoGetHandle = new SourceFieldGetHandle<String>(this.taskContext, "number", "");
		} else {
			this.sourceBillNoGetHandle = new SourceFieldGetHandle<String>(this.taskContext, "billno", "");
		}
	}

	protected void DoParseFields() {
		super.DoParseFields();
		// Both handles are read directly, so DoCompolier must have run first, as Compolier
		// ensures.
		BuildHelper.AddVarsToFldList(this.selectedFields, this.pkGetHandle.getVars());
		BuildHelper.AddVarsToFldList(this.selectedFields, this.sourceBillNoGetHandle.getVars());
	}
}
