/*
 * Decides once, at construction, how one voucher field gets its value, and then answers every
 * per-row request through that decision. The constructor stores the property name and default
 * before calling Compile through preCompile. Compile therefore runs, including any subclass
 * override, before a subclass constructor body starts. Its chosen valueMode and description are
 * the shared state that getVars and GetVchFldValue read later.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.AutoMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 单字段取值
 */
public class SourceFieldGetHandle<T> extends AbstractGetValueHandle<T> {

	protected String propName;

	protected T defValue;

	protected IGetValueMode<T> valueMode;

	public SourceFieldGetHandle(ISingleTaskContext taskContext, String propName, T defValue) {
		super(taskContext);
		this.propName = propName;
		this.defValue = defValue;
		preCompile();
	}

	@Override
	public void Compile() {
		if (StringUtils.isBlank(propName)) {
			valueMode = new ConstMode<T>(defValue);
			description = ResManager.loadKDString("(无)", "SourceFieldGetHandle_0", "fi-ai-mservice", new Object[0]);
			return;
		}
		// The date is taken once, when Compile runs, so every row read through this handle gets
		// that same instant rather than a time per row.
		if ("newdate".equals(propName)) {
			valueMode = new ConstMode<T>((T) new Date());
			description = VchExpireDate.newDateAlias();
			return;
		}

		// Unlike "newdate", this yields the caller's default value; only the description differs
		// from the blank case.
		if ("lastdate".equals(propName)) {
			valueMode = new ConstMode<T>(defValue);
			description = VchExpireDate.lastDateAlias();
			return;
		}

		// Any other name is treated as a source bill field and read per row by AutoMode.
		valueMode = new AutoMode<T>(taskContext, propName);
		description = String.format(ResManager.loadKDString("取源单字段值：%s", "SourceFieldGetHandle_1", "fi-ai-mservice", new Object[0]), propName);
	}

	public IGetValueMode<T> getValueMode() {
		return valueMode;
	}

	@Override
	public List<IVariableMode> getVars() {
		// Every path of this class's Compile assigns valueMode, so after construction this call
		// has a mode to delegate to.
		return valueMode.getVars();
	}

	@Override
	public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
			DynamicObject extRow) {
		return valueMode.GetValue(fldProperties, sourceRow, extRow);

	}

	/**
	 * Called only from the constructor, which is why the compiled mode is ready as soon as the
	 * object exists.
	 */
	private void preCompile() {
		Compile();
	}

}
