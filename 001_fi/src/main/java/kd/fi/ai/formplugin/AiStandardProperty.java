/*
 * Serializable bean for one property row of an algorithm configuration. It holds what the event
 * object and code are, the mapped and target fields, the expression and its data source, the entry
 * row field, the event type, the bill id and asstacttypeid. There is no logic: each getter returns
 * its field as stored, and no setter checks or converts its argument.
 */
package kd.fi.ai.formplugin;

import java.io.Serializable;

/**
 * 算法配置属性
 */
public class AiStandardProperty implements Serializable{
	private static final long serialVersionUID = 1L;
	private Long asstacttypeid;
	private String billtypename;//事件对象
	private String billno;//事件编码
	private String field;//科目映射字段
	private String fullfield;//目标表单字段
	private String expdesc;//表达式
	private String exp;//数据来源
	private String rowfield;//分录行号
	/**
	 * Not set by the eight-argument constructor; only setBilltype fills it.
	 */
	private String billtype;//事件类型
	/**
	 * Kept as a string and, like billtype, only filled through its setter.
	 */
	private String billid;//单据id

	public String getBillid() {
		return billid;
	}

	public void setBillid(String billid) {
		this.billid = billid;
	}

	public String getBilltype() {
		return billtype;
	}

	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}

	public Long getAsstacttypeid() {
		return asstacttypeid;
	}

	public void setAsstacttypeid(Long asstacttypeid) {
		this.asstacttypeid = asstacttypeid;
	}

	public String getBilltypename() {
		return billtypename;
	}

	public void setBilltypename(String billtypename) {
		this.billtypename = billtypename;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getFullfield() {
		return fullfield;
	}

	public void setFullfield(String fullfield) {
		this.fullfield = fullfield;
	}

	public String getExpdesc() {
		return expdesc;
	}

	public void setExpdesc(String expdesc) {
		this.expdesc = expdesc;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public String getRowfield() {
		return rowfield;
	}

	public void setRowfield(String rowfield) {
		this.rowfield = rowfield;
	}

	/**
	 * Sets eight fields in this order. billtype and billid stay null until their setters are
	 * called.
	 */
	public AiStandardProperty(Long asstacttypeid, String billtypename, String billno, String field,
			String fullfield, String expdesc, String exp, String rowfield) {
		this.asstacttypeid = asstacttypeid;
		this.billtypename = billtypename;
		this.billno = billno;
		this.field = field;
		this.fullfield = fullfield;
		this.expdesc = expdesc;
		this.exp = exp;
		this.rowfield = rowfield;
	}

	/**
	 * Leaves every field null, including asstacttypeid, so callers must set all values through the
	 * setters.
	 */
	public AiStandardProperty() {
	}

}
