// Stand-in for the platform class kd.bos.entity.property.ComboProp: a field holding one of its items' values (null until one is set).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
	private static final long serialVersionUID = 1L;
	protected List<ValueMapItem> comboItems = new ArrayList<>();

	public ComboProp() {
		propertyType = String.class;
		enableNull = true;
	}

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}

	public void setComboItems(List<ValueMapItem> comboItems) {
		this.comboItems = comboItems;
	}

	/** The name shown for an item value (the value itself when no item has it). */
	public String getItemByName(String value) {
		for (ValueMapItem item : comboItems)
			if (item.getValue().equals(value))
				return item.getName() == null ? value : item.getName().toString();
		return value;
	}
}
