/*
 * Builds two handles for each related source bill named in the template, and for gl_voucher: one
 * for the primary key and one for the bill number. Each bill's needed fields are then collected
 * into a per-bill map instead of the shared selectedFields. The three maps are keyed by the same
 * entity numbers, and DoParseFields relies on that.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.SourceFieldGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

/**
 * 关联源单据取数编译器，为各关联源单及凭证编译主键与单据编号的取值.
 * 
 *
 */
public class ReSourceBillCompiler extends AbstractCompiler {

	private Map<String, SourceFieldGetHandle<String>> pkGetHandle = new HashMap<>();

	private Map<String, SourceFieldGetHandle<String>> sourceBillNoGetHandle = new HashMap<>();
	
	/**
	 * Field maps keyed by entity number. Each entity gets an empty map at compile time, which
	 * DoParseFields then fills.
	 */
	private Map<String, Map<String, IVariableMode>> srcbillSelectedFields = new HashMap<>();

	public ReSourceBillCompiler(ISingleTaskContext taskContext) {
		super(taskContext);
	}


	public Map<String, SourceFieldGetHandle<String>> getPkGetHandle() {
		return pkGetHandle;
	}


	public Map<String, SourceFieldGetHandle<String>> getSourceBillNoGetHandle() {
		return sourceBillNoGetHandle;
	}


	@Override
	protected void DoCompolier() {
		super.DoCompolier();
		List<String> sourcebillcol = taskContext.getTemplate().getRelationshipSourcebillcol();
		for (String secondBill : sourcebillcol) {
			// The bill's metadata supplies the primary key field name used by the pk handle.
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(secondBill);
			this.pkGetHandle.put(secondBill, new SourceFieldGetHandle<String>(this.taskContext,
					mainEntityType.getPrimaryKey().getName(), ""));
			// Base-data entities read their code from number, while other bills read it from
			// billno.
			if (mainEntityType instanceof BasedataEntityType) {
				this.sourceBillNoGetHandle.put(secondBill, new SourceFieldGetHandle<String>(this.taskContext, "number", ""));
			} else {
				this.sourceBillNoGetHandle.put(secondBill, new SourceFieldGetHandle<String>(this.taskContext, "billno", ""));
			}
			this.srcbillSelectedFields.put(secondBill,new HashMap<>());
		}
		// gl_voucher is added after the loop. It is therefore present even when the list is empty,
		// and it overwrites the entries if the list also names it.
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("gl_voucher");
		this.pkGetHandle.put("gl_voucher", new SourceFieldGetHandle<String>(this.taskContext,
				mainEntityType.getPrimaryKey().getName(), ""));
		this.sourceBillNoGetHandle.put("gl_voucher", new SourceFieldGetHandle<String>(this.taskContext, "billno", ""));
		this.srcbillSelectedFields.put("gl_voucher",new HashMap<>());
	}

	protected void DoParseFields() {
		super.DoParseFields();
		// Iterates the pk handles. Every key was put into all three maps together, so the
		// bill-number handle and field map lookups always find a value.
		for (Map.Entry<String, SourceFieldGetHandle<String>> entrySet : pkGetHandle.entrySet()) {
			String key=entrySet.getKey();
			SourceFieldGetHandle<String> value = entrySet.getValue();
			BuildHelper.AddVarsToFldList(srcbillSelectedFields.get(key), value.getVars());
			BuildHelper.AddVarsToFldList(srcbillSelectedFields.get(key), this.sourceBillNoGetHandle.get(key).getVars());
		}
	}


	public Map<String, Map<String, IVariableMode>> getSrcbillSelectedFields() {
		return srcbillSelectedFields;
	}


	public void setSrcbillSelectedFields(Map<String, Map<String, IVariableMode>> srcbillSelectedFields) {
		this.srcbillSelectedFields = srcbillSelectedFields;
	}

	
}
