/*
 * Holds the dimension-class maps of a business setting, typed as the abstract base so the list can
 * mix subclasses.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

/**
 * 业务核算维度：标准事件配置的核算维度类别映射
 */
public class VchTplBizAssists implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty, never null; elements may be VchTplAcctItemMap, VchTplMainItemMap or another
	 * subclass.
	 */
	private List<AbstractVchTplItemMap> itemClassMaps = new ArrayList<AbstractVchTplItemMap>();

	@CollectionPropertyAttribute(collectionItemPropertyType = AbstractVchTplItemMap.class)
	public List<AbstractVchTplItemMap> getItemClassMaps() {
		return itemClassMaps;
	}

	public void setItemClassMaps(List<AbstractVchTplItemMap> itemClassMaps) {
		this.itemClassMaps = itemClassMaps;
	}
}
