// Stand-in for the platform class kd.bos.form.field.ComboEdit: the edit of a combo field; plug-ins replace its choices.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
	private List<ComboItem> comboItems = new ArrayList<>();

	public List<ComboItem> getComboItems() {
		return comboItems;
	}

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
	}

	/** The item the client shows as chosen. */
	public void selectedStore(ComboItem item) {
	}

}
