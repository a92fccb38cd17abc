// Stand-in for the platform class kd.bos.entity.property.ItemClassTypeProp: a combo whose values are entity ids (the type of an item-class field).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ItemClassTypeProp extends ComboProp {
	private static final long serialVersionUID = 1L;

	public List<String> getBaseEntityIds() {
		List<String> ids = new ArrayList<>();
		for (ValueMapItem item : comboItems)
			ids.add(item.getValue());
		return ids;
	}
}
