// Stand-in for the platform class kd.bos.bill.BillShowParameter: opens a bill form, new or with the primary key of a stored bill.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
	private Object pkId;
	private BillOperationStatus billStatus;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public BillOperationStatus getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
		if (billStatus != null)
			setStatus(OperationStatus.valueOf(billStatus.name()));
	}
}
