// Stand-in for the platform class kd.bos.filter.CommonFilterColumn: a field of a list's common filter panel, with its choices and default value.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
	private List<ComboItem> comboItems = new ArrayList<>();
	private boolean mustInput;

	public List<ComboItem> getComboItems() {
		return comboItems;
	}

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
	}

	/** The value the panel starts with (the list is first queried with it). */
	public void setDefaultValue(String value) {
		getDefaultValues().clear();
		if (value != null && !value.isEmpty())
			getDefaultValues().add(value);
	}

	public void setDefValue(String value) {
		setDefaultValue(value);
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public void setEntityField(boolean entityField) {
	}
}
