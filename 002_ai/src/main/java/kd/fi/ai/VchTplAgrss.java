/*
 * Wraps the list of aggregation condition rows; the collection annotation tells the platform
 * serializer to read each element as VchTplAgrs.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

/**
 * 上凭证字段聚合条件
 */
public class VchTplAgrss implements Serializable {
	private static final long serialVersionUID = 6010437005612279473L;
	/**
	 * Starts empty rather than null, so rows can be added straight away.
	 */
	private List<VchTplAgrs> items = new ArrayList<VchTplAgrs>();

	@CollectionPropertyAttribute(collectionItemPropertyType = VchTplAgrs.class)
	public List<VchTplAgrs> getItems() {
		return items;
	}

	public void setItems(List<VchTplAgrs> items) {
		this.items = items;
	}
}
