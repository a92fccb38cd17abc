/*
 * Keeps the item class maps and factor sources of a main assist entry as two lists. From the maps
 * it derives a set of item class ids and a short description text.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

public class VchTplMainAsst extends AbstractVchTplAsst implements Serializable {

	private static final long serialVersionUID = -7369485222716636504L;

	private List<AbstractVchTplItemMap> itemClassMaps = new ArrayList<>();

	private List<VchTplAsstDimFactorSource> asstFactors = new ArrayList<>();

	@Override
	@CollectionPropertyAttribute(collectionItemPropertyType = AbstractVchTplItemMap.class)
	public List<AbstractVchTplItemMap> getItemClassMaps() {
		return itemClassMaps;
	}

	@Override
	public void setItemClassMaps(List<AbstractVchTplItemMap> itemClassMaps) {
		this.itemClassMaps = itemClassMaps;
	}

	@Override
	@CollectionPropertyAttribute(collectionItemPropertyType = VchTplAsstDimFactorSource.class)
	public List<VchTplAsstDimFactorSource> getAsstFactors() {
		return asstFactors;
	}

	@Override
	public void setAsstFactors(List<VchTplAsstDimFactorSource> asstFactors) {
		this.asstFactors = asstFactors;
	}

	/**
	 * Duplicate item classes collapse into one id, and an empty map list gives an empty set.
	 */
	@Override
	public Set<String> getAllItemID() {
		Set<String> ids = new HashSet<>(this.itemClassMaps.size());
		for (AbstractVchTplItemMap itemMap : this.itemClassMaps) {
			ids.add(itemMap.getItemClass());
		}
		return ids;
	}

	@Override
	public String getDesc() {
		StringBuilder sb = new StringBuilder();
		for (AbstractVchTplItemMap itemMap : this.itemClassMaps) {
			sb.append(itemMap.getItemName());
			sb.append("/");
		}
		if (sb.length() > 0 && '/' == sb.charAt(sb.length() - 1)) {
			sb.deleteCharAt(sb.length() - 1);
		}
		if (sb.length() > 15) {
			return sb.substring(0, 15) + "..";
		}

		return sb.toString();
	}

}
