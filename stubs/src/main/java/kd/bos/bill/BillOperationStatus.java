// Stand-in for the platform class kd.bos.bill.BillOperationStatus: whether a bill opens to add, edit or view.
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW
}
