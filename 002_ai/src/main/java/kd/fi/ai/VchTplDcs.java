/*
 * Wraps an entry's list of direction rows; the collection annotation tells the serializer that
 * each element is a VchTplDc.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

/**
 * 分录的借贷方向设置
 */
public class VchTplDcs implements Serializable {
	private static final long serialVersionUID = -2150380781466981120L;
	/**
	 * Starts empty, never null, for a new instance.
	 */
	private List<VchTplDc> items = new ArrayList<VchTplDc>();

	@CollectionPropertyAttribute(collectionItemPropertyType = VchTplDc.class)
	public List<VchTplDc> getItems() {
		return items;
	}

	public void setItems(List<VchTplDc> items) {
		this.items = items;
	}
}
