/*
 * One business group of a voucher template: an id, an ordering number, a filter expression that
 * selects source bills, and the voucher entries that belong to the group. Simple, complex and
 * collection annotations on the getters tell the platform serializer how to write and read each
 * part, with entries read as VchTplEntry.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 凭证模板的业务分组：单据筛选条件与凭证分录
 */
public class VchTplBizGroup implements Serializable {
	private static final long serialVersionUID = -2906931203484366372L;
	private String id;// 分组id
	/**
	 * A primitive int, so an unset order reads as 0 rather than null.
	 */
	private int seq = 0;
	private VchTplExpression filterSet = new VchTplExpression();// 业务单据筛选
	/**
	 * Starts empty, never null, on a newly built group.
	 */
	private List<VchTplEntry> vchEntrys = new ArrayList<VchTplEntry>();

	@SimplePropertyAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@SimplePropertyAttribute
	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	@ComplexPropertyAttribute
	public VchTplExpression getFilterSet() {
		return filterSet;
	}

	public void setFilterSet(VchTplExpression filterSet) {
		this.filterSet = filterSet;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = VchTplEntry.class)
	public List<VchTplEntry> getVchEntrys() {
		return vchEntrys;
	}

	public void setVchEntrys(List<VchTplEntry> vchEntrys) {
		this.vchEntrys = vchEntrys;
	}
}
