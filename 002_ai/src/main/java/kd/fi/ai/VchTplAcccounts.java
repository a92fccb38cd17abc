/*
 * Wraps the ordered list of account rows, each pairing an account with its condition.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

/**
 * 按条件取科目的设置
 */
public class VchTplAcccounts implements Serializable {
	private static final long serialVersionUID = -1860286473785216350L;
	/**
	 * Starts empty, not null. The collection attribute names the row class for the platform
	 * serializer.
	 */
	private List<VchTplAccount> items = new ArrayList<VchTplAccount>();

	@CollectionPropertyAttribute(collectionItemPropertyType = VchTplAccount.class)
	public List<VchTplAccount> getItems() {
		return items;
	}

	public void setItems(List<VchTplAccount> items) {
		this.items = items;
	}
}
