/*
 * Extends an accounting book with an operation string and a voucher-template ID. Both values take
 * part in equality, hashing and the string form, while the template object is carried along only
 * as data.
 */
package kd.fi.ai;

import kd.bos.dataentity.entity.DynamicObject;

public class SingleSplitAcctBook extends AcctBook {
	/**
	 * Non-null defaults keep hashCode and equals working when the two-argument constructor sets no
	 * template ID.
	 */
	private String oper = "";
	
	private Long vchtemplateId = 0L;
	
	private DynamicObject vchtemplate;
	
	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public SingleSplitAcctBook(AcctBook ab,String oper) {
		super(ab.getAcctOrgID(), ab.getBookTypeID(), ab.getBookID(), ab.getBizOrgID(),ab.getBizOrgField());
		this.oper = oper;
	}
	
	public SingleSplitAcctBook(AcctBook ab,String oper,Long vchtemplateId,DynamicObject vchtemplate) {
		super(ab.getAcctOrgID(), ab.getBookTypeID(), ab.getBookID(), ab.getBizOrgID(),ab.getBizOrgField());
		this.oper = oper;
		this.vchtemplateId = vchtemplateId;
		this.vchtemplate = vchtemplate; 
	}

	@Override
	public int hashCode() {
		// Two splits of the same book differ in hash and equality when their operation or template
		// ID differ; the template object is not compared.
		return super.hashCode()+oper.hashCode()+vchtemplateId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result =  super.equals(obj);
		if(result){
			SingleSplitAcctBook abw = (SingleSplitAcctBook) obj;
			result = abw.oper.equals(this.oper)&&abw.vchtemplateId.equals(this.vchtemplateId);
		}
		return result;
	}

	@Override
	public String toString() {
		return super.toString() + oper + vchtemplateId;
	}

	public Long getVchtemplateId() {
		return vchtemplateId;
	}

	public void setVchtemplateId(Long vchtemplateId) {
		this.vchtemplateId = vchtemplateId;
	}

	/**
	 * Leaves out the book ID and template, so splits that differ only in those values share a
	 * group key.
	 */
	public String toQuickGroupString() {
		return super.getBookTypeID()+super.getAcctOrgID()+oper;
	}

	public DynamicObject getVchtemplate() {
		return vchtemplate;
	}

	public void setVchtemplate(DynamicObject vchtemplate) {
		this.vchtemplate = vchtemplate;
	}
	

}
