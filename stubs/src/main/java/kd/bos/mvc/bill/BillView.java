// Stand-in for the platform class kd.bos.mvc.bill.BillView: an open bill or base data form (opened with a BillShowParameter).
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

	public BillView(SessionManager session, BillShowParameter parameter, FormView parent) {
		super(session, parameter, parent);
	}
}
