/*
 * Abstract serializable setting for assistant dimensions. Subclasses supply its item class maps
 * and factor sources with getters and setters, the set of all item ids and a description.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * 核算维度设置：核算维度类别映射与核算维度映射的因素来源
 */
public abstract class AbstractVchTplAsst implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract List<AbstractVchTplItemMap> getItemClassMaps();

	public abstract void setItemClassMaps(List<AbstractVchTplItemMap> itemClassMaps);

	public abstract List<VchTplAsstDimFactorSource> getAsstFactors();

	public abstract void setAsstFactors(List<VchTplAsstDimFactorSource> asstFactors);

	public abstract Set<String> getAllItemID();

	public abstract String getDesc();
}
