// Stand-in for the platform class kd.bos.metadata.form.control.EntryFieldAp: the designer metadata of a column of an entry grid.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class EntryFieldAp extends FieldAp {

	/**
	 * These setters are ignored here, unlike the platform's.
	 */
	public void setWidth(LocaleString width) {
	}

	public void setFreeze(Boolean freeze) {
	}

	public void setQuickAddNew(boolean quickAddNew) {
	}

	public void setAlignSelf(String alignSelf) {
	}

	public void setTextAlign(String textAlign) {
	}

	public void setFieldTextAlign(String fieldTextAlign) {
	}

	/** The grid columns of this field as the client gets them (one). */
	public List<Map<String, Object>> createColumns() {
		List<Map<String, Object>> columns = new ArrayList<>();
		columns.add(createControl());
		return columns;
	}
}
