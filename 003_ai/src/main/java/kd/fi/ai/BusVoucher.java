package kd.fi.ai;

/**
 * A business voucher row (t_ai_bizvoucher) as the generate check reads it: the source bill type
 * and id it was built from and the general-ledger voucher it has (0 while there is none).
 */
public class BusVoucher {

	private Long id;
	/**
	 * Boxed, so it can be null as well as 0. 0 means the business voucher has no general-ledger
	 * voucher yet.
	 */
	private Long glvoucherid;
	private String sourcebill;
	private Long sourcebillid;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getGlvoucherid() {
		return glvoucherid;
	}

	public void setGlvoucherid(Long glvoucherid) {
		this.glvoucherid = glvoucherid;
	}

	public String getSourcebill() {
		return sourcebill;
	}

	public void setSourcebill(String sourcebill) {
		this.sourcebill = sourcebill;
	}

	public Long getSourcebillid() {
		return sourcebillid;
	}

	public void setSourcebillid(Long sourcebillid) {
		this.sourcebillid = sourcebillid;
	}
}
