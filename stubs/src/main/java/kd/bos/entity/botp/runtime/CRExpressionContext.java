// Stand-in for the platform class kd.bos.entity.botp.runtime.CRExpressionContext: the values a formula reads from one source row: a variable is a field of the row, found through the field-to-property map.
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;

public class CRExpressionContext extends ExpressionContext {
	private final MainEntityType sourceType;
	private DynamicObject activeRow;
	private Map<String, DynamicProperty> fldProperties;

	public CRExpressionContext(MainEntityType sourceType, DynamicObject activeRow, Map<String, DynamicProperty> fldProperties) {
		this.sourceType = sourceType;
		this.activeRow = activeRow;
		this.fldProperties = fldProperties == null ? new HashMap<>() : fldProperties;
	}

	public MainEntityType getSourceType() {
		return sourceType;
	}

	public DynamicObject getActiveRow() {
		return activeRow;
	}

	public void setActiveRow(DynamicObject activeRow) {
		this.activeRow = activeRow;
	}

	public void setFldProperties(Map<String, DynamicProperty> fldProperties) {
		this.fldProperties = fldProperties == null ? new HashMap<>() : fldProperties;
	}

	/** The variable's value in the active row: the property the map names for it, else the row's property of that name. */
	@Override
	public boolean tryGetValue(String name, OutValue<Object> value) {
		if (activeRow == null)
			return false;
		DynamicProperty p = fldProperties.get(name);
		if (p == null && activeRow.getDynamicObjectType().getProperties().containsKey(name))
			p = activeRow.getDynamicObjectType().getProperty(name);
		if (p == null)
			return false;
		value.set(p.getValue(activeRow));
		return true;
	}
}
