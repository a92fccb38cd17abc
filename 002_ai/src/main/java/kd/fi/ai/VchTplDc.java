/*
 * One row of a direction setting: the direction code and its display name, with a condition
 * expression for when the row is chosen. Its getters carry simple or complex property annotations
 * for the platform serializer.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 借贷方向的一行：方向及其取用条件
 */
public class VchTplDc implements Serializable {
	private static final long serialVersionUID = -6313806394011547093L;
	private String dc;// 借贷方向
	private String dcName;
	/**
	 * Begins as an empty expression, so a new row has a filter to edit.
	 */
	private VchTplExpression filterSet = new VchTplExpression();// 条件

	@SimplePropertyAttribute
	public String getDc() {
		return dc;
	}

	public void setDc(String dc) {
		this.dc = dc;
	}

	@SimplePropertyAttribute
	public String getDcName() {
		return dcName;
	}

	public void setDcName(String dcName) {
		this.dcName = dcName;
	}

	@ComplexPropertyAttribute
	public VchTplExpression getFilterSet() {
		return filterSet;
	}

	public void setFilterSet(VchTplExpression filterSet) {
		this.filterSet = filterSet;
	}
}
