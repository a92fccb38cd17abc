/*
 * Resolves the original-currency id of a voucher entry, with the book's base currency as the
 * default. A blank property name, "@autoCal" or "@bookCurrencyID" (case-insensitive) all yield
 * that base currency as a constant, each with its own description. Any other name is read from the
 * source row through AutoMode.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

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
 * <p>
 * 原币币别处理
 * </p>
 * 
 * 
 */
public class OriCurrencyGetHandle extends SourceFieldGetHandle<Long> {

	public OriCurrencyGetHandle(ISingleTaskContext taskContext, String propName) {

		// The default value is the book's base currency id, so every constant branch in Compile
		// returns it.
		super(taskContext, propName, taskContext.getBookInfo().getCyId());
	}

	@Override
	public void Compile() {

		if (StringUtils.isBlank(propName)) {
			valueMode = new ConstMode<Long>(defValue);
			description = String.format(ResManager.loadKDString("未配置，默认取账簿本位币：%s", "OriCurrencyGetHandle_0", "fi-ai-mservice", new Object[0]), Long.toString(defValue));

		} else if ("@autoCal".equalsIgnoreCase(propName)) {
			valueMode = new ConstMode<Long>(defValue);
			description = String.format(ResManager.loadKDString("配置为自动计算，实际上会取账簿本位币：%s", "OriCurrencyGetHandle_1", "fi-ai-mservice", new Object[0]), Long.toString(defValue));
		} else if ("@bookCurrencyID".equalsIgnoreCase(propName)) {
			valueMode = new ConstMode<Long>(defValue);
			description = String.format(ResManager.loadKDString("配置为取账簿本位币：%s", "OriCurrencyGetHandle_2", "fi-ai-mservice", new Object[0]),  Long.toString(defValue));
		} else {
			// Example: a property name such as "currency" falls through to this branch and is read
			// from the row.
			valueMode = new AutoMode<Long>(taskContext, propName);
			description = String.format(ResManager.loadKDString("配置为字段值：%s", "OriCurrencyGetHandle_3", "fi-ai-mservice", new Object[0]), propName);
		}
	}

	@Override
	public List<IVariableMode> getVars() {
		return super.getVars();
	}

	@Override
	public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {

		// A missing field value becomes 0L rather than the base currency, because the default only
		// applies to the constant branches.
		Long data = super.GetVchFldValue(fldProperties, sourceRow, extRow);
		if (data == null) {
			data = 0L;
		}
		return data;
	}

}
