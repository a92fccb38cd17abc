/*
 * Compiles the text key that groups generated vouchers, choosing among a constant and dynamic text
 * patterns by the union type. The type comes from the source bill, with the template's type taking
 * over when the bill says Single. Value reads and variables are handed to DynamicTextGetHandle
 * unchanged; this class only decides the mode and the description.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.DynamicTextMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 合并关键字
 */
public class UnionKeyGetHandle extends DynamicTextGetHandle {

	public UnionKeyGetHandle(ISingleTaskContext taskContext, String dynamicText) {
		super(taskContext, dynamicText, "");
	}

	@Override
	public void Compile() {
		String unionKey = "";
		GLVoucherUnionType unionType = taskContext.getSourceBill().getUnionType();

		// 单据设置为不合并时，取模板中的合并方式
		if (GLVoucherUnionType.Single == unionType) {
			// A null template type leaves Single in place, which falls to the default case: one
			// voucher per source bill.
			if (taskContext.getTemplate().getUnionType() != null) {
				unionType = taskContext.getTemplate().getUnionType();
			}
		}

		switch (unionType) {
		case UnionAll:
			// The entity number and the template id are joined without a separator. For entity
			// number B and template id 12 the key is the constant "B12" for every row.
			valueMode = new ConstMode<String>(
					taskContext.getSourceBill().getEntityNumber() + taskContext.getTemplate().getId());
			description = ResManager.loadKDString("同一种来源单据，生成的凭证全部合并在一起", "UnionKeyGetHandle_0", "fi-ai-mservice", new Object[0]);
			break;
		case UnionByFields:
			// A null dynamicText is replaced by the template's union field keys and written back
			// to the field, so later reads see the replaced text.
			dynamicText = (dynamicText == null) ? taskContext.getTemplate().getUnionFieldKeys() : dynamicText;
			// For entity number B, text T and template id 12, the key is "B T12". The template id
			// directly follows the text.
			unionKey = taskContext.getSourceBill().getEntityNumber() + " " + dynamicText
					+ taskContext.getTemplate().getId(); // 要在动态字符串最前面加上单据标识，区分不同来源单据
			valueMode = new DynamicTextMode(taskContext, unionKey);
			description = String.format(ResManager.loadKDString("同一种来源单据，生成的凭证按规则合并：%s", "UnionKeyGetHandle_1", "fi-ai-mservice", new Object[0]),
					dynamicText);
			break;
		case UnionSpanBill:
			// No entity prefix or template id is added, so keys from different bill types can
			// match.
			unionKey = dynamicText;
			valueMode = new DynamicTextMode(taskContext, unionKey);
			description = String.format(ResManager.loadKDString("不同来源单据，生成的凭证，也允许按照规则合并：%s", "UnionKeyGetHandle_2", "fi-ai-mservice", new Object[0]),
					dynamicText);
			break;
		default:
			MainEntityType mainEntityType = taskContext.getSrcEntityType();
			// For entity number B with primary key field id, the key text is "B {id}".
			unionKey = taskContext.getSourceBill().getEntityNumber() + " {" + mainEntityType.getPrimaryKey().getName()
					+ "}";
			valueMode = new DynamicTextMode(taskContext, unionKey);
			description = ResManager.loadKDString("一张原始单据，生成一张总账凭证，不合并", "UnionKeyGetHandle_3", "fi-ai-mservice", new Object[0]);
			break;
		}
	}

	@Override
	public List<IVariableMode> getVars() {
		return super.getVars();
	}

	@Override
	public String GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
			DynamicObject extRow) {
		return super.GetVchFldValue(fldProperties, sourceRow, extRow);
	}
}
