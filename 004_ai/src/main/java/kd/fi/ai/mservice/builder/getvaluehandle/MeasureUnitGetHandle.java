/*
 * Produces the measurement-unit id for a voucher entry from its template configuration. A "fix"
 * source type yields the configured constant id, and a "bill" source type with a non-blank source
 * field evaluates that field as a formula. Null results are returned as 0L.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * <p>
 * 计量单位处理
 * </p>
 */
public class MeasureUnitGetHandle extends FormulaGetHandle<Long> {

	/**
	 * Read by cashflowCompile, so it is assigned before preCashflowCompile runs.
	 */
	private VchTplMeasureUnit measureUnitConfig;

	public MeasureUnitGetHandle(ISingleTaskContext taskContext, VchTplMeasureUnit measureUnitConfig) {

		super(taskContext, measureUnitConfig.getSourcefield(), 0L);

		this.measureUnitConfig = measureUnitConfig;
		preCashflowCompile();
	}

	@Override
	public List<IVariableMode> getVars() {
		return super.getVars();
	}

	/**
	 * Any other source type, or "bill" with a blank field, leaves valueMode and description as the
	 * superclass set them. Both comparisons ignore case, so "FIX" and "Bill" also match.
	 */
	public void cashflowCompile() {

		if ("fix".equalsIgnoreCase(measureUnitConfig.getSourcetype())) {

			valueMode = new ConstMode<Long>(measureUnitConfig.getConstid());
			description = getFixStr();

		} else if ("bill".equalsIgnoreCase(measureUnitConfig.getSourcetype())
				&& StringUtils.isNotBlank(measureUnitConfig.getSourcefield())) {

			valueMode = new FormulaMode<Long>(taskContext, measureUnitConfig.getSourcefield());
			// The description is the localized mapping prefix followed by the template's own
			// description text.
			description = getMappingStr() + measureUnitConfig.getDescription();
		}
	}

	private String getMappingStr() {
		// 计量单位取源单属性值：
		return ResManager.loadKDString("计量单位取源单属性值：", "MeasureUnitGetHandle_0", "fi-ai-mservice", new Object[0]);
	}

	private String getFixStr() {
		// 计量单位取固定值
		return ResManager.loadKDString("计量单位取固定值", "MeasureUnitGetHandle_1", "fi-ai-mservice", new Object[0]);
	}

	@Override
	public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {

		// A null from the value mode becomes 0L, so callers never receive null.
		Long cashflowitem = super.GetVchFldValue(fldProperties, sourceRow, extRow);
		if (cashflowitem == null) {
			cashflowitem = 0L;
		}

		return cashflowitem;
	}

	private void preCashflowCompile() {

		cashflowCompile();
	}
}
