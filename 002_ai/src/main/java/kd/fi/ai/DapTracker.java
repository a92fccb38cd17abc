/*
 * Holds the values one tracker row records, with a getter and setter for each of the eleven
 * fields. Nothing here checks or links them, so the caller fills every value it needs before the
 * row is saved.
 */
package kd.fi.ai;

import java.util.Date;

/**
 * The link between a source bill and the voucher built from it, with the template, organisation,
 * period, book type and operation of the build; saved as an ai_daptracker row.
 */
public class DapTracker {

	private String billtype;
	/**
	 * The long ids default to 0 when never set. The String and Date fields stay null instead.
	 */
	private long sourcebillid;
	/**
	 * The setter stores the Date reference it is given, so later changes to that Date object show
	 * through this field.
	 */
	private Date createdate;
	/**
	 * A String, matching the String id of VCHTemplate, while the other ids here are longs.
	 */
	private String vchtemplateid;
	private long voucherid;
	private long orgid;
	private long periodid;
	private long booktypeid;
	/**
	 * oper and reoper are free strings; no set of allowed values is enforced here.
	 */
	private String oper;
	private String reoper;
	private String customkey;

	public String getBilltype() {
		return billtype;
	}

	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}

	public long getSourcebillid() {
		return sourcebillid;
	}

	public void setSourcebillid(long sourcebillid) {
		this.sourcebillid = sourcebillid;
	}

	public Date getCreatedate() {
		return createdate;
	}

	public void setCreatedate(Date createdate) {
		this.createdate = createdate;
	}

	public String getVchtemplateid() {
		return vchtemplateid;
	}

	public void setVchtemplateid(String vchtemplateid) {
		this.vchtemplateid = vchtemplateid;
	}

	public long getVoucherid() {
		return voucherid;
	}

	public void setVoucherid(long voucherid) {
		this.voucherid = voucherid;
	}

	public long getOrgid() {
		return orgid;
	}

	public void setOrgid(long orgid) {
		this.orgid = orgid;
	}

	public long getPeriodid() {
		return periodid;
	}

	public void setPeriodid(long periodid) {
		this.periodid = periodid;
	}

	public long getBooktypeid() {
		return booktypeid;
	}

	public void setBooktypeid(long booktypeid) {
		this.booktypeid = booktypeid;
	}

	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public String getReoper() {
		return reoper;
	}

	public void setReoper(String reoper) {
		this.reoper = reoper;
	}

	public String getCustomkey() {
		return customkey;
	}

	public void setCustomkey(String customkey) {
		this.customkey = customkey;
	}
}
