// Stand-in for the platform class kd.bos.ext.fi.ai.VoucherOperation: what happened to vouchers of source bills: built, submitted, deleted, or their booking date moved on or back.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
	Create, Submit, AddSubmit, Delete, TransBookdate, BackTransBookdate
}
