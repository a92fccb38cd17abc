/*
 * Holds the ordered conditional rows that subclasses such as VchExpireDate read through getItems.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

/**
 * 按条件取值的设置：依次取第一个条件成立的行
 */
public class VchFormulaFilterset implements Serializable {
	private static final long serialVersionUID = 8024180386049221306L;
	/**
	 * Starts empty, not null. The collection attribute names the row class so the platform
	 * serializer can build each element.
	 */
	private List<VchFormulaFilterSetRow> items = new ArrayList<VchFormulaFilterSetRow>();

	@CollectionPropertyAttribute(collectionItemPropertyType = VchFormulaFilterSetRow.class)
	public List<VchFormulaFilterSetRow> getItems() {
		return items;
	}

	public void setItems(List<VchFormulaFilterSetRow> items) {
		this.items = items;
	}
}
