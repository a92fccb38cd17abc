/*
 * Wraps the list of voucher-type rows; the collection annotation tells the platform serializer to
 * read each element as VchTplVoucherType.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

/**
 * 凭证字设置
 */
public class VchTplVoucherTypes implements Serializable {
	private static final long serialVersionUID = -5488934993632440329L;
	/**
	 * Starts empty, never null, for a new instance.
	 */
	private List<VchTplVoucherType> items = new ArrayList<VchTplVoucherType>();

	@CollectionPropertyAttribute(collectionItemPropertyType = VchTplVoucherType.class)
	public List<VchTplVoucherType> getItems() {
		return items;
	}

	public void setItems(List<VchTplVoucherType> items) {
		this.items = items;
	}
}
