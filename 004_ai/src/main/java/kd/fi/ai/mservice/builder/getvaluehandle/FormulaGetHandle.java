/*
 * Evaluates a template formula for each row and falls back to a constant default when no formula
 * is set. The constructor runs Compile, which picks a ConstMode or a FormulaMode and sets the
 * description. GetVchFldValue and getVars then just forward to that mode. Callers can run
 * matchFunction with the field properties and a source row so that a FormulaMode swaps in its
 * batch functions before evaluation.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class FormulaGetHandle<T> extends AbstractGetValueHandle<T> {

	/**
	 * 公式
	 */
	protected String formula;

	/**
	 * 默认值
	 */
	protected T defValue;

	/**
	 * 取值model
	 */
	protected IGetValueMode<T> valueMode;

	/**
	 * @param taskContext
	 * @param formula
	 * @param defValue
	 */
	public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defValue) {
		super(taskContext);
		this.formula = formula;
		this.defValue = defValue;
		this.preCompile();
	}


	/**
	 * 替换批量取值函数
	 */
	public void matchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		// Does nothing unless the formula compiled to a FormulaMode, so with a blank formula this
		// call has no effect.
		if (this.valueMode instanceof FormulaMode<?>) {
			FormulaMode<T> formualModel = (FormulaMode<T>) this.valueMode;
			formualModel.matchBatchFunction(fldProperties,sourceRow);
		}
	}

	public IGetValueMode<T> getValueMode(){
		return  this.valueMode;
	}

	@Override
	public List<IVariableMode> getVars() {
		return this.valueMode.getVars();
	}

	/* (non-Javadoc)
	 * @see kd.fi.ai.mservice.builder.getvaluehandle.IGetValueHandle#Compile()
	 */
	@Override
	public void Compile() {
		// A blank or whitespace-only formula makes every row return defValue.
		if (StringUtils.isBlank(this.formula)) {
			this.valueMode = new ConstMode<T>(this.defValue);
			this.description = ResManager.loadKDString("未设置表达式", "FormulaGetHandle_0", "fi-ai-mservice",new Object[0]);
		} else {
			this.valueMode = new FormulaMode<T>(this.taskContext, this.formula);
			this.description = String.format(ResManager.loadKDString("计算表达式的值：%s", "FormulaGetHandle_1", "fi-ai-mservice",new Object[0]),this.formula);
		}
	}

	@Override
	public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {

		return this.valueMode.GetValue(fldProperties, sourceRow, extRow);
	}

	/**
	 * 预编译
	 */
	private void preCompile() {
		this.Compile();
	}

}
