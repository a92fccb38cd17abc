// Stand-in for the platform class kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam: asks for the preset cash flow item of an account (by id and long number), assistant group, direction ("1" debit, "-1" credit) and item type ("1" main, "3" supplementary).
package kd.bos.ext.fi.ai.presetcf;

import java.util.Objects;

public class PresetCashFlowItemParam {

	private long acctId;
	private String acctLongnumber;
	private long assgrp;
	private String dc;
	private String itemType;

	public long getAcctId() {
		return acctId;
	}

	public void setAcctId(long acctId) {
		this.acctId = acctId;
	}

	public String getAcctLongnumber() {
		return acctLongnumber;
	}

	public void setAcctLongnumber(String acctLongnumber) {
		this.acctLongnumber = acctLongnumber;
	}

	public long getAssgrp() {
		return assgrp;
	}

	public void setAssgrp(long assgrp) {
		this.assgrp = assgrp;
	}

	public String getDc() {
		return dc;
	}

	public void setDc(String dc) {
		this.dc = dc;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(acctId, acctLongnumber, assgrp, dc, itemType);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PresetCashFlowItemParam))
			return false;
		PresetCashFlowItemParam o = (PresetCashFlowItemParam) obj;
		return acctId == o.acctId && assgrp == o.assgrp && Objects.equals(acctLongnumber, o.acctLongnumber)
				&& Objects.equals(dc, o.dc) && Objects.equals(itemType, o.itemType);
	}
}
