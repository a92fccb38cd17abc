// Stand-in for the platform class kd.bos.entity.BillEntityType: the type of a bill (a document with a bill number field).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
	private static final long serialVersionUID = 1L;
	protected String billNo = "billno";

	public BillEntityType() {
	}

	public BillEntityType(String name) {
		super(name);
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
}
