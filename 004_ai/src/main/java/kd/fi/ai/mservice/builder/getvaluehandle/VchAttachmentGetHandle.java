/*
 * Works out a voucher's attachment count. Compile, run from the parent constructor, maps the
 * configured name to a value mode and records an attachment type on the task context. For "auto"
 * and "billauto" it also sets a flag. GetVchFldValue then counts from the context's per-bill
 * attachment map instead of the mode.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.AutoMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 凭证附件数
 * 
 *
 */
public class VchAttachmentGetHandle extends SourceFieldGetHandle<Integer> {
	/**
	 * Set inside Compile while the parent constructor is still running. Because these fields have
	 * no initializers, the values written there survive construction.
	 */
	private boolean autoCal;
	private boolean autoCalAdd;

	public VchAttachmentGetHandle(ISingleTaskContext taskContext, String propName, Integer defValue) {
		super(taskContext, propName, defValue);
	}

	@Override
	public void Compile() {
		if (StringUtils.isBlank(propName)) {
			valueMode = new ConstMode<Integer>(defValue);
			description = ResManager.loadKDString("(无)", "VchAttachmentGetHandle_0", "fi-ai-mservice", new Object[0]);
		} else if ("bill".equals(propName)) {
			taskContext.setAttachmentType("bill");
			valueMode = new ConstMode<Integer>(1);
		} else if ("auto".equals(propName)) {
			taskContext.setAttachmentType("auto");
			valueMode = new ConstMode<Integer>(0);
			autoCal = true;
		} else if ("billauto".equals(propName)) {
			taskContext.setAttachmentType("billauto");
			valueMode = new ConstMode<Integer>(0);
			autoCalAdd = true;
		} else if ("1".equals(propName)) {
			taskContext.setAttachmentType("1");
			valueMode = new ConstMode<Integer>(1);
		} else { // 其余按源单字段取附件数
			taskContext.setAttachmentType("fix");
			valueMode = new AutoMode<Integer>(taskContext, propName);
			description = String.format(ResManager.loadKDString("取源单字段值：%s", "VchAttachmentGetHandle_1", "fi-ai-mservice", new Object[0]),
					propName);
		}
	}

	@Override
	public List<IVariableMode> getVars() {
		return super.getVars();
	}

	@Override
	public Integer GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
			DynamicObject extRow) {
		if (autoCal) {
			Map<Object, Integer> attCounts = taskContext.getAttachmentCount();
			int account = 0;
			// The map is keyed by the source row's id as a string, so a bill with no entry counts
			// 0 here.
			if (attCounts.containsKey(sourceRow.get("id").toString())) {
				account += attCounts.get(sourceRow.get("id").toString());
			}
			return account;
		}

		if (autoCalAdd) {
			Map<Object, Integer> attCounts = taskContext.getAttachmentCount();
			// Starts at 1, so a bill with 3 recorded attachments gives 4 and a bill with no entry
			// gives 1.
			int account = 1;
			if (attCounts.containsKey(sourceRow.get("id").toString())) {
				account += attCounts.get(sourceRow.get("id").toString());
			}
			return account;
		}
		Object value = super.GetVchFldValue(fldProperties, sourceRow, extRow);
		// Numeric field values are cut to int; a BigDecimal of 2.7 becomes 2. Any other type
		// evaluates the parent value a second time and returns it as is.
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).intValue();
		} else if (value instanceof Long) {
			return ((Long) value).intValue();
		} else {
			return super.GetVchFldValue(fldProperties, sourceRow, extRow);
		}
	}
}
