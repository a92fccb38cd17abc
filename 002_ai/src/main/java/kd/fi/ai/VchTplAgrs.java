/*
 * One row of an aggregation condition: a dimension value's id, name and number, plus the
 * expression that decides when the row applies. The annotated getters expose each part to the
 * platform's data-entity serializer, the strings as simple properties and the filter as a nested
 * complex one.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 上凭证字段聚合条件的一行：核算维度值及其取用条件
 */
public class VchTplAgrs implements Serializable {
	private static final long serialVersionUID = -4126601960337725110L;
	private String asstid;// 核算维度值id
	private String asstName;
	private String asstNumber;
	/**
	 * Starts as an empty expression, so a newly built row already has a filter to fill in.
	 */
	private VchTplExpression filterSet = new VchTplExpression();// 条件

	@SimplePropertyAttribute
	public String getAsstid() {
		return asstid;
	}

	public void setAsstid(String asstid) {
		this.asstid = asstid;
	}

	@SimplePropertyAttribute
	public String getAsstName() {
		return asstName;
	}

	public void setAsstName(String asstName) {
		this.asstName = asstName;
	}

	@SimplePropertyAttribute
	public String getAsstNumber() {
		return asstNumber;
	}

	public void setAsstNumber(String asstNumber) {
		this.asstNumber = asstNumber;
	}

	@ComplexPropertyAttribute
	public VchTplExpression getFilterSet() {
		return filterSet;
	}

	public void setFilterSet(VchTplExpression filterSet) {
		this.filterSet = filterSet;
	}
}
