/*
 * A plain bean with no serialization annotations, holding a voucher type's id, name, number and
 * owning organisation id.
 */
package kd.fi.ai;

/**
 * A voucher type (gl_vouchertype) with the organisation that owns it.
 */
public class VoucherType {

	/**
	 * A boxed Long that stays null until set, while orgid is a primitive and reads as 0.
	 */
	private Long id;
	private String name;
	private String number;
	private long orgid;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public long getOrgid() {
		return orgid;
	}

	public void setOrgid(long orgid) {
		this.orgid = orgid;
	}
}
