/*
 * One row of a voucher-type setting: the voucher group's id, number and localized name, with a
 * condition expression for when the row applies. Its getters carry simple or complex property
 * annotations, so the platform serializer writes and reads each part.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 凭证字的一行：凭证类型及其取用条件
 */
public class VchTplVoucherType implements Serializable {
	private static final long serialVersionUID = 1958206787396536627L;
	/**
	 * A primitive long, so an unset group id reads as 0.
	 */
	private long vchGrpId = 0;
	private String vchGrpNumber;
	/**
	 * Starts as an empty LocaleString, so the name is never null on a new row.
	 */
	private LocaleString vchGrpName = new LocaleString();
	private VchTplExpression filterSet = new VchTplExpression();// 条件

	@SimplePropertyAttribute
	public long getVchGrpId() {
		return vchGrpId;
	}

	public void setVchGrpId(long vchGrpId) {
		this.vchGrpId = vchGrpId;
	}

	@SimplePropertyAttribute
	public String getVchGrpNumber() {
		return vchGrpNumber;
	}

	public void setVchGrpNumber(String vchGrpNumber) {
		this.vchGrpNumber = vchGrpNumber;
	}

	@SimplePropertyAttribute
	public LocaleString getVchGrpName() {
		return vchGrpName;
	}

	public void setVchGrpName(LocaleString vchGrpName) {
		this.vchGrpName = vchGrpName;
	}

	@ComplexPropertyAttribute
	public VchTplExpression getFilterSet() {
		return filterSet;
	}

	public void setFilterSet(VchTplExpression filterSet) {
		this.filterSet = filterSet;
	}
}
