/*
 * Carries the auxiliary-accounting setup of a template entry as two lists, item class mappings and
 * asst factor sources, behind the abstract base's accessors, and derives from the mappings a set
 * of item class ids and a short slash-joined display text.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

public class VchTplAsst extends AbstractVchTplAsst implements Serializable {

	private static final long serialVersionUID = -7369485222716636504L;
	private List<AbstractVchTplItemMap> itemClassMaps = new ArrayList<AbstractVchTplItemMap>();// 核算项目类别映射
    private List<VchTplAsstDimFactorSource> asstFactors = new ArrayList<VchTplAsstDimFactorSource>();// 非重复核算项目定义

    public VchTplAsst() {
        super();
    }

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

    @Override
    public Set<String> getAllItemID() {
        // Sized to the mapping count; duplicate item classes collapse into one element and the set
        // keeps no order, so an empty mapping list yields an empty set.
        Set<String> ids = new HashSet<String>(itemClassMaps.size());
        for (AbstractVchTplItemMap m : itemClassMaps) {
            ids.add(m.getItemClass());
        }
        return ids;
    }

    /**
     * 分录 desc,长度限制为15，多余的加上..
     * 
     * @return
     */
    @Override
    public String getDesc() {
        StringBuilder s = new StringBuilder();
        for (AbstractVchTplItemMap itemMap : itemClassMaps) {
            s.append(itemMap.getItemName());
            s.append('/');
        }
        // Drops the separator left by the final loop pass; the length check keeps an empty list
        // from reading charAt(-1).
        if (s.length() > 0 && '/' == (s.charAt(s.length() - 1))) {
            s.deleteCharAt(s.length() - 1);
        }

        // Example: names Customer and Supplier join to Customer/Supplier, 17 characters, so the
        // first 15, Customer/Suppli, are returned with .. appended; text of 15 characters or fewer
        // is returned whole.
        if (s.length() > 15) {
            return s.substring(0, 15) + "..";
        } else
            return s.toString();
    }
}
